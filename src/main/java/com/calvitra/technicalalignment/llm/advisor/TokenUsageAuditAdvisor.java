/*
 * Meters the token usage of un-attributed chat clients: after each call (or at the end of a
 * stream, from the last response carrying usage) it adds the prompt and completion tokens the
 * provider reported to the llm.tokens counter, tagged by feature and token type, and passes them
 * to the extra sink. A response without usage counts one llm.calls.missing_usage instead.
 */
package com.calvitra.technicalalignment.llm.advisor;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;

import java.util.concurrent.atomic.AtomicReference;

import lombok.extern.slf4j.Slf4j;

import org.springframework.ai.chat.client.ChatClientRequest;
import org.springframework.ai.chat.client.ChatClientResponse;
import org.springframework.ai.chat.client.advisor.api.CallAdvisor;
import org.springframework.ai.chat.client.advisor.api.CallAdvisorChain;
import org.springframework.ai.chat.client.advisor.api.StreamAdvisor;
import org.springframework.ai.chat.client.advisor.api.StreamAdvisorChain;
import org.springframework.ai.chat.metadata.Usage;
import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.core.Ordered;

import reactor.core.publisher.Flux;

/**
 * Both call and stream paths end in record, which meters and forwards one reading per completed
 * call.
 */
@Slf4j
public class TokenUsageAuditAdvisor implements CallAdvisor, StreamAdvisor {

    private final MeterRegistry meterRegistry;
    private final String feature;
    private final TokenUsageSink sink;

    /**
     * A null feature is tagged as "unknown", and a null sink becomes NOOP, so record never needs
     * null checks.
     */
    public TokenUsageAuditAdvisor(MeterRegistry meterRegistry, String feature, TokenUsageSink sink) {
        this.meterRegistry = meterRegistry;
        this.feature = feature == null ? "unknown" : feature;
        this.sink = sink == null ? TokenUsageSink.NOOP : sink;
    }

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    /**
     * A larger order value than JsonRepairAdvisor's LOWEST_PRECEDENCE - 2000 places this advisor
     * nearer the model in the chain.
     */
    @Override
    public int getOrder() {
        return Ordered.LOWEST_PRECEDENCE - 1000;
    }

    @Override
    public ChatClientResponse adviseCall(ChatClientRequest request, CallAdvisorChain chain) {
        // If the chain throws, nothing is recorded, so failed calls are neither metered nor
        // reported to the sink.
        ChatClientResponse response = chain.nextCall(request);
        record(usageOf(response));
        return response;
    }

    @Override
    public Flux<ChatClientResponse> adviseStream(ChatClientRequest request, StreamAdvisorChain chain) {
        // Only the last chunk with a positive count is kept, and counts are not summed across
        // chunks. Chunks reporting 120/0 and then 120/45 record 120 prompt and 45 completion
        // tokens.
        AtomicReference<Usage> last = new AtomicReference<>();
        return chain.nextStream(request)
                .doOnNext(response -> {
                    Usage usage = usageOf(response);
                    if (usage != null && (positive(usage.getPromptTokens()) || positive(usage.getCompletionTokens()))) {
                        last.set(usage);
                    }
                })
                .doOnComplete(() -> record(last.get()));
    }

    /**
     * Null-safe at each level: a missing response, chat response or metadata yields null usage,
     * which record treats as missing.
     */
    private static Usage usageOf(ChatClientResponse response) {
        ChatResponse chatResponse = response == null ? null : response.chatResponse();
        return chatResponse == null || chatResponse.getMetadata() == null ? null : chatResponse.getMetadata().getUsage();
    }

    /**
     * Metering failures are logged, not thrown, so a metrics problem never fails the call. The
     * sink then still gets the raw values, including zeros or negatives.
     */
    private void record(Usage usage) {
        Integer prompt = usage == null ? null : usage.getPromptTokens();
        Integer completion = usage == null ? null : usage.getCompletionTokens();
        try {
            if (!positive(prompt) && !positive(completion)) {
                // Micrometer returns the already registered counter for the same name and tags, so
                // building it on each call does not multiply meters.
                Counter.builder("llm.calls.missing_usage").tag("feature", feature).register(meterRegistry).increment();
            } else {
                count("prompt", prompt);
                count("completion", completion);
            }
        } catch (RuntimeException e) {
            log.warn("Could not meter token usage for {}: {}", feature, e.getMessage());
        }
        try {
            sink.accept(prompt, completion);
        } catch (RuntimeException e) {
            log.warn("Token usage sink rejected a reading for {}: {}", feature, e.getMessage());
        }
    }

    /**
     * Increments by the token count itself: 120 prompt tokens add 120 to llm.tokens with
     * type=prompt. Zero or null counts add nothing.
     */
    private void count(String type, Integer tokens) {
        if (positive(tokens)) {
            Counter.builder("llm.tokens").tag("feature", feature).tag("type", type)
                    .register(meterRegistry).increment(tokens);
        }
    }

    private static boolean positive(Integer value) {
        return value != null && value > 0;
    }
}
