/*
 * Opens the SSE streams for rephrase and simplify and hands their work to the async service. Both
 * flows go through createStreamingRequest, which checks that Visi is offered, validates the text
 * and charges the caller's rate limit. It then opens a request session keyed by user and feature
 * and dispatches the work through the async service's runAsync. When Visi is not offered, a
 * session is still opened, but it only emits the AI-disabled error and completes.
 */
package com.calvitra.writing.service;

import com.calvitra.activitylog.util.ActivityRequestSource;
import com.calvitra.common.ContextManagerService;
import com.calvitra.entity.Context;
import com.calvitra.llmconfig.service.LlmFeatureGate;
import com.calvitra.llmusage.LlmCallInitiator;
import com.calvitra.ratelimiting.WritingBucketService;
import com.calvitra.sse.api.SseFlows;
import com.calvitra.sse.security.SsePrincipal;
import com.calvitra.sse.transientstream.DisconnectPolicy;
import com.calvitra.sse.transientstream.RequestSession;
import com.calvitra.sse.transientstream.SessionSlot;
import com.calvitra.visi.exception.VisiChatErrorCode;
import com.calvitra.writing.dto.SimplifyRequest;
import com.calvitra.writing.exception.WritingException;
import com.calvitra.writing.sse.WritingEventCodec;
import com.calvitra.writing.sse.WritingSseEvent;

import io.github.bucket4j.Bucket;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * Service for handling Writing Assistant requests.
 * Provides text rephrasing and simplification capabilities using LLM services.
 */
@Service
@RequiredArgsConstructor
@Slf4j
public class WritingService {

    /**
     * These are the base feature names. With a target key, the slot feature becomes, for example,
     * writing-rephrase::para-3.
     */
    private static final String REPHRASE_FEATURE = "writing-rephrase";
    private static final String SIMPLIFY_FEATURE = "writing-simplify";
    private static final String TARGET_SEPARATOR = "::";
    /**
     * Caps the target-key part of the slot feature at 200 characters.
     */
    private static final int MAX_TARGET_KEY_LENGTH = 200;

    private final LlmFeatureGate llmFeatureGate;
    private final WritingBucketService writingBucketService;
    private final ContextManagerService contextManagerService;
    private final SseFlows sseFlows;
    private final WritingEventCodec writingEventCodec;
    private final WritingAsyncService writingAsyncService;

    /**
     * Initiates a rephrase request and returns an emitter for streaming responses.
     * Streams writing-rephrase-chunk events to the client as SSE and a writing-rephrase-error
     * event on failure.
     *
     * @param text                The text to rephrase. Must not be null or empty.
     * @param previousSuggestions Previous suggestions to avoid repeating.
     * @param targetKey           Optional target key used to scope the streaming session slot.
     * @return An emitter for streaming responses.
     * @throws WritingException if the text is invalid (null, empty, or blank) or the rate limit is exceeded
     */
    public SseEmitter rephrase(String text, List<String> previousSuggestions, String targetKey) {
        // The slot feature scopes the session, so one user's requests for the same feature and
        // target key map to equal SessionSlot values, while different targets get distinct ones.
        return createStreamingRequest(text, slotFeature(REPHRASE_FEATURE, targetKey), "writing-rephrase-error",
                (initiator, session) -> writingAsyncService.rephraseAsync(initiator, session, text, previousSuggestions));
    }

    public SseEmitter simplify(SimplifyRequest request) {
        return createStreamingRequest(request.text(), slotFeature(SIMPLIFY_FEATURE, request.targetKey()), "writing-simplify-error",
                (initiator, session) -> writingAsyncService.simplifyAsync(initiator, session, request));
    }

    private static String slotFeature(String baseFeature, String targetKey) {
        // A null, empty or whitespace-only key falls back to the bare feature name. Longer keys
        // are cut to their first 200 characters.
        if (StringUtils.isBlank(targetKey)) {
            return baseFeature;
        }
        return baseFeature + TARGET_SEPARATOR + StringUtils.left(targetKey, MAX_TARGET_KEY_LENGTH);
    }

    /**
     * Opens a request-scoped Writing streaming session. If Visi is unavailable, the session only
     * reports the given error event instead of dispatching the work.
     */
    private SseEmitter createStreamingRequest(
            String text,
            String feature,
            String errorEventName,
            BiConsumer<LlmCallInitiator, RequestSession<WritingSseEvent>> dispatch) {
        Context requestContext = contextManagerService.getContext();
        String username = requestContext.getUsername();

        // This check comes first, so a refused request neither validates its text nor spends a
        // rate-limit token, and the client still gets an SSE stream carrying the error instead of
        // an HTTP error.
        if (!llmFeatureGate.isVisiChatOffered()) {
            log.info("Refusing writing request: Visi is unavailable for this request");
            return openSession(requestContext, feature,
                    session -> emitUnavailable(session, errorEventName));
        }

        // Validation runs before the rate limit, so blank text does not spend a token. Both checks
        // throw a WritingException before any session exists, and the controller advice turns it
        // into plain text.
        validateText(text);
        validateRateLimit(username);
        // The initiator is built here from the request context and captured by the lambda, so the
        // dispatched work receives the workspace, user and request source as values.
        LlmCallInitiator initiator = LlmCallInitiator.user(requestContext.getWorkspaceId(), username, ActivityRequestSource.caller());

        return openSession(requestContext, feature, session -> dispatch.accept(initiator, session));
    }

    private SseEmitter openSession(
            Context requestContext,
            String feature,
            Consumer<RequestSession<WritingSseEvent>> work) {
        String username = requestContext.getUsername();
        // The session is scoped to the user and workspace, uses the writing codec for its events
        // and follows the cancel-producer policy on disconnect. It runs its work through runAsync
        // on the injected bean, so the @Async executor applies.
        return sseFlows.request(WritingSseEvent.class)
                .as(new SsePrincipal(username, requestContext.getWorkspaceId()))
                .slot(new SessionSlot(username, feature))
                .codec(writingEventCodec)
                .onDisconnect(DisconnectPolicy.CANCEL_PRODUCER)
                .dispatchWith(writingAsyncService::runAsync)
                .execute(work)
                .open();
    }

    private static void emitUnavailable(RequestSession<WritingSseEvent> session, String errorEventName) {
        // This has the same ending as the async failure path: an error event with the AI-disabled
        // message, then completion with that message.
        String message = VisiChatErrorCode.AI_DISABLED.getUserMessage();
        session.emit(WritingSseEvent.text(errorEventName, message));
        session.complete(WritingSseEvent.complete(message));
    }

    private void validateRateLimit(String username) {
        Bucket bucket = writingBucketService.resolveBucket(username);
        // tryConsume(1) takes one token if one is available and returns false otherwise, and a
        // miss becomes a 429.
        if (!bucket.tryConsume(1)) {
            log.warn("Rate limit exceeded for user: {}", username);
            throw new WritingException("Rate limit exceeded.", HttpStatus.TOO_MANY_REQUESTS);
        }
    }

    /**
     * Validates the request text.
     *
     * @param text The text to validate.
     * @throws WritingException if the text is invalid
     */
    private void validateText(String text) {
        // isBlank treats null, empty and whitespace-only text alike.
        if (StringUtils.isBlank(text)) {
            log.warn("Invalid writing request: text is null, empty, or contains only whitespace");
            throw new WritingException("Text cannot be null or empty.");
        }
    }

}
