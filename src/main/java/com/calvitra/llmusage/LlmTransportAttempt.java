/*
 * Hands a transport one provider attempt to report on, forwarding dispatch evidence, response
 * status and usage to that attempt and notifying the round. Each reporting callback first checks
 * whether the provider attempt is finished, and if it is, drops the callback and records a
 * late-callback loss. cancelled and ended always go to the round, which sets the package-private
 * flags and status through cancel, end and status.
 */
package com.calvitra.llmusage;

import org.springframework.ai.chat.model.ChatResponse;

/**
 * One transport attempt of a round, handed to transports to report dispatch,
 * responses and usage.
 *
 * <p>Callbacks arriving after the provider attempt is finished are dropped and
 * recorded as a late-callback loss.
 */
public final class LlmTransportAttempt {

    private final LlmUsageRound round;
    private final LlmTransportExecution execution;
    private final LlmProviderAttempt attempt;
    private final boolean late;
    private boolean ended;
    private boolean cancelled;
    private int status;

    LlmTransportAttempt(LlmUsageRound round, LlmTransportExecution execution, LlmProviderAttempt attempt, boolean late) {
        this.round = round;
        this.execution = execution;
        this.attempt = attempt;
        this.late = late;
    }

    /** Records dispatch evidence. No-op once the attempt is sealed. */
    public void dispatched(LlmDispatchEvidence evidence) {
        if (sealed()) {
            return;
        }
        attempt.recordDispatch(evidence);
    }

    /**
     * A response arrived with the given status.
     */
    public void responded(int status) {
        if (sealed()) {
            return;
        }
        // Latches RESPONSE_RECEIVED on the provider attempt before the round records the status,
        // so the round always sees an attempt already marked as answered.
        attempt.recordDispatch(LlmDispatchEvidence.RESPONSE_RECEIVED);
        round.recordResponse(this, status);
    }

    /** Merges one Spring AI response into the attempt. */
    public void observe(ChatResponse response) {
        if (sealed()) {
            return;
        }
        // The round is notified of each observation before the attempt merges it.
        round.noteTransportObservation();
        attempt.observe(response);
    }

    /** Merges already-normalized usage into the attempt. */
    public void observe(NormalizedUsage normalized) {
        if (sealed()) {
            return;
        }
        round.noteTransportObservation();
        attempt.observe(normalized);
    }

    /**
     * No sealed check: cancellation and end reach the round even after the provider attempt has
     * finished.
     */
    public void cancelled() {
        round.markCancelled(this);
    }

    public void ended() {
        round.markEnded(this);
    }

    private boolean sealed() {
        if (!attempt.isFinished()) {
            return false;
        }
        // Each dropped callback records one loss, so several late chunks record several losses.
        LlmUsageRounds.recordLoss("late-callback");
        return true;
    }

    LlmProviderAttempt attempt() {
        return attempt;
    }

    LlmTransportExecution execution() {
        return execution;
    }

    boolean isLate() {
        return late;
    }

    boolean isEnded() {
        return ended;
    }

    void end() {
        ended = true;
    }

    boolean isCancelled() {
        return cancelled;
    }

    void cancel() {
        cancelled = true;
    }

    int status() {
        return status;
    }

    void status(int responseStatus) {
        status = responseStatus;
    }
}
