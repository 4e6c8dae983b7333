/*
 * Flattens a ShredFormulaErrorCode into a serialisable record, with a factory that fills two of
 * the three fields from the code.
 */
package com.calvitra.shredformula.dto;

import com.calvitra.shredformula.exception.ShredFormulaErrorCode;

/**
 * An error envelope. {@code errorCode} is a {@link com.calvitra.shredformula.exception.ShredFormulaErrorCode}
 * name, {@code message} is its user message, and {@code details} is optional context.
 */
public record ShredFormulaErrorResponse(String errorCode, String message, String details) {

  /**
   * The error code's name and user message come from the code; details passes through unchanged.
   */
  public static ShredFormulaErrorResponse from(ShredFormulaErrorCode code, String details) {
    return new ShredFormulaErrorResponse(code.name(), code.getUserMessage(), details);
  }
}
