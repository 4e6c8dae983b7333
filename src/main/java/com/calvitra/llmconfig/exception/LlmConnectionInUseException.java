/*
 * Blocks deleting a connection that is still assigned to features; the message gives both the id
 * and the count.
 */
package com.calvitra.llmconfig.exception;

public class LlmConnectionInUseException extends RuntimeException {

    public LlmConnectionInUseException(long id, long usedByCount) {
        super("LLM connection " + id + " is assigned to " + usedByCount
              + " feature(s) and cannot be deleted");
    }
}
