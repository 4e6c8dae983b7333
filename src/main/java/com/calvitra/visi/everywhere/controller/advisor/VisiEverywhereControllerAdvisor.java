/*
 * Turns exceptions thrown by handlers in the Everywhere controller package into a status and a
 * JSON error code. Order(1) gives it precedence over lower-ordered advice that handles the same
 * exception types. Most handlers log the exception message at warn and then build their response
 * through respond. Only the stream-capacity handler builds its own response, so it can add a
 * Retry-After header.
 */
package com.calvitra.visi.everywhere.controller.advisor;

import com.calvitra.proposaloutline.exception.GenAiDisabledException;
import com.calvitra.sse.exception.SubscriptionCapacityExceededException;
import com.calvitra.visi.conversation.exception.VisiConversationNotFoundException;
import com.calvitra.visi.conversation.exception.VisiConversationNotOnThisPageException;
import com.calvitra.visi.dto.VisiChatErrorPayload;
import com.calvitra.visi.everywhere.exception.UnknownVisiPageException;
import com.calvitra.visi.everywhere.exception.VisiEverywhereRateLimitException;
import com.calvitra.visi.everywhere.exception.VisiEverywhereSummaryRateLimitException;
import com.calvitra.visi.everywhere.exception.VisiPageStateUnusableException;
import com.calvitra.visi.exception.VisiChatErrorCode;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.annotation.Order;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;

/**
 * Maps Visi Everywhere's controller-layer failures to an HTTP status with a
 * JSON {@link VisiChatErrorPayload} carrying a {@link VisiChatErrorCode} —
 * never a raw stack trace.
 */
@Slf4j
@Order(1)
@ControllerAdvice("com.calvitra.visi.everywhere.controller")
public class VisiEverywhereControllerAdvisor {

    /**
     * Sent as the Retry-After header value, in seconds, and only with the 503 stream-capacity
     * response.
     */
    private static final String RETRY_AFTER_SECONDS = "5";

    @ExceptionHandler(UnknownVisiPageException.class)
    public ResponseEntity<VisiChatErrorPayload> handleUnknownPage(UnknownVisiPageException e) {
        // Only the message is passed to the logger, so no stack trace is logged for this case.
        log.warn("Visi Everywhere request for an unknown page: {}", e.getMessage());
        return respond(HttpStatus.NOT_FOUND, VisiChatErrorCode.UNKNOWN_PAGE);
    }

    @ExceptionHandler(VisiConversationNotFoundException.class)
    public ResponseEntity<VisiChatErrorPayload> handleUnknownConversation(
            VisiConversationNotFoundException e) {
        // an unresolvable conversationId is a clean 404 (UNKNOWN_CONVERSATION)
        log.warn("Visi Everywhere request for an unreachable conversation: {}", e.getMessage());
        return respond(HttpStatus.NOT_FOUND, VisiChatErrorCode.UNKNOWN_CONVERSATION);
    }

    @ExceptionHandler(VisiConversationNotOnThisPageException.class)
    public ResponseEntity<VisiChatErrorPayload> handleConversationFromAnotherPage(
            VisiConversationNotOnThisPageException e) {
        // a conversation belonging to a different page is refused with 409
        log.warn("Refusing to continue a Visi conversation from another page: {}", e.getMessage());
        return respond(HttpStatus.CONFLICT, VisiChatErrorCode.CONVERSATION_NOT_ON_THIS_PAGE);
    }

    @ExceptionHandler(VisiEverywhereRateLimitException.class)
    public ResponseEntity<VisiChatErrorPayload> handleRateLimit(VisiEverywhereRateLimitException e) {
        // Chat and summary throttling share 429 but carry different codes, which lets a client
        // tell which budget ran out.
        return respond(HttpStatus.TOO_MANY_REQUESTS, VisiChatErrorCode.RATE_LIMIT);
    }

    @ExceptionHandler(VisiEverywhereSummaryRateLimitException.class)
    public ResponseEntity<VisiChatErrorPayload> handleSummaryRateLimit(
            VisiEverywhereSummaryRateLimitException e) {
        // 429 rather than 403: an exhausted budget, not an auth failure
        return respond(HttpStatus.TOO_MANY_REQUESTS, VisiChatErrorCode.SUMMARY_RATE_LIMIT);
    }

    @ExceptionHandler(GenAiDisabledException.class)
    public ResponseEntity<VisiChatErrorPayload> handleAiDisabled(GenAiDisabledException e) {
        // Raised by the controller's requireEnabled when no AI provider is available; not logged
        // here, since the controller already logged the reason.
        return respond(HttpStatus.FORBIDDEN, VisiChatErrorCode.AI_DISABLED);
    }

    @ExceptionHandler(VisiPageStateUnusableException.class)
    public ResponseEntity<VisiChatErrorPayload> handleUnusableState(
            VisiPageStateUnusableException e) {
        log.warn("Refusing a Visi Everywhere turn: {}", e.getMessage());
        // An unusable page state is answered with 413 and PAGE_STATE_UNUSABLE.
        return respond(HttpStatus.PAYLOAD_TOO_LARGE, VisiChatErrorCode.PAGE_STATE_UNUSABLE);
    }

    @ExceptionHandler(SubscriptionCapacityExceededException.class)
    public ResponseEntity<VisiChatErrorPayload> handleStreamCapacity(
            SubscriptionCapacityExceededException e) {
        // stream capacity exhausted: refused with 503 and a Retry-After header
        log.warn("Visi Everywhere stream capacity reached: {}", e.getMessage());
        // Built without respond so the header can be added; the body has the same JSON payload
        // shape as every other handler.
        return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE)
                .header("Retry-After", RETRY_AFTER_SECONDS)
                .contentType(MediaType.APPLICATION_JSON)
                .body(VisiChatErrorPayload.from(VisiChatErrorCode.STREAM_CAPACITY));
    }

    @ExceptionHandler(IllegalArgumentException.class)
    public ResponseEntity<VisiChatErrorPayload> handleInvalidRequest(IllegalArgumentException e) {
        // Any IllegalArgumentException that reaches this advice from the package's handlers
        // becomes 400 INVALID_REQUEST, wherever it was thrown.
        log.warn("Visi Everywhere request rejected: {}", e.getMessage());
        return respond(HttpStatus.BAD_REQUEST, VisiChatErrorCode.INVALID_REQUEST);
    }

    private static ResponseEntity<VisiChatErrorPayload> respond(
            HttpStatus status, VisiChatErrorCode code) {
        // The content type is set explicitly, so even the event-stream endpoints return their
        // error body as JSON.
        return ResponseEntity.status(status)
                .contentType(MediaType.APPLICATION_JSON)
                .body(VisiChatErrorPayload.from(code));
    }
}
