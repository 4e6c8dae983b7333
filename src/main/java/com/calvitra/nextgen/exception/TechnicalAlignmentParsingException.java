/*
 * Unchecked exception for a technical alignment result that could not be parsed.
 */
package com.calvitra.nextgen.exception;

public class TechnicalAlignmentParsingException extends RuntimeException {
    public TechnicalAlignmentParsingException(String message) {
        super(message);
    }

    public TechnicalAlignmentParsingException(String message, Throwable cause) {
        super(message, cause);
    }
}
