/*
 * Rejects a connection name that already exists, quoting that name in the message.
 */
package com.calvitra.llmconfig.exception;

public class LlmConnectionNameInUseException extends RuntimeException {

    public LlmConnectionNameInUseException(String name) {
        super("An LLM connection named \"" + name + "\" already exists");
    }
}
