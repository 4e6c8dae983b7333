/*
 * Maps exceptions raised by the writing controllers before a stream opens into plain-text
 * responses rather than JSON error bodies. Each handler logs, then picks a status and message, and
 * a shared helper builds the text/plain response. The package filter limits it to the writing
 * controllers, and order 0 makes it win over advice with a higher order value.
 */
package com.calvitra.writing.exception;

import com.calvitra.featureflag.exception.FeatureFlagDisabledException;
import com.calvitra.proposaloutline.exception.GenAiDisabledException;
import com.calvitra.sse.exception.SubscriptionCapacityExceededException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.annotation.Order;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;

/**
 * Translates Writing-specific exceptions to HTTP responses.
 *
 * <p>Writing endpoints are streaming SSE endpoints; for pre-stream failures we return a plain text
 * body (not JSON error objects).
 */
@Slf4j
@ControllerAdvice("com.calvitra.writing.controller")
@Order(0)
public class WritingControllerAdvice {

    /**
     * Fixed text for the AI-disabled case, so the exception's own message is never shown to the
     * user.
     */
    private static final String AI_DISABLED_MESSAGE =
            "AI features have been disabled by your administrator.";

    @ExceptionHandler(SubscriptionCapacityExceededException.class)
    public ResponseEntity<String> handleSseCapacity(SubscriptionCapacityExceededException ex) {
        log.warn("Writing stream capacity reached: {}", ex.getMessage());
        // A 503 with a Retry-After of 5 seconds tells the client to try again soon rather than
        // treat the stream cap as final.
        return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE)
                .header(HttpHeaders.RETRY_AFTER, "5")
                .contentType(MediaType.TEXT_PLAIN)
                .body("Too many live streams right now. Please retry shortly.");
    }

    @ExceptionHandler(WritingException.class)
    public ResponseEntity<String> handle(WritingException ex) {
        // The status comes from the exception, so a rate-limit miss surfaces as 429 and a
        // style-guide miss as 404.
        log.warn("Writing error: status={}, message={}", ex.getStatus(), ex.getMessage());
        return plainText(ex.getStatus(), ex.getMessage());
    }

    @ExceptionHandler(GenAiDisabledException.class)
    public ResponseEntity<String> handleGenAiDisabled(GenAiDisabledException ex) {
        log.info("Refusing Writing request: AI features are disabled by administrator");
        return plainText(HttpStatus.SERVICE_UNAVAILABLE, AI_DISABLED_MESSAGE);
    }

    @ExceptionHandler(FeatureFlagDisabledException.class)
    public ResponseEntity<String> handleFeatureDisabled(FeatureFlagDisabledException ex) {
        // A disabled feature answers 404 with the exception's own message.
        return plainText(HttpStatus.NOT_FOUND, ex.getMessage());
    }

    private static ResponseEntity<String> plainText(HttpStatus status, String body) {
        return ResponseEntity.status(status)
                .contentType(MediaType.TEXT_PLAIN)
                .body(body);
    }
}
