/*
 * Meters every call and stream passing through the chat client by opening one LlmUsageRound per
 * call or subscription and closing it with the outcome the caller saw. A blocking call is bound to
 * the round through LlmUsageBridge, its answer is observed, and the round is completed; a call
 * that throws closes the round as cancelled or failed, depending on the current call scope. A
 * stream opens its round lazily for each subscription and maps every element, completion, error
 * and cancellation onto the round. Each round's emitter sends events to the store and meters, and
 * answered usage to the run sink chosen for that request.
 */
package com.calvitra.llmusage;

import com.calvitra.llmcall.LlmCallScope;
import com.calvitra.llmcall.LlmCallScopes;
import com.calvitra.technicalalignment.llm.advisor.TokenUsageSink;

import io.micrometer.core.instrument.MeterRegistry;

import java.time.Clock;
import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.ai.chat.client.ChatClientRequest;
import org.springframework.ai.chat.client.ChatClientResponse;
import org.springframework.ai.chat.client.advisor.api.CallAdvisor;
import org.springframework.ai.chat.client.advisor.api.CallAdvisorChain;
import org.springframework.ai.chat.client.advisor.api.StreamAdvisor;
import org.springframework.ai.chat.client.advisor.api.StreamAdvisorChain;
import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.ai.openai.OpenAiChatOptions;
import org.springframework.core.Ordered;

import reactor.core.publisher.Flux;

/**
 * Records token usage for every call and stream passing through the chat client.
 *
 * <p>Every call runs inside a {@link LlmUsageRound}, which emits usage events to
 * the store and meters and reports answered usage to the run sink. When the
 * policy correlates the provider's framework, OpenAI requests are tagged with a
 * round header; other option types correlate through the bridge where it
 * carries the framework, and abandon correlation otherwise.
 */
@Slf4j
public final class LlmUsageAdvisor implements CallAdvisor, StreamAdvisor {

    /**
     * Request context key under which a caller can supply a per-run
     * {@link TokenUsageSink}; otherwise the advisor's own sink is used.
     */
    public static final String RUN_SINK_CONTEXT_KEY = LlmUsageAdvisor.class.getName() + ".runSink";

    private final LlmCallAttribution attribution;
    private final LlmProviderIdentity provider;
    private final LlmUsageEventSink store;
    private final MeterRegistry meterRegistry;
    private final TokenUsageSink runSink;
    private final Clock clock;
    /**
     * Decides per framework whether rounds open correlated; the public constructor uses DEFAULT.
     */
    private final LlmUsageRoundPolicy policy;

    public LlmUsageAdvisor(LlmCallAttribution attribution, LlmProviderIdentity provider,
            LlmUsageEventSink store, MeterRegistry meterRegistry, TokenUsageSink runSink, Clock clock) {
        this(attribution, provider, store, meterRegistry, runSink, clock, LlmUsageRoundPolicy.DEFAULT);
    }

    LlmUsageAdvisor(LlmCallAttribution attribution, LlmProviderIdentity provider, LlmUsageEventSink store,
            MeterRegistry meterRegistry, TokenUsageSink runSink, Clock clock, LlmUsageRoundPolicy policy) {
        if (attribution == null || provider == null || store == null || meterRegistry == null || clock == null
                || policy == null) {
            throw new IllegalArgumentException(
                    "attribution, provider, store, meter registry, clock and policy are required");
        }
        this.attribution = attribution;
        this.provider = provider;
        this.store = store;
        this.meterRegistry = meterRegistry;
        // A null run sink becomes the no-op sink, so notifyRunSink never sees null.
        this.runSink = runSink == null ? TokenUsageSink.NOOP : runSink;
        this.clock = clock;
        this.policy = policy;
    }

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    /**
     * Ordered close to the lowest precedence, so this advisor runs late in the chain.
     */
    @Override
    public int getOrder() {
        // Lower Ordered values run first, so this advisor sits near the end of the chain, close to
        // the model call.
        return Ordered.LOWEST_PRECEDENCE - 1000;
    }

    @Override
    public ChatClientResponse adviseCall(ChatClientRequest request, CallAdvisorChain chain) {
        // Opened before the try, so a failure while opening propagates with no round left to
        // close.
        LlmUsageRound round = openRound(request, false);
        ChatClientResponse response = null;
        boolean answered = false;
        try {
            // Inside the try, so a failure while tagging the request also closes the round through
            // closeFailed.
            ChatClientRequest correlatedRequest = correlated(request, round);
            response = LlmUsageBridge.callBound(round, () -> chain.nextCall(correlatedRequest));
            // Set only after nextCall returns; any exception leaves it false, so the finally
            // closes the round before the exception propagates.
            answered = true;
        } finally {
            if (!answered) {
                LlmUsageRounds.guard(() -> closeFailed(round));
            }
        }
        // Guarded, so recording cannot take away the answer the caller already has.
        ChatResponse answer = response == null ? null : response.chatResponse();
        LlmUsageRounds.guard(() -> {
            round.observe(answer);
            round.complete();
        });
        return response;
    }

    @Override
    public Flux<ChatClientResponse> adviseStream(ChatClientRequest request, StreamAdvisorChain chain) {
        // defer opens a new round on every subscription, so assembling the Flux opens nothing and
        // each resubscription is metered separately.
        return Flux.defer(() -> {
            LlmUsageRound round = openRound(request, true);
            return subscribe(request, chain, round)
                    .doOnNext(response -> LlmUsageRounds.guard(() -> round.observe(response.chatResponse())))
                    .doOnComplete(() -> LlmUsageRounds.guard(round::complete))
                    .doOnError(failure -> LlmUsageRounds.guard(round::fail))
                    // Cancellation closes the round as cancelled, not as success or error.
                    .doOnCancel(() -> LlmUsageRounds.guard(round::cancel));
        });
    }

    private static Flux<ChatClientResponse> subscribe(ChatClientRequest request, StreamAdvisorChain chain,
            LlmUsageRound round) {
        // Same pattern as adviseCall: the flag turns true only once the stream is built, and the
        // finally reads it.
        boolean built = false;
        try {
            // Not guarded: a failure building the stream reaches the caller.
            Flux<ChatClientResponse> responses = chain.nextStream(correlated(request, round));
            built = true;
            return LlmUsageBridge.subscribeBound(round, responses);
        } finally {
            // If the stream could not be built, the round is closed here.
            if (!built) {
                LlmUsageRounds.guard(() -> closeFailed(round));
            }
        }
    }

    private static ChatClientRequest correlated(ChatClientRequest request, LlmUsageRound round) {
        // Uncorrelated rounds pass the request through untouched.
        if (!round.isCorrelated()) {
            return request;
        }
        if (request.prompt().getOptions() instanceof OpenAiChatOptions options) {
            // Starts from a copy of the existing custom headers, so other headers survive and the
            // round header replaces any header with the same name.
            Map<String, String> headers = new HashMap<>();
            if (options.getCustomHeaders() != null) {
                headers.putAll(options.getCustomHeaders());
            }
            headers.put("X-VT-Llm-Usage-Round", round.correlationHeader());
            // The tagged options go into a rebuilt prompt and request; the original request is
            // what callers of an uncorrelated round receive.
            OpenAiChatOptions tagged = options.mutate().customHeaders(headers).build();
            return request.mutate()
                    .prompt(request.prompt().mutate().chatOptions(tagged).build())
                    .build();
        }
        // Non-OpenAI options carry no correlation header.
        correlateWithoutHeader(round);
        return request;
    }

    /**
     * Correlates through the bridge when it carries the framework, and abandons
     * correlation otherwise.
     */
    private static void correlateWithoutHeader(LlmUsageRound round) {
        if (LlmUsageBridge.carries(round.provider().framework())) {
            round.correlateThroughBridge();
        } else {
            round.abandonCorrelation();
        }
    }

    /**
     * Closes a round whose call never delivered an answer: as cancelled when the
     * current call scope was cancelled, otherwise as failed.
     */
    private static void closeFailed(LlmUsageRound round) {
        LlmCallScope scope = LlmCallScopes.currentOrNull();
        // With no current scope, or a scope that is not cancelled, the round closes as failed.
        if (scope != null && scope.isCancelled()) {
            round.cancel();
        } else {
            round.fail();
        }
    }

    private LlmUsageRound openRound(ChatClientRequest request, boolean streamed) {
        TokenUsageSink sink = runSinkFor(request);
        // Built per round, so the sink picked from this request's context stays bound to this
        // round's answered usage.
        LlmUsageEmitter emitter = new LlmUsageEmitter() {
            @Override
            public void emit(LlmUsageEvent event) {
                recordEvent(event);
            }

            @Override
            public void answered(NormalizedUsage usage) {
                notifyRunSink(sink, usage);
            }
        };
        // Only correlated rounds receive the policy.
        if (policy.correlates(provider.framework())) {
            return LlmUsageRound.openCorrelated(attribution, provider, streamed, clock, emitter, policy);
        }
        return LlmUsageRound.open(attribution, provider, streamed, clock, emitter);
    }

    private TokenUsageSink runSinkFor(ChatClientRequest request) {
        Object requestSink = request.context().get(RUN_SINK_CONTEXT_KEY);
        // A context value of any other type, or no value at all, falls back to the advisor's sink.
        return requestSink instanceof TokenUsageSink sink ? sink : runSink;
    }

    private void recordEvent(LlmUsageEvent event) {
        LlmUsageEvents.record(event, store, meterRegistry);
    }

    private static void notifyRunSink(TokenUsageSink sink, NormalizedUsage usage) {
        // TokenUsageSink takes ints; a count that does not fit throws instead of
        // being truncated, and the failure is logged.
        try {
            // Both counts are converted before accept, so one oversized count drops the whole
            // reading, including the other count.
            sink.accept(toSinkCount(usage.inputTokens()), toSinkCount(usage.outputTokens()));
        } catch (RuntimeException sinkFailure) {
            log.warn("Token usage sink rejected a reading: {}", sinkFailure.getMessage());
        }
    }

    private static Integer toSinkCount(Long tokens) {
        // Null stays null for an unknown count; e.g. 3000000000 exceeds Integer.MAX_VALUE
        // (2147483647), so toIntExact throws ArithmeticException, a RuntimeException that
        // notifyRunSink catches.
        return tokens == null ? null : Math.toIntExact(tokens);
    }
}
