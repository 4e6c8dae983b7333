/*
 * Request body that turns the collection-editor-added notification on or off. The boxed Boolean
 * lets @NotNull catch a missing value.
 */
package com.calvitra.notification.settings.dto;

import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class UpdateCollectionEditorAddedRequest {

    @NotNull(message = "enabled is required")
    private Boolean enabled;
}
