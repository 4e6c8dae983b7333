/*
 * Enum of error codes, each paired at construction with a fixed viewer-facing message that a
 * Lombok-generated getter exposes.
 */
package com.calvitra.shredformula.exception;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * The ShredFormula-owned error vocabulary.
 *
 * <p>Every code carries a {@link #userMessage} meant to be shown to a viewer as-is.
 */
@Getter
@RequiredArgsConstructor
public enum ShredFormulaErrorCode {
    INVALID_REQUEST("The formula could not be checked. Refresh the page and try again.");

    private final String userMessage;
}
