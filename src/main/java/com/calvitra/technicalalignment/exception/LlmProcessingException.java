/*
 * Unchecked exception of the technical-alignment analysis.
 */
package com.calvitra.technicalalignment.exception;

/**
 * TechnicalTermExtractor raises this when a term-extraction call fails or its answer is not a JSON
 * term list.
 */
public class LlmProcessingException extends RuntimeException {

    public LlmProcessingException(String message) {
        super(message);
    }

    /**
     * The cause keeps the underlying provider or parsing failure attached for logs and callers.
     */
    public LlmProcessingException(String message, Throwable cause) {
        super(message, cause);
    }
}
