/*
 * Carries a workspace's notification settings back to the caller. Lombok generates the accessors,
 * a builder and both constructors.
 */
package com.calvitra.notification.settings.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class NotificationSettingsResponse {
    private int workspaceId;
    private int deadlineLeadTimeDays;
    private boolean trackedOpportunityUpdateEnabled;
    private boolean collectionEditorAddedEnabled;
}
