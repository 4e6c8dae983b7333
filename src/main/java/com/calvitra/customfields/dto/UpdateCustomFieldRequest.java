/*
 * Body of the update route. name must not be blank, and the number-format and option components
 * may be null.
 */
package com.calvitra.customfields.dto;

import com.calvitra.customfields.domain.NumberFormat;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;

import java.util.List;

import org.springframework.lang.Nullable;

/**
 * Has no fieldType component, unlike CreateCustomFieldRequest, and its options carry an optional
 * id.
 */
public record UpdateCustomFieldRequest(
    @NotBlank String name,
    @Nullable NumberFormat numberFormat,
    @Nullable String numberFormatLabel,
    @Nullable Boolean numberFormatLabelAfter,
    @Valid @Nullable List<UpdateSelectOptionRequest> selectOptions
) {}
