/*
 * Carries one fixed message telling the user to unassign the provider first. It takes no cause and
 * no connection id, so the message never names the provider.
 */
package com.calvitra.llmconfig.exception;

/**
 * Thrown when a provider that is assigned to a capability has its type changed.
 */
public class LlmConnectionTypeLockedException extends RuntimeException {

    public static final String MESSAGE =
            "This provider is assigned to a capability. Unassign it before changing its type.";

    public LlmConnectionTypeLockedException() {
        super(MESSAGE);
    }
}
