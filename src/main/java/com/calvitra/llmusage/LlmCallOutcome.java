/*
 * The three terminal results an attempt is sealed with: success, error or cancellation.
 */
package com.calvitra.llmusage;

/**
 * How a model call ended.
 */
public enum LlmCallOutcome {
    OK, ERROR, CANCELLED
}
