/*
 * Lifecycle of a durable subscription row: OPEN while a stream is served, CLOSED when it ended,
 * REVOKED when its user lost access (session ended).
 */
package com.calvitra.sse.durable;

public enum SubscriptionStatus {
    OPEN,
    CLOSED,
    REVOKED
}
