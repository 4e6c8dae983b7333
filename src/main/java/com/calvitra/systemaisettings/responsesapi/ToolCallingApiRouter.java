package com.calvitra.systemaisettings.responsesapi;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import lombok.Generated;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ai.chat.model.ChatModel;
import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.ai.chat.prompt.ChatOptions;
import org.springframework.ai.chat.prompt.Prompt;
import org.springframework.ai.model.tool.ToolCallingChatOptions;

import reactor.core.publisher.Flux;

/**
 * Routes tool-calling conversations between the Chat Completions and Responses APIs.
 *
 * <p>The route is resolved for every prompt: prompts without tools go to Chat Completions, a
 * prompt carrying a {@link ResponsesReplay} continuation stays on the Responses API, and any other
 * tool-carrying prompt follows the configured {@link ToolCallingApi}.
 */
public final class ToolCallingApiRouter implements ChatModel {

    @Generated
    private static final Logger log = LoggerFactory.getLogger(ToolCallingApiRouter.class);

    private final ChatModel chatCompletions;
    private final Supplier<ChatModel> responses;
    private final ToolCallingApi api;
    private final String deployment;
    private final AtomicBoolean announcedFallback = new AtomicBoolean();

    public ToolCallingApiRouter(ChatModel chatCompletions, Supplier<ChatModel> responses,
            ToolCallingApi api, String deployment) {
        this.chatCompletions = chatCompletions;
        this.responses = responses;
        this.api = api;
        // Control characters are masked so the deployment name cannot break log lines.
        this.deployment = deployment == null ? "" : deployment.replaceAll("\\p{Cntrl}", "?");
    }

    @Override
    public ChatOptions getOptions() {
        return chatCompletions.getOptions();
    }

    @Override
    public ChatResponse call(Prompt prompt) {
        return switch (routeFor(prompt)) {
            case CHAT_COMPLETIONS -> chatCompletions.call(prompt);
            case RESPONSES -> responses.get().call(prompt);
            case AUTO -> callWithFallback(prompt);
        };
    }

    @Override
    public Flux<ChatResponse> stream(Prompt prompt) {
        return switch (routeFor(prompt)) {
            case CHAT_COMPLETIONS -> chatCompletions.stream(prompt);
            case RESPONSES -> responses.get().stream(prompt);
            case AUTO -> streamWithFallback(prompt);
        };
    }

    /** Resolves the route for one prompt. */
    ToolCallingApi routeFor(Prompt prompt) {
        if (!carriesTools(prompt)) {
            return ToolCallingApi.CHAT_COMPLETIONS;
        }
        if (ResponsesReplay.isContinuation(prompt.getInstructions())) {
            return ToolCallingApi.RESPONSES;
        }
        return api;
    }

    private static boolean carriesTools(Prompt prompt) {
        return prompt.getOptions() instanceof ToolCallingChatOptions options
                && options.getToolCallbacks() != null
                && !options.getToolCallbacks().isEmpty();
    }

    private ChatResponse callWithFallback(Prompt prompt) {
        try {
            return chatCompletions.call(prompt);
        } catch (RuntimeException rejected) {
            if (!ResponsesApiRejection.isFunctionToolsNeedResponsesApi(rejected)) {
                throw rejected;
            }
            announceFallback();
            // A failure of the retry reaches the caller with the Chat Completions rejection
            // attached as suppressed.
            return withSuppressed(rejected, () -> responses.get().call(prompt));
        }
    }

    private Flux<ChatResponse> streamWithFallback(Prompt prompt) {
        return Flux.defer(() -> {
            // Reroute only before the first chunk is emitted, so a failure after partial output
            // is never masked by a second call.
            AtomicBoolean emitted = new AtomicBoolean();
            return chatCompletions.stream(prompt)
                    .doOnNext(chunk -> emitted.set(true))
                    .onErrorResume(rejected -> !emitted.get()
                                    && ResponsesApiRejection.isFunctionToolsNeedResponsesApi(rejected),
                            rejected -> {
                                announceFallback();
                                return responses.get().stream(prompt)
                                        .doOnError(failure -> failure.addSuppressed(rejected));
                            });
        });
    }

    private static ChatResponse withSuppressed(RuntimeException rejected, Supplier<ChatResponse> retry) {
        try {
            return retry.get();
        } catch (RuntimeException failure) {
            failure.addSuppressed(rejected);
            throw failure;
        }
    }

    private void announceFallback() {
        if (announcedFallback.compareAndSet(false, true)) {
            log.info("Model '{}' rejected function tools on Chat Completions; "
                    + "sending its tool calls to the Responses API", deployment);
        } else {
            log.debug("Model '{}' tool call moved to the Responses API", deployment);
        }
    }
}
