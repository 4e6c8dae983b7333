/*
 * Body of PUT /api/notification-settings: the workspace's deadline reminder lead time in days.
 */
package com.calvitra.notification.settings.dto;

import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class UpdateNotificationSettingsRequest {

    @NotNull(message = "deadlineLeadTimeDays is required")
    private Integer deadlineLeadTimeDays;
}
