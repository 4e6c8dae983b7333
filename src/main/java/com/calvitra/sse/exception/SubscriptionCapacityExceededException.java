/*
 * Refuses a new SSE connection once this instance holds its subscription limit; the limit goes
 * into the message, so a limit of 500 reads "maximum of 500 SSE subscriptions".
 */
package com.calvitra.sse.exception;

/**
 * A connect was refused because this instance already holds its configured maximum of
 * SSE subscriptions.
 */
public class SubscriptionCapacityExceededException extends SseFlowException {

    /**
     * @param limit the configured subscription ceiling that was reached
     */
    public SubscriptionCapacityExceededException(final int limit) {
        super("This instance already holds its configured maximum of " + limit + " SSE subscriptions");
    }
}
