package com.calvitra.shredformula.dto;

/** A syntax or validation failure for the formula under check, reported in the response body. */
public record FormulaCheckError(String code, String message) {
}
