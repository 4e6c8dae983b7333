/*
 * Outcome of one owner assignment, handed to the assignment notifier: the descendant entities the
 * assignment cascaded to, the assigned workspace user, the workspace user who assigned them and
 * whether the user already held the assignment (then nobody is notified).
 */
package com.calvitra.entityassignment.dto;

import java.util.List;

public record AssignmentResult(List<Integer> cascadedEntityIds, int assigneeUserId, int assignedByUserId,
                               boolean alreadyAssigned) {
}
