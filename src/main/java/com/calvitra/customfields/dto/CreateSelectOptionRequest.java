/*
 * Option sent with a new select field; name and color must be non-blank.
 */
package com.calvitra.customfields.dto;

import jakarta.validation.constraints.NotBlank;

public record CreateSelectOptionRequest(@NotBlank String name, @NotBlank String color) {}
