/*
 * One entry of the bulk write, targeting the field named by fieldDefinitionId.
 */
package com.calvitra.customfields.dto;

import java.time.LocalDate;
import java.util.List;

import org.springframework.lang.Nullable;

/**
 * Persons are sent as bare integer user ids, which line up with PersonValueDto.userId, rather than
 * full person records.
 */
public record CustomFieldValueUpdateItem(
    long fieldDefinitionId,
    @Nullable String textValue,
    @Nullable Long numberValue,
    @Nullable LocalDate dateValue,
    @Nullable Boolean yesNoValue,
    @Nullable List<Long> selectedOptionIds,
    @Nullable List<Integer> personUserIds
) {}
