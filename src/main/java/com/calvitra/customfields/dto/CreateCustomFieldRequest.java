/*
 * Body of the create route. Only name, which must not be blank, and fieldType are required; the
 * number-format and select-option components may be null.
 */
package com.calvitra.customfields.dto;

import com.calvitra.customfields.domain.CustomFieldType;
import com.calvitra.customfields.domain.NumberFormat;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.List;

import org.springframework.lang.Nullable;

/**
 * Holds the only fieldType in the request DTOs, so a type is chosen once here.
 */
public record CreateCustomFieldRequest(
    @NotBlank String name,
    @NotNull CustomFieldType fieldType,
    @Nullable NumberFormat numberFormat,
    @Nullable String numberFormatLabel,
    @Nullable Boolean numberFormatLabelAfter,
    @Nullable @Valid List<CreateSelectOptionRequest> selectOptions
) {}
