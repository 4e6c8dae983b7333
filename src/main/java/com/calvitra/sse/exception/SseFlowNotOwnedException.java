/*
 * Unchecked refusal for a run owned by someone else; it extends RuntimeException directly, so a
 * catch of SseFlowException never sees it and callers must handle it separately.
 */
package com.calvitra.sse.exception;

/**
 * A run exists but belongs to another owner.
 *
 * <p>Deliberately not an {@link SseFlowException} subclass. Its sibling is
 * {@link SseAccessDeniedException} for an access-gate denial instead of an ownership one.
 */
public class SseFlowNotOwnedException extends RuntimeException {

    /**
     * @param message the not-owned refusal message
     */
    public SseFlowNotOwnedException(final String message) {
        super(message);
    }
}
