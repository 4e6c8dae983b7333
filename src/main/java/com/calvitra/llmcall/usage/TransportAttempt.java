/*
 * Wraps one LlmTransportAttempt and turns transport callbacks into dispatch evidence, response
 * status, usage readings and one end. Evidence rises from POSSIBLY_SENT to SENT. NOT_SENT is
 * reported only when a failure came before any writing or response and no connection was made.
 */
package com.calvitra.llmcall.usage;

import com.calvitra.llmusage.LlmDispatchEvidence;
import com.calvitra.llmusage.LlmTransportAttempt;
import com.calvitra.llmusage.NormalizedUsage;

// Transport callbacks can arrive on different threads, so every transition is synchronized.
final class TransportAttempt {

    private final LlmTransportAttempt attempt;
    /**
     * Set once writing starts, so POSSIBLY_SENT is reported at most once.
     */
    private boolean writing;
    private boolean responded;

    // end() can be reached more than once; only the first call closes the attempt.
    private boolean ended;

    TransportAttempt(LlmTransportAttempt attempt) {
        this.attempt = attempt;
    }

    synchronized void writing() {
        if (!writing) {
            writing = true;
            attempt.dispatched(LlmDispatchEvidence.POSSIBLY_SENT);
        }
    }

    synchronized void written() {
        // SENT is always preceded by POSSIBLY_SENT, even when the writing hook was never called.
        writing();
        attempt.dispatched(LlmDispatchEvidence.SENT);
    }

    synchronized void responded(int statusCode) {
        responded = true;
        attempt.responded(statusCode);
    }

    synchronized void observe(NormalizedUsage reading) {
        attempt.observe(reading);
    }

    synchronized void failed(Throwable failure) {
        // Example: a connect refusal before writing gives NOT_SENT then end. A read timeout after
        // writing gives only end, leaving SENT or POSSIBLY_SENT.
        if (!writing && !responded && ConnectFailures.neverConnected(failure)) {
            attempt.dispatched(LlmDispatchEvidence.NOT_SENT);
        }
        end();
    }

    synchronized void neverSent() {
        attempt.dispatched(LlmDispatchEvidence.NOT_SENT);
        end();
    }

    synchronized void cancelled() {
        // Cancellation after the attempt has ended is not recorded.
        if (!ended) {
            attempt.cancelled();
        }
    }

    synchronized void end() {
        if (!ended) {
            ended = true;
            attempt.ended();
        }
    }

    synchronized boolean isEnded() {
        return ended;
    }
}
