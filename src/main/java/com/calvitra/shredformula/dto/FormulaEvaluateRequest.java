/*
 * Evaluation input: both lists are required, capped at 500 columns and 1000 rows, and every
 * element is validated in turn.
 */
package com.calvitra.shredformula.dto;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.List;

public record FormulaEvaluateRequest(
    @NotNull @Size(max = 500) List<@Valid @NotNull FormulaColumnDto> columns,
    @NotNull @Size(max = 1000) List<@Valid @NotNull FormulaRowDto> rows
) {
}
