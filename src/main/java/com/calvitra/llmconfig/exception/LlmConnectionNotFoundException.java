/*
 * Reports a connection id that could not be found.
 */
package com.calvitra.llmconfig.exception;

public class LlmConnectionNotFoundException extends RuntimeException {

    public LlmConnectionNotFoundException(long id) {
        super("LLM connection not found: " + id);
    }
}
