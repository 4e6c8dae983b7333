/*
 * Refuses access to an SSE endpoint with a caller-written reason; unlike SseFlowNotOwnedException
 * it is an SseFlowException, so handlers for that base catch it.
 */
package com.calvitra.sse.exception;

/**
 * Access to an SSE endpoint was denied. The access-shaped sibling of
 * {@link SseFlowNotOwnedException}, which covers run ownership.
 */
public class SseAccessDeniedException extends SseFlowException {

    /**
     * @param message why access was denied
     */
    public SseAccessDeniedException(final String message) {
        super(message);
    }
}
