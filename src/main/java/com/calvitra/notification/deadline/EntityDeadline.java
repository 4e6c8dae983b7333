/*
 * One entity's deadline: the workspace, the entity and the deadline instant.
 */
package com.calvitra.notification.deadline;

import com.calvitra.entityassignment.EntityType;

import java.time.OffsetDateTime;

public record EntityDeadline(int workspaceId, EntityType entityType, int entityId, OffsetDateTime deadlineAt) {
}
