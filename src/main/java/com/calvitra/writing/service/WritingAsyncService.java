/*
 * Runs the LLM side of rephrase and simplify after the request thread has returned its stream.
 * Each flow builds a StreamRequest holding its prompts, temperature, token budget, event names and
 * failure message, then both share one streaming path. That path rechecks the Visi gate, resolves
 * the provider settings and output token limit, subscribes to the chat response stream and
 * forwards each text chunk to the session. Failures thrown during setup and failures reported by
 * the stream both end in notifyFailure, which emits an error event and completes the session.
 */
package com.calvitra.writing.service;

import com.calvitra.llmconfig.model.LlmFeature;
import com.calvitra.llmconfig.service.LlmFeatureGate;
import com.calvitra.llmconfig.service.LlmFeatureProviderResolver;
import com.calvitra.llmusage.LlmCallInitiator;
import com.calvitra.sse.transientstream.RequestSession;
import com.calvitra.systemaisettings.dto.SystemAiSettingsResolvedDto;
import com.calvitra.systemaisettings.service.ConfiguredLlmProviderResolver;
import com.calvitra.systemaisettings.service.LlmTokenLimitResolver;
import com.calvitra.technicalalignment.llm.exception.LlmGenerationException;
import com.calvitra.visi.exception.VisiChatErrorCode;
import com.calvitra.visi.exception.VisiUnavailableException;
import com.calvitra.visi.service.VisiLlmResponseHelper;
import com.calvitra.visi.service.VisiLlmUsage;
import com.calvitra.writing.dto.SimplifyRequest;
import com.calvitra.writing.sse.WritingSseEvent;
import com.calvitra.writing.utils.WritingConstants;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.ai.chat.client.ChatClient;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

import reactor.core.Disposable;

/**
 * Async processing service for Writing Assistant LLM requests.
 * Handles streaming responses from the LLM service and manages
 * emission of text fragments via SSE.
 */
@Service
@RequiredArgsConstructor
@Slf4j
public class WritingAsyncService {

    private final VisiLlmResponseHelper llmResponseHelper;
    private final LlmFeatureGate llmFeatureGate;
    private final LlmFeatureProviderResolver llmFeatureProviderResolver;
    private final ConfiguredLlmProviderResolver configuredLlmProviderResolver;
    private final LlmTokenLimitResolver llmTokenLimitResolver;

    /**
     * These are the requested per-flow budgets passed to the token limit resolver, 2000 when the
     * property is unset.
     */
    @Value("${vt.writing.rephrase.max-tokens:2000}")
    private int rephraseMaxTokens;

    @Value("${vt.writing.simplify.max-tokens:2000}")
    private int simplifyMaxTokens;

    /**
     * Runs the given task on the Visi task executor, logging any failure.
     *
     * @param task The task to run.
     */
    @Async("visiTaskExecutor")
    public void runAsync(Runnable task) {
        // Because of @Async with a named executor, callers that invoke this through the Spring
        // bean return at once, as the writing service's dispatcher does. Exceptions are caught and
        // logged here because a void async method has no caller to receive them.
        try {
            task.run();
        } catch (Exception e) {
            log.error("Writing pipeline failed: {}", e.getMessage(), e);
        }
    }

    /**
     * Processes a new rephrase request with suggestion history.
     * Streams a rephrase response back as SSE text events.
     */
    public void rephraseAsync(
            LlmCallInitiator initiator,
            RequestSession<WritingSseEvent> session,
            String text,
            List<String> previousSuggestions) {
        log.debug("Starting async rephrase processing for user: {}", initiator.username());
        // Rephrase uses a fixed system prompt asking for three versions inside VISI tags, and a
        // fixed temperature of 0.7. The flow key and event names belong to the rephrase feature.
        StreamRequest request = new StreamRequest(
                "You will be provided with text contained between [TEXT TO REPHRASE] and [END TEXT TO REPHRASE]. Your task is to rephrase that text, generating three versions that convey the same meaning. You must add the content of each version within the XML tags <VISI> and </VISI>. You must follow the guidelines provided in the [GUIDELINES] section and do not include any additional information or comments in your response.",
                WritingConstants.buildRephraseUserPrompt(text, previousSuggestions),
                0.7,
                "writing-rephrase",
                rephraseMaxTokens,
                "writing-rephrase-chunk",
                "writing-rephrase-error",
                "Couldn't rephrase this text. Please try again.");
        streamAsync(initiator, session, text, request);
    }

    public void simplifyAsync(
            LlmCallInitiator initiator,
            RequestSession<WritingSseEvent> session,
            SimplifyRequest simplifyRequest) {
        String text = simplifyRequest.text();
        String issueType = simplifyRequest.issueType();
        log.debug("Starting async simplify processing for user: {}, issueType: {}", initiator.username(), issueType);
        // Unlike rephrase, both the system prompt and the temperature are chosen from the issue
        // type. The user prompt also carries the issue text, paragraph context, previous
        // suggestions and sentence budget.
        StreamRequest request = new StreamRequest(
                WritingConstants.resolveSimplifySystemPrompt(issueType),
                WritingConstants.buildSimplifyUserPrompt(
                        text,
                        issueType,
                        simplifyRequest.issueText(),
                        simplifyRequest.paragraphText(),
                        simplifyRequest.previousSuggestions(),
                        simplifyRequest.maxSentenceWords()),
                WritingConstants.resolveSimplifyTemperature(issueType),
                "writing-simplify",
                simplifyMaxTokens,
                "writing-simplify-chunk",
                "writing-simplify-error",
                "Couldn't simplify this text. Please try again.");

        streamAsync(initiator, session, text, request);
    }

    private void streamAsync(
            LlmCallInitiator initiator,
            RequestSession<WritingSseEvent> session,
            String text,
            StreamRequest request) {
        String username = initiator.username();
        try {
            // Refuse if Visi chat is no longer offered.
            if (!llmFeatureGate.isVisiChatOffered()) {
                // The gate is checked again at dispatch time. Throwing here sends control to the
                // catch below, which reports the AI-disabled message.
                throw new VisiUnavailableException();
            }
            SystemAiSettingsResolvedDto aiSettings =
                    llmFeatureProviderResolver.resolve(LlmFeature.VISI_CHAT);
            // The chat client is built from the resolved settings, with writing-assistant usage
            // attributed to the initiator.
            ChatClient chatClient = llmResponseHelper.buildAttributedChatClient(aiSettings, VisiLlmUsage.writingAssistant(initiator));

            // Resolve the output token limit for the provider, model and flow.
            String provider = aiSettings.getFramework() != null ? aiSettings.getFramework().getPropertyKey() : null;
            String model = aiSettings.getSettings() != null ? aiSettings.getSettings().getModel() : null;
            // Provider and model are null when the settings lack them. The resolver receives them
            // along with the flow key and the configured budget, and returns the limit used in the
            // chat options.
            int resolvedMaxTokens = llmTokenLimitResolver.resolveMaxOutputTokens(provider, model, request.flowKey(), request.maxTokens());
            // subscribe only starts the stream. Chunks, errors and completion arrive later through
            // the three callbacks, so this method returns once the request is submitted.
            Disposable subscription = chatClient
                    .prompt()
                    .system(request.systemPrompt())
                    .user(request.userPrompt())
                    .options(configuredLlmProviderResolver.chatOptionsFor(
                            aiSettings, request.temperature(), resolvedMaxTokens))
                    .stream()
                    .chatResponse()
                    .subscribe(
                            response -> {
                                // Responses without a result, or whose text is null, are skipped
                                // rather than emitted.
                                String chunk = response.getResult() != null
                                        ? response.getResult().getOutput().getText()
                                        : null;
                                if (chunk != null) {
                                    session.emit(WritingSseEvent.text(request.chunkEvent(), chunk));
                                }
                            },
                            error -> {
                                log.error("Error in streaming for user: {}", username, error);
                                // Stream errors are reported the same way as setup failures.
                                notifyFailure(session, request, error);
                            },
                            () -> {
                                log.debug("Completed response for user: {}", username);
                                // Normal completion sends a completion event without a message,
                                // unlike the failure path.
                                session.complete(WritingSseEvent.complete());
                            });
            // The Disposable is handed to the session, which gives it a handle on the running LLM
            // stream.
            session.registerUpstream(subscription);

            log.debug("Request submitted to LLM service for user: {}", username);
        } catch (Exception e) {
            // Only the first 100 characters of the input text are logged.
            log.error("Error processing request for user: {}. Text: '{}'", username, StringUtils.abbreviate(text, 100), e);
            notifyFailure(session, request, e);
        }
    }

    private void notifyFailure(
            RequestSession<WritingSseEvent> session,
            StreamRequest request,
            Throwable error) {
        // A closed gate or an unreachable provider gives the shared AI-disabled message. Any other
        // error gives the flow's own failure message.
        String message = isAiUnavailable(error)
                ? VisiChatErrorCode.AI_DISABLED.getUserMessage()
                : request.failureMessage();
        session.emit(WritingSseEvent.text(request.errorEvent(), message));
        // The message is sent first as an event under the flow's error name, then the session
        // completes carrying the same message.
        session.complete(WritingSseEvent.complete(message));
    }

    // Errors meaning the AI feature is disabled or the provider is unreachable get the AI-disabled message.
    private static boolean isAiUnavailable(Throwable error) {
        return error instanceof VisiUnavailableException || LlmGenerationException.isUnreachable(error);
    }

    /**
     * Holds the per-flow values for streamAsync: flowKey feeds the token limit lookup, chunkEvent
     * names each text chunk and errorEvent names the failure event.
     */
    private record StreamRequest(
            String systemPrompt,
            String userPrompt,
            double temperature,
            String flowKey,
            int maxTokens,
            String chunkEvent,
            String errorEvent,
            String failureMessage) {
    }
}
