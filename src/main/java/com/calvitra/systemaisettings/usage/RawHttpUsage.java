/*
 * Tracks one round's execution and at most one open transport attempt. MeteredRequestExecutor
 * callbacks feed it, and finish closes it once. All state changes go through one monitor, so the
 * callbacks and finish never interleave.
 */
package com.calvitra.systemaisettings.usage;

import com.calvitra.llmusage.LlmDispatchEvidence;
import com.calvitra.llmusage.LlmTransportAttempt;
import com.calvitra.llmusage.LlmTransportExecution;
import com.calvitra.llmusage.LlmUsageRound;
import com.calvitra.llmusage.NormalizedUsage;

import org.apache.http.protocol.HttpRequestExecutor;

/**
 * Meters a system-AI connection probe that goes through the raw HTTP client instead of a
 * chat client. Each HTTP exchange is tracked as a transport attempt of the round's execution.
 */
public final class RawHttpUsage {
    private final LlmUsageRound round;
    private final LlmTransportExecution execution;

    /** The attempt of the exchange in progress, if any. */
    private LlmTransportAttempt current;
    /**
     * Stays true after the first exchange, even once that exchange's attempt has ended. finish
     * uses it to tell a failed exchange apart from a probe that never sent anything.
     */
    private boolean exchangeStarted;
    private boolean finished;

    RawHttpUsage(LlmUsageRound round) {
        this.round = round;
        // The execution begins as soon as this object exists, so finish always has one to
        // terminate.
        this.execution = round.beginExecution();
    }

    /** The executor to hand the HTTP client so its exchanges are metered. */
    public HttpRequestExecutor requestExecutor() {
        return new MeteredRequestExecutor(this);
    }

    /** Folds a reading into the current attempt. No-op when no attempt is open. */
    public synchronized void observe(NormalizedUsage reading) {
        if (current != null) {
            current.observe(reading);
        }
    }

    /** Ends any open attempt, closes the execution and settles the round; later calls do nothing. */
    public synchronized void finish(boolean passed) {
        if (finished) {
            return;
        }
        finished = true;
        // Example: a single exchange that failed leaves current null and exchangeStarted true, so
        // neither branch runs and no extra attempt is added. A single exchange answered with 200
        // is still current, so it is ended here.
        if (current != null) {
            endCurrent();
        } else if (!exchangeStarted) {
            // No exchange was started: record a single attempt that was never sent.
            LlmTransportAttempt unsent = execution.beginAttempt();
            unsent.dispatched(LlmDispatchEvidence.NOT_SENT);
            unsent.ended();
        }
        // The execution is terminated before the round is settled. The passed flag alone chooses
        // complete or fail, whatever HTTP status was recorded.
        execution.terminated();
        if (passed) {
            round.complete();
        } else {
            round.fail();
        }
    }

    synchronized void exchangeStarted() {
        // End the previous exchange's attempt before starting a new one.
        if (current != null) {
            endCurrent();
        }
        // Each exchange, including a client retry, gets its own attempt within the same execution.
        exchangeStarted = true;
        current = execution.beginAttempt();
    }

    synchronized void sendFailed() {
        if (current != null) {
            current.dispatched(LlmDispatchEvidence.POSSIBLY_SENT);
        }
    }

    synchronized void sent() {
        if (current != null) {
            current.dispatched(LlmDispatchEvidence.SENT);
        }
    }

    synchronized void responded(int status) {
        if (current != null) {
            current.responded(status);
        }
    }

    /**
     * Unlike responded, a failure ends the attempt at once, so a later finish finds current null.
     */
    synchronized void exchangeFailed() {
        if (current != null) {
            endCurrent();
        }
    }

    private void endCurrent() {
        current.ended();
        current = null;
    }
}
