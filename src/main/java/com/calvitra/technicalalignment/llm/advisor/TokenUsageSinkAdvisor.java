/*
 * Per-call advisor that routes the call's token usage to a given sink: it puts the sink into the
 * request context under LlmUsageAdvisor.RUN_SINK_CONTEXT_KEY, where the client's usage advisor
 * picks it up when the call is answered. It runs ahead of every other advisor, so the context is
 * set before the usage advisor reads it. A null sink changes nothing.
 */
package com.calvitra.technicalalignment.llm.advisor;

import com.calvitra.llmusage.LlmUsageAdvisor;

import org.springframework.ai.chat.client.ChatClientRequest;
import org.springframework.ai.chat.client.ChatClientResponse;
import org.springframework.ai.chat.client.advisor.api.CallAdvisor;
import org.springframework.ai.chat.client.advisor.api.CallAdvisorChain;
import org.springframework.ai.chat.client.advisor.api.StreamAdvisor;
import org.springframework.ai.chat.client.advisor.api.StreamAdvisorChain;
import org.springframework.core.Ordered;

import reactor.core.publisher.Flux;

public class TokenUsageSinkAdvisor implements CallAdvisor, StreamAdvisor {

    private final TokenUsageSink sink;

    public TokenUsageSinkAdvisor(TokenUsageSink sink) {
        this.sink = sink;
    }

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    @Override
    public int getOrder() {
        return Ordered.HIGHEST_PRECEDENCE;
    }

    @Override
    public ChatClientResponse adviseCall(ChatClientRequest request, CallAdvisorChain chain) {
        return chain.nextCall(withSink(request));
    }

    @Override
    public Flux<ChatClientResponse> adviseStream(ChatClientRequest request, StreamAdvisorChain chain) {
        return chain.nextStream(withSink(request));
    }

    private ChatClientRequest withSink(ChatClientRequest request) {
        if (sink == null) {
            return request;
        }
        return request.mutate().context(LlmUsageAdvisor.RUN_SINK_CONTEXT_KEY, sink).build();
    }
}
