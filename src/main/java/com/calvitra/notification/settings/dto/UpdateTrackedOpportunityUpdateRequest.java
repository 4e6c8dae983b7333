/*
 * Request body that turns tracked-opportunity-update notifications on or off. A boxed Boolean lets
 * @NotNull catch an omitted enabled field.
 */
package com.calvitra.notification.settings.dto;

import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class UpdateTrackedOpportunityUpdateRequest {

    @NotNull(message = "enabled is required")
    private Boolean enabled;
}
