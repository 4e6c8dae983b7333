/*
 * Wraps the downstream chat stream so that a caller-supplied callback runs once for each stream
 * that completes after at least one response carried tool calls. Each subscription gets its own
 * flag. Any response with tool calls sets it, and the completion hook reads it. A stream that ends
 * in error or is cancelled never reaches the completion hook, so it never triggers the callback.
 */
package com.calvitra.visi.everywhere.advisor;

import java.util.concurrent.atomic.AtomicBoolean;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.ai.chat.client.ChatClientRequest;
import org.springframework.ai.chat.client.ChatClientResponse;
import org.springframework.ai.chat.client.advisor.api.StreamAdvisor;
import org.springframework.ai.chat.client.advisor.api.StreamAdvisorChain;
import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.core.Ordered;

import reactor.core.publisher.Flux;

/**
 * Reports whether an <b>Everywhere</b> Visi turn called a tool.
 *
 * <p>Each streamed response is checked for tool calls; once the stream
 * completes, the {@code onToolRound} callback runs if any response asked
 * to call a tool. Nothing is stored. A failing callback is logged and
 * never breaks the stream.</p>
 */
@Slf4j
@RequiredArgsConstructor
public class ToolRoundAdvisor implements StreamAdvisor {

    /** Advisor order: {@code HIGHEST_PRECEDENCE + 400}. */
    private static final int ORDER = Ordered.HIGHEST_PRECEDENCE + 400;

    /**
     * Supplied through the generated constructor; run at most once per subscribed stream, and only
     * after normal completion.
     */
    private final Runnable onToolRound;

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    @Override
    public int getOrder() {
        return ORDER;
    }

    @Override
    public Flux<ChatClientResponse> adviseStream(ChatClientRequest request, StreamAdvisorChain chain) {
        // Deferring creates the flag per subscription, so resubscribing or concurrent subscribers
        // never share one tool-call result.
        return Flux.defer(() -> {
            AtomicBoolean calledATool = new AtomicBoolean();
            return chain.nextStream(request)
                    .doOnNext(response -> {
                        // Only sets the flag; once set it stays set, so a tool call in the first
                        // of ten responses still triggers the report at the end.
                        if (carriesToolCall(response)) {
                            calledATool.set(true);
                        }
                    })
                    .doOnComplete(() -> {
                        // Reached only on normal completion; an error or a cancellation skips the
                        // report even when a tool was called.
                        if (calledATool.get()) {
                            report();
                        }
                    });
        });
    }

    /** Whether this streamed response asks to call at least one tool. */
    private static boolean carriesToolCall(ChatClientResponse response) {
        ChatResponse chatResponse = response.chatResponse();
        // A response without a ChatResponse counts as carrying no tool call.
        return chatResponse != null && chatResponse.hasToolCalls();
    }

    private void report() {
        try {
            onToolRound.run();
        } catch (Exception e) {
            // Only Exception is caught here, so an Error thrown by the callback still propagates
            // out of the completion hook.
            log.warn("Visi Everywhere could not report a tool round: {}", e.getMessage(), e);
        }
    }
}
