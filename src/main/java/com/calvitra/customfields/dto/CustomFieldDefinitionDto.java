/*
 * Definition shape returned by the list, create, update and reorder routes.
 */
package com.calvitra.customfields.dto;

import java.time.Instant;
import java.util.List;

import org.springframework.lang.Nullable;

public record CustomFieldDefinitionDto(
    long id,
    String name,
    String fieldType,
    int fieldOrder,
    @Nullable String numberFormat,
    @Nullable String numberFormatLabel,
    @Nullable Boolean numberFormatLabelAfter,
    List<CustomFieldSelectOptionDto> selectOptions,
    String createdBy,
    Instant updatedAt
) {}
