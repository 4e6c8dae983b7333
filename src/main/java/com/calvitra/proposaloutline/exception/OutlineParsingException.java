/*
 * Unchecked exception for a model reply that could not be read as an outline; the failure
 * classifier reports it as OUTLINE_PARSE_FAILED.
 */
package com.calvitra.proposaloutline.exception;

public class OutlineParsingException extends RuntimeException {

    public OutlineParsingException(String message) {
        super(message);
    }

    public OutlineParsingException(String message, Throwable cause) {
        super(message, cause);
    }
}
