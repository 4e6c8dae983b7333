/*
 * Maps the writer controllers' exceptions to HTTP statuses and JSON refusal bodies, and applies
 * only to controllers in the writer controller package. Each handler picks a status and error code
 * and delegates to respond, which builds the VisiConversationRefusal with details left null. Only
 * the busy handler builds its own response, so that it can add a Retry-After header. @Order(1)
 * ranks this advice ahead of advice with a larger order value when both handle the same exception.
 */
package com.calvitra.visi.writer.controller.advisor;

import com.calvitra.featureflag.exception.FeatureFlagDisabledException;
import com.calvitra.visi.writer.dto.VisiConversationRefusal;
import com.calvitra.visi.writer.exception.InvalidConversationIdentityException;
import com.calvitra.visi.writer.exception.WriterConversationUnavailableException;
import com.calvitra.visi.writer.exception.WriterHistoryUnavailableException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.annotation.Order;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;

/**
 * Renders the writer controllers' refusals as JSON refusal envelopes: an
 * unavailable conversation or a disabled feature answers 404, an invalid
 * identity or request answers 400, and a busy history answers a retryable 503.
 */
@Slf4j
@Order(1)
@ControllerAdvice("com.calvitra.visi.writer.controller")
public class VisiWriterControllerAdvisor {

    /**
     * Shared codes; the remaining error codes are written inline in their handlers.
     */
    static final String INVALID_REQUEST = "INVALID_REQUEST";
    static final String FEATURE_UNAVAILABLE = "FEATURE_UNAVAILABLE";
    /**
     * Sent as the Retry-After header value, which HTTP reads as a delay in seconds.
     */
    private static final String RETRY_AFTER_SECONDS = "2";

    @ExceptionHandler(WriterConversationUnavailableException.class)
    public ResponseEntity<VisiConversationRefusal> handleUnavailable(WriterConversationUnavailableException e) {
        // The message is fixed, so nothing from the exception reaches the client.
        return respond(HttpStatus.NOT_FOUND, "CONVERSATION_UNAVAILABLE",
                "This chat is no longer available.");
    }

    @ExceptionHandler(InvalidConversationIdentityException.class)
    public ResponseEntity<VisiConversationRefusal> handleInvalidIdentity(InvalidConversationIdentityException e) {
        // The exception's own message is returned to the client as the refusal message.
        return respond(HttpStatus.BAD_REQUEST, "INVALID_CONVERSATION_IDENTITY", e.getMessage());
    }

    /**
     * Catches every IllegalArgumentException thrown from these controllers or from the services
     * they call, not only validation failures, and logs it at info level before answering 400.
     */
    @ExceptionHandler(IllegalArgumentException.class)
    public ResponseEntity<VisiConversationRefusal> handleInvalidRequest(IllegalArgumentException e) {
        // A malformed management request is a client error.
        log.info("Visi chat management request rejected: {}", e.getMessage());
        return respond(HttpStatus.BAD_REQUEST, INVALID_REQUEST, e.getMessage());
    }

    @ExceptionHandler(WriterHistoryUnavailableException.class)
    public ResponseEntity<VisiConversationRefusal> handleBusy(WriterHistoryUnavailableException e) {
        return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE)
                .header(HttpHeaders.RETRY_AFTER, RETRY_AFTER_SECONDS)
                .contentType(MediaType.APPLICATION_JSON)
                .body(VisiConversationRefusal.of("HISTORY_TEMPORARILY_UNAVAILABLE",
                        "Chat history is busy right now. Please try again."));
    }

    @ExceptionHandler(FeatureFlagDisabledException.class)
    public ResponseEntity<VisiConversationRefusal> handleFeatureDisabled(FeatureFlagDisabledException e) {
        // Also catches the flag checks of the chat history listing and export, since those
        // controllers sit in the same package.
        return respond(HttpStatus.NOT_FOUND, FEATURE_UNAVAILABLE, e.getMessage());
    }

    private static ResponseEntity<VisiConversationRefusal> respond(HttpStatus status,
                                                                   String errorCode,
                                                                   String message) {
        return ResponseEntity.status(status)
                .contentType(MediaType.APPLICATION_JSON)
                .body(VisiConversationRefusal.of(errorCode, message));
    }
}
