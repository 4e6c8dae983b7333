package com.calvitra.shredformula.dto;

import java.util.List;

/** The evaluated rows. */
public record FormulaEvaluateResponse(List<FormulaRowResult> rows) {
}
