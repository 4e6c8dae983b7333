/*
 * Request body naming the style guide to assign; a null styleGuideId fails validation.
 */
package com.calvitra.styleguide.dto;

import jakarta.validation.constraints.NotNull;

import java.util.UUID;

public record AssignEntityStyleGuideRequest(@NotNull UUID styleGuideId) {
}
