/*
 * One journaled event of a durable run (sse_event): its place in the run's sequence, id and name,
 * payload and the data line sent on the wire, the publisher's idempotency key, and the terminal
 * state when the event ended the run.
 */
package com.calvitra.sse.durable;

import com.calvitra.sse.api.RunState;

import java.time.OffsetDateTime;
import java.util.UUID;

public record SseEventRow(
        UUID runId,
        long sequenceNo,
        String eventId,
        String eventName,
        int schemaVersion,
        String payload,
        String wireData,
        String idempotencyKey,
        RunState terminalState,
        OffsetDateTime createdAt) {

    /** Whether this event ended its run. */
    public boolean isTerminal() {
        return terminalState != null;
    }
}
