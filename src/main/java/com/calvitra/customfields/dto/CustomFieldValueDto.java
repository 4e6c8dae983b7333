/*
 * Stored value of one field on one entity, keyed by fieldDefinitionId.
 */
package com.calvitra.customfields.dto;

import java.time.LocalDate;
import java.util.List;

import org.springframework.lang.Nullable;

/**
 * Separate nullable slots for each kind of value. numberValue is a Long, so it holds only whole
 * numbers.
 */
public record CustomFieldValueDto(
    long fieldDefinitionId,
    @Nullable String textValue,
    @Nullable Long numberValue,
    @Nullable LocalDate dateValue,
    @Nullable Boolean yesNoValue,
    @Nullable List<Long> selectedOptionIds,
    @Nullable List<PersonValueDto> persons
) {}
