/*
 * Reports a concurrent edit to a connection, naming its id and telling the user to reload and
 * retry.
 */
package com.calvitra.llmconfig.exception;

public class LlmConnectionChangedException extends RuntimeException {

    public LlmConnectionChangedException(long id) {
        super("LLM connection " + id
                + " was changed by someone else while it was being edited."
                + " Reload the page and make the change again.");
    }
}
