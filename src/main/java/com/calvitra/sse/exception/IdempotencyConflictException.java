/*
 * Thrown when an idempotency key is reused with different content; the message quotes the key.
 */
package com.calvitra.sse.exception;

/** Second publish under a known idempotency key with different content. */
public class IdempotencyConflictException extends SseFlowException {

    public IdempotencyConflictException(final String key) {
        super("Idempotency key '" + key + "' was already published with different content");
    }
}
