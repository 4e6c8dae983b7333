/*
 * Turns OkHttp call events into usage records. Each call starts one execution on the tagged round,
 * and each exchange becomes an attempt. The attempt's evidence of how far the request got moves
 * from NOT_SENT through POSSIBLY_SENT and SENT to RESPONSE_RECEIVED. callEnd or callFailed ends
 * the last attempt and the execution. Methods are synchronized so the state fields change one
 * event at a time.
 */
package com.calvitra.llmcall;

import com.calvitra.llmusage.LlmDispatchEvidence;
import com.calvitra.llmusage.LlmTransportAttempt;
import com.calvitra.llmusage.LlmTransportExecution;
import com.calvitra.llmusage.LlmUsageRound;
import com.calvitra.llmusage.LlmUsageRounds;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.Request;
import okhttp3.Response;

/** Mirrors each OkHttp exchange onto the usage round of the call. */
final class UsageExchangeListener extends EventListener {

    /**
     * OkHttp creates one listener per call when the call is made. Calls without a round tag get
     * the no-op NONE listener, so untagged traffic records nothing.
     */
    static final Factory FACTORY = call -> {
        LlmUsageRound round = call.request().tag(LlmUsageRound.class);
        return round == null ? NONE : new UsageExchangeListener(round);
    };

    private final LlmUsageRound round;
    private LlmTransportExecution execution;
    private LlmTransportAttempt current;
    private LlmDispatchEvidence currentEvidence;

    private UsageExchangeListener(LlmUsageRound round) {
        this.round = round;
    }

    @Override
    public synchronized void callStart(Call call) {
        LlmUsageRounds.guard(() -> {
            execution = round.beginExecution();
            begin();
        });
    }

    @Override
    public synchronized void requestHeadersStart(Call call) {
        LlmUsageRounds.guard(() -> {
            // Another headers start after the attempt has passed NOT_SENT means a new exchange
            // within the same call. For example, attempt one ends at SENT and attempt two begins
            // at NOT_SENT, then moves to POSSIBLY_SENT.
            if (currentEvidence != null && currentEvidence != LlmDispatchEvidence.NOT_SENT) {
                end();
                begin();
            }
            record(LlmDispatchEvidence.POSSIBLY_SENT);
        });
    }

    @Override
    public synchronized void requestHeadersEnd(Call call, Request request) {
        LlmUsageRounds.guard(() -> {
            // With no body, the headers are the whole request, so SENT is recorded here; otherwise
            // it waits for requestBodyEnd.
            if (request.body() == null) {
                record(LlmDispatchEvidence.SENT);
            }
        });
    }

    @Override
    public synchronized void requestBodyEnd(Call call, long byteCount) {
        LlmUsageRounds.guard(() -> record(LlmDispatchEvidence.SENT));
    }

    @Override
    public synchronized void responseHeadersEnd(Call call, Response response) {
        LlmUsageRounds.guard(() -> {
            record(LlmDispatchEvidence.RESPONSE_RECEIVED);
            if (current != null) {
                current.responded(response.code());
            }
        });
    }

    @Override
    public synchronized void canceled(Call call) {
        LlmUsageRounds.guard(() -> {
            if (current != null) {
                current.cancelled();
            }
        });
    }

    @Override
    public synchronized void callEnd(Call call) {
        LlmUsageRounds.guard(() -> {
            end();
            terminate();
        });
    }

    @Override
    public synchronized void callFailed(Call call, IOException failure) {
        LlmUsageRounds.guard(() -> {
            // Cancellation is marked only when the call itself was cancelled, which keeps it apart
            // from plain network failures.
            if (current != null && call.isCanceled()) {
                current.cancelled();
            }
            end();
            terminate();
        });
    }

    private void begin() {
        // execution is null before callStart and after terminate, and attempts are skipped then.
        current = execution == null ? null : execution.beginAttempt();
        currentEvidence = null;
        // Nothing has been dispatched until the request headers start.
        record(LlmDispatchEvidence.NOT_SENT);
    }

    private void record(LlmDispatchEvidence evidence) {
        // currentEvidence keeps the result of furthest and decides whether requestHeadersStart
        // opens a new attempt; the attempt itself receives every value recorded.
        currentEvidence = evidence.furthest(currentEvidence);
        if (current != null) {
            current.dispatched(evidence);
        }
    }

    /**
     * Clearing the field makes a second end, such as one after canceled and callFailed, do
     * nothing.
     */
    private void end() {
        if (current != null) {
            current.ended();
            current = null;
        }
    }

    private void terminate() {
        if (execution != null) {
            execution.terminated();
            execution = null;
        }
    }
}
