/*
 * Keeps the single open TransportAttempt for one LlmTransportExecution. Starting a new attempt
 * closes the previous one. terminate runs its effect once and reports an execution with no
 * attempts as one unsent attempt.
 */
package com.calvitra.llmcall.usage;

import com.calvitra.llmusage.LlmDispatchEvidence;
import com.calvitra.llmusage.LlmTransportAttempt;
import com.calvitra.llmusage.LlmTransportExecution;

import java.util.Optional;

// One execution spans every transport attempt of a single LLM call.
final class TransportExecution {

    private final LlmTransportExecution execution;
    private TransportAttempt current;
    private boolean attempted;
    private boolean terminated;

    TransportExecution(LlmTransportExecution execution) {
        this.execution = execution;
    }

    synchronized TransportAttempt beginAttempt() {
        // At most one attempt is ever open.
        endCurrent();
        attempted = true;
        current = new TransportAttempt(execution.beginAttempt());
        return current;
    }

    synchronized Optional<TransportAttempt> current() {
        return Optional.ofNullable(current);
    }

    synchronized void cancelCurrent() {
        // Once terminated, later cancellations are ignored.
        if (!terminated && current != null) {
            current.cancelled();
        }
    }

    void onCancel(Runnable canceller) {
        execution.onCancel(canceller);
    }

    synchronized void terminate(boolean cancelled) {
        if (terminated) {
            return;
        }
        terminated = true;
        // Example: a blocking call whose scope is already cancelled terminates with no attempt,
        // giving one NOT_SENT attempt; the cancelled flag is not recorded in this branch.
        if (!attempted) {
            // No attempt was started: record a single attempt that was never sent.
            LlmTransportAttempt unsent = execution.beginAttempt();
            unsent.dispatched(LlmDispatchEvidence.NOT_SENT);
            unsent.ended();
        } else if (current != null) {
            if (cancelled) {
                current.cancelled();
            }
            current.end();
        }
        execution.terminated();
    }

    private void endCurrent() {
        if (current != null) {
            current.end();
        }
    }
}
