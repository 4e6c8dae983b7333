/*
 * Immutable usage of one provider attempt. The compact constructor rejects missing fields,
 * ordinals below 1 and NOT_SENT dispatch, so every event that exists is complete and was possibly
 * sent.
 */
package com.calvitra.llmusage;

import java.time.Instant;
import java.util.UUID;

/**
 * One provider attempt's usage, with {@code attemptOrdinal} distinguishing
 * the attempts of one {@code roundId}. An attempt known never to have been
 * sent ({@link LlmDispatchEvidence#NOT_SENT NOT_SENT}) is not a usage event.
 */
public record LlmUsageEvent(UUID eventId, UUID roundId, int attemptOrdinal, Instant occurredAt,
    LlmCallAttribution attribution, LlmProviderIdentity provider, NormalizedUsage usage,
    boolean streamed, LlmCallOutcome outcome, LlmDispatchEvidence dispatch,
    LlmAccountingCoverage coverage) {

    /**
     * The usage object itself is required, but the token counts inside it are not checked here.
     */
    public LlmUsageEvent {
        if (eventId == null || roundId == null || occurredAt == null || attribution == null
            || provider == null || usage == null || outcome == null
            || dispatch == null || coverage == null) {
            throw new IllegalArgumentException(
                "Every usage event field except the token counts is required");
        }
        // Ordinals start at 1, matching the counter in LlmUsageRound, so the first attempt of a
        // round is 1.
        if (attemptOrdinal < 1) {
            throw new IllegalArgumentException(
                "attemptOrdinal starts at 1: " + attemptOrdinal);
        }
        // NOT_SENT is refused here as well, so a caller cannot build such an event even outside
        // LlmUsageRound.
        if (dispatch == LlmDispatchEvidence.NOT_SENT) {
            throw new IllegalArgumentException(
                "An attempt known never to have been sent is not a usage event");
        }
    }

    /**
     * Delegates to the attribution, so the event holds no charging rule of its own.
     */
    public boolean chargedToInitiator() {
        return attribution.chargedToInitiator();
    }
}
