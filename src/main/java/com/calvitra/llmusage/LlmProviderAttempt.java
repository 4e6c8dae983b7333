/*
 * Tracks one provider dispatch from its start to a single terminal usage event. Transports feed it
 * dispatch evidence and responses; each response is normalized under the provider's framework, as
 * a chunk or as a whole call depending on the streamed flag, and merged into a running total. One
 * of the finishers then seals it exactly once and builds an LlmUsageEvent from the identity,
 * attribution, merged usage and evidence. All mutable state sits behind one private lock, so
 * callbacks on different threads and a concurrent finish see a consistent view, and nothing is
 * merged after sealing.
 */
package com.calvitra.llmusage;

import java.time.Clock;
import java.time.Instant;
import java.util.Optional;
import java.util.UUID;

import org.springframework.ai.chat.model.ChatResponse;

/**
 * One provider dispatch. Owns the {@link #eventId() identity} and the
 * {@link #reportedSoFar() reported usage} of that dispatch.
 *
 * <p>Usage is normalized as it arrives and merged into the running total.
 * {@link #finish} takes both the outcome and the coverage as inputs; the
 * convenience finishers pin coverage to UNAVAILABLE.
 */
public final class LlmProviderAttempt {

    /**
     * A fresh random id for each attempt; attempts in the same round share roundId and are told
     * apart by ordinal.
     */
    private final UUID eventId;
    private final UUID roundId;
    private final int ordinal;
    private final Instant startedAt;
    private final LlmCallAttribution attribution;
    private final LlmProviderIdentity provider;
    private final boolean streamed;

    /**
     * Guards latestReported, dispatch and finished; the final fields need no lock.
     */
    private final Object lock = new Object();
    /**
     * Replaced only when a reading that reports something is merged, so it stays UNREPORTED if no
     * usable usage ever arrives.
     */
    private NormalizedUsage latestReported = NormalizedUsage.UNREPORTED;
    // null = nothing learned yet, treated as possibly sent.
    private LlmDispatchEvidence dispatch;
    /**
     * Once set, the recorders and observers return without effect and every later finish returns
     * empty.
     */
    private boolean finished;

    private LlmProviderAttempt(UUID roundId, int ordinal, LlmCallAttribution attribution,
            LlmProviderIdentity provider, boolean streamed, Clock clock) {
        if (roundId == null || attribution == null || provider == null || clock == null) {
            throw new IllegalArgumentException(
                    "round, attribution, provider and clock are required");
        }
        // begin always passes 1; beginInRound must pass 1 or more or construction fails.
        if (ordinal < 1) {
            throw new IllegalArgumentException("ordinal starts at 1: " + ordinal);
        }
        this.eventId = UUID.randomUUID();
        this.roundId = roundId;
        this.ordinal = ordinal;
        // Read once here, so startedAt is when the attempt object was opened, not when the request
        // was sent.
        this.startedAt = clock.instant();
        this.attribution = attribution;
        this.provider = provider;
        this.streamed = streamed;
    }

    /**
     * Opens the first attempt of a fresh round.
     */
    public static LlmProviderAttempt begin(LlmCallAttribution attribution, LlmProviderIdentity provider,
            boolean streamed, Clock clock) {
        return new LlmProviderAttempt(UUID.randomUUID(), 1, attribution, provider, streamed, clock);
    }

    /**
     * Opens a later attempt inside an existing round; the caller supplies the ordinal.
     */
    static LlmProviderAttempt beginInRound(UUID roundId, int ordinal, LlmCallAttribution attribution,
            LlmProviderIdentity provider, boolean streamed, Clock clock) {
        // Package-private, so later attempts in a round can only be opened from this package.
        return new LlmProviderAttempt(roundId, ordinal, attribution, provider, streamed, clock);
    }

    public UUID eventId() {
        return eventId;
    }

    public UUID roundId() {
        return roundId;
    }

    public int ordinal() {
        return ordinal;
    }

    /**
     * Records dispatch evidence, keeping the furthest seen. Ignored once finished.
     */
    public void recordDispatch(LlmDispatchEvidence evidence) {
        synchronized (lock) {
            if (evidence != null && !finished) {
                // Only the furthest evidence is kept, so a weaker reading recorded later does not
                // replace a stronger one.
                dispatch = evidence.furthest(dispatch);
            }
        }
    }

    /** True only when the recorded evidence says the attempt was not sent. */
    public boolean knownNeverSent() {
        synchronized (lock) {
            return dispatch == LlmDispatchEvidence.NOT_SENT;
        }
    }

    /**
     * True once {@link #finish} has sealed this attempt.
     */
    public boolean isFinished() {
        synchronized (lock) {
            return finished;
        }
    }

    /**
     * True when a response was observed.
     */
    public boolean responseReceived() {
        synchronized (lock) {
            return dispatch == LlmDispatchEvidence.RESPONSE_RECEIVED;
        }
    }

    /** The usage reported so far. */
    public NormalizedUsage reportedSoFar() {
        synchronized (lock) {
            return latestReported;
        }
    }

    /**
     * Normalizes and merges one provider response. Ignored when {@code null} or
     * once finished.
     *
     * <p>Response evidence is latched <em>before</em> parsing, so an unreadable
     * reading still counts as a received response.
     */
    public void observe(ChatResponse response) {
        synchronized (lock) {
            if (response == null || finished) {
                return;
            }
            // Latched before normalize, which may throw; doing this afterwards would lose the
            // response evidence whenever the reading is unusable.
            dispatch = LlmDispatchEvidence.RESPONSE_RECEIVED.furthest(dispatch);
            try {
                merge(normalize(response));
            } catch (IllegalArgumentException | ArithmeticException unusableReading) {
                // An unusable reading is dropped; the response evidence stays latched.
            }
        }
    }

    /**
     * Merges an already normalized reading. Ignored when {@code null} or once
     * finished; response evidence is latched before merging.
     */
    public void observe(NormalizedUsage normalized) {
        synchronized (lock) {
            if (normalized == null || finished) {
                return;
            }
            dispatch = LlmDispatchEvidence.RESPONSE_RECEIVED.furthest(dispatch);
            try {
                merge(normalized);
            } catch (IllegalArgumentException | ArithmeticException unusableReading) {
                // An unusable reading is dropped; the response evidence stays latched.
            }
        }
    }

    private void merge(NormalizedUsage normalized) {
        // A reading that reports nothing is skipped, leaving the running total as it was.
        if (normalized.reportsAnything()) {
            latestReported = UsageNormalizer.merge(provider.framework(), latestReported, normalized);
        }
    }

    private NormalizedUsage normalize(ChatResponse response) {
        // Streamed attempts parse each response as one chunk, others as a whole call; the
        // framework selects the parsing rules.
        return streamed
                ? UsageNormalizer.normalizeStreamChunk(provider.framework(), response)
                : UsageNormalizer.normalizeCall(provider.framework(), response);
    }

    /** Terminal success, with UNAVAILABLE coverage. */
    public Optional<LlmUsageEvent> complete() {
        // Coverage is pinned to UNAVAILABLE; call finish directly to state COMPLETE or INCOMPLETE.
        return finish(LlmCallOutcome.OK, LlmAccountingCoverage.UNAVAILABLE);
    }

    public Optional<LlmUsageEvent> fail() {
        return finish(LlmCallOutcome.ERROR, LlmAccountingCoverage.UNAVAILABLE);
    }

    public Optional<LlmUsageEvent> cancel() {
        return finish(LlmCallOutcome.CANCELLED, LlmAccountingCoverage.UNAVAILABLE);
    }

    /**
     * Seals the attempt with settled dispatch evidence.
     *
     * <p>Returns empty when already finished, or when the attempt is known never
     * to have been sent.
     */
    public Optional<LlmUsageEvent> finish(LlmCallOutcome outcome, LlmAccountingCoverage coverage) {
        return finish(outcome, coverage, true);
    }

    /**
     * Seals the attempt while its dispatch evidence is not yet settled.
     *
     * <p>A not-sent reading is not trusted here, so an event is produced whenever
     * the attempt was not already finished.
     */
    public Optional<LlmUsageEvent> finishUnsettled(LlmCallOutcome outcome, LlmAccountingCoverage coverage) {
        return finish(outcome, coverage, false);
    }

    /**
     * The shared sealing path; settled decides whether a NOT_SENT reading suppresses the event.
     */
    private Optional<LlmUsageEvent> finish(LlmCallOutcome outcome, LlmAccountingCoverage coverage, boolean settled) {
        synchronized (lock) {
            if (finished) {
                return Optional.empty();
            }
            // Set before the not-sent check, so a suppressed attempt is still sealed and any
            // second finish also returns empty.
            finished = true;
            // e.g. recordDispatch(NOT_SENT) followed by fail() returns empty, whereas
            // finishUnsettled(ERROR, UNAVAILABLE) on the same attempt still returns an event.
            if (settled && dispatch == LlmDispatchEvidence.NOT_SENT) {
                return Optional.empty();
            }
            // With no evidence recorded, dispatch is null and the event reports POSSIBLY_SENT; any
            // further evidence already recorded is kept.
            LlmDispatchEvidence evidence = LlmDispatchEvidence.POSSIBLY_SENT.furthest(dispatch);
            return Optional.of(new LlmUsageEvent(eventId, roundId, ordinal, startedAt, attribution, provider,
                    latestReported, streamed, outcome, evidence, coverage));
        }
    }
}
