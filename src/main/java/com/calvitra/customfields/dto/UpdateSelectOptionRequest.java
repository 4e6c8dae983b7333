package com.calvitra.customfields.dto;

import jakarta.validation.constraints.NotBlank;

import org.springframework.lang.Nullable;

/**
 * id may be null, while name and color must be non-blank.
 */
public record UpdateSelectOptionRequest(@Nullable Long id, @NotBlank String name, @NotBlank String color) {}
