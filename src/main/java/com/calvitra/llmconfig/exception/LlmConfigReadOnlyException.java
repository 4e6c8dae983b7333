/*
 * Always carries one fixed message. The toggle controller throws it on cloud instances when
 * someone switches a feature that needs governed mode, and it does so before governed mode is
 * checked.
 */
package com.calvitra.llmconfig.exception;

/**
 * Thrown when provider configuration is changed on an instance where it is read-only.
 */
public class LlmConfigReadOnlyException extends RuntimeException {

    public static final String MESSAGE =
            "Provider configuration for this instance is managed by application configuration and is read-only.";

    public LlmConfigReadOnlyException() {
        super(MESSAGE);
    }
}
