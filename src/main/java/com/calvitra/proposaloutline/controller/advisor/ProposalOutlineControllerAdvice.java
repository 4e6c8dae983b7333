/*
 * Turns exceptions from the outline controllers into HTTP responses. Each handler logs the failure
 * and picks a status and one of two body shapes. ErrorResponse has a null code and a message.
 * OutlineErrorResponse carries an OutlineErrorCode. Stream-related failures go through
 * streamRefusal, which sets the content type to application/json. A client that asked for
 * text/event-stream therefore gets a plain JSON error with a status, not an SSE event. The advice
 * covers the whole controller package at Order(0). For RequirementTypeController,
 * RequirementTypeControllerAdvisor at Order(-1) takes precedence for the exceptions it declares.
 */
package com.calvitra.proposaloutline.controller.advisor;

import com.calvitra.nextgen.dto.DocumentTitleErrorResponse;
import com.calvitra.nextgen.exception.DocumentTitleValidationException;
import com.calvitra.proposaloutline.dto.OutlineErrorResponse;
import com.calvitra.proposaloutline.exception.GenAiDisabledException;
import com.calvitra.proposaloutline.exception.OutlineConflictException;
import com.calvitra.proposaloutline.exception.OutlineContentException;
import com.calvitra.proposaloutline.exception.OutlineEditForbiddenException;
import com.calvitra.proposaloutline.exception.OutlineErrorCode;
import com.calvitra.proposaloutline.exception.OutlineNotConfiguredException;
import com.calvitra.proposaloutline.exception.OutlineNotFoundException;
import com.calvitra.proposaloutline.exception.OutlineOwnerNotFoundException;
import com.calvitra.proposaloutline.exception.OutlineServiceBusyException;
import com.calvitra.proposaloutline.exception.OutlineSourceException;
import com.calvitra.proposaloutline.exception.ProposalOutlineLockedException;
import com.calvitra.response.ErrorResponse;
import com.calvitra.sse.exception.CursorScopeMismatchException;
import com.calvitra.sse.exception.HistoryExpiredException;
import com.calvitra.sse.exception.InvalidCursorException;
import com.calvitra.sse.exception.SseAccessDeniedException;
import com.calvitra.sse.exception.SubscriptionCapacityExceededException;
import com.calvitra.sse.exception.UnknownRunException;

import jakarta.servlet.http.HttpServletRequest;

import lombok.extern.slf4j.Slf4j;

import org.jooq.exception.IntegrityConstraintViolationException;
import org.springframework.core.annotation.Order;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;

@Slf4j
@Order(0)
@ControllerAdvice("com.calvitra.proposaloutline.controller")
public class ProposalOutlineControllerAdvice {

    @ExceptionHandler(SseAccessDeniedException.class)
    public ResponseEntity<ErrorResponse> handleSseAccessDenied(SseAccessDeniedException e) {
        // The exception message is only logged. The client gets a fixed text, so the refusal
        // reason stays in the logs.
        log.warn("Refused an outline stream: {}", e.getMessage());
        return streamRefusal(HttpStatus.FORBIDDEN,
            "You do not have access to this outline stream.");
    }

    @ExceptionHandler(OutlineEditForbiddenException.class)
    public ResponseEntity<OutlineErrorResponse> handleOutlineEditForbidden(OutlineEditForbiddenException e) {
        log.warn("Refused an outline edit: {}", e.getMessage());
        // The body is built only from the exception's error code. The message, which is logged, is
        // not sent.
        return ResponseEntity.status(HttpStatus.FORBIDDEN).body(OutlineErrorResponse.from(e.getErrorCode()));
    }

    /** An unknown run id gets a {@code 404}. */
    @ExceptionHandler(UnknownRunException.class)
    public ResponseEntity<ErrorResponse> handleUnknownRun(UnknownRunException e) {
        log.warn("Outline stream run not found: {}", e.getMessage());
        // This and the next stream handlers return fixed client messages and keep the exception
        // detail in the log.
        return streamRefusal(HttpStatus.NOT_FOUND,
            "That outline generation is no longer available.");
    }

    /** A resume whose history is no longer retained gets a {@code 410}. */
    @ExceptionHandler(HistoryExpiredException.class)
    public ResponseEntity<ErrorResponse> handleHistoryExpired(HistoryExpiredException e) {
        // Logged at info rather than warn.
        log.info("Outline stream history expired: {}", e.getMessage());
        return streamRefusal(HttpStatus.GONE,
            "This generation's history is no longer retained.");
    }

    /** An invalid or mismatched resume cursor gets a {@code 400}. */
    @ExceptionHandler({InvalidCursorException.class, CursorScopeMismatchException.class})
    public ResponseEntity<ErrorResponse> handleInvalidCursor(RuntimeException e) {
        log.warn("Rejected an outline stream cursor: {}", e.getMessage());
        return streamRefusal(HttpStatus.BAD_REQUEST,
            "That resume position is not valid for this stream.");
    }

    /** Subscriber cap reached, {@code 503} with {@code Retry-After}. */
    @ExceptionHandler(SubscriptionCapacityExceededException.class)
    public ResponseEntity<ErrorResponse> handleSseCapacity(SubscriptionCapacityExceededException e) {
        log.warn("Outline stream capacity reached: {}", e.getMessage());
        // Built by hand rather than through streamRefusal so it can add Retry-After. The 5 is in
        // seconds, the form the header takes here.
        return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE)
            .header(HttpHeaders.RETRY_AFTER, "5")
            .contentType(MediaType.APPLICATION_JSON)
            .body(new ErrorResponse(null, "Too many live streams right now. Please retry shortly."));
    }

    /**
     * When the refused request is a stream ({@code Accept: text/event-stream}), answer with the
     * {@code application/json} error shape instead of an SSE error event.
     */
    @ExceptionHandler(OutlineNotFoundException.class)
    public ResponseEntity<ErrorResponse> handleOutlineNotFoundException(OutlineNotFoundException e,
                                                                        HttpServletRequest request) {
        log.warn("Outline not found: {}", e.getMessage());
        // A request accepting an event stream gets the forced JSON content type. Any other request
        // gets the same 404 body, with the content type left to Spring's negotiation. Unlike the
        // other stream handlers, the exception message itself reaches the client.
        if (asksForEventStream(request)) {
            return streamRefusal(HttpStatus.NOT_FOUND, e.getMessage());
        }
        return ResponseEntity.status(HttpStatus.NOT_FOUND).body(new ErrorResponse(null, e.getMessage()));
    }

    private static boolean asksForEventStream(HttpServletRequest request) {
        String accept = request.getHeader(HttpHeaders.ACCEPT);
        return accept != null && accept.contains(MediaType.TEXT_EVENT_STREAM_VALUE);
    }

    /** A stream refusal as {@code application/json}, never an SSE error event. */
    private static ResponseEntity<ErrorResponse> streamRefusal(HttpStatus status, String message) {
        return ResponseEntity.status(status).contentType(MediaType.APPLICATION_JSON)
            .body(new ErrorResponse(null, message));
    }

    @ExceptionHandler(IllegalStateException.class)
    public ResponseEntity<ErrorResponse> handleIllegalStateException(IllegalStateException e) {
        log.warn("Illegal state in outline operation: {}", e.getMessage());
        // Every IllegalStateException from these controllers becomes a 409, and the exception
        // message is the response message.
        ErrorResponse errorResponse = new ErrorResponse(null, e.getMessage());
        return ResponseEntity.status(HttpStatus.CONFLICT).body(errorResponse);
    }

    // Logs only the error code, never the submitted title.
    @ExceptionHandler(DocumentTitleValidationException.class)
    public ResponseEntity<ErrorResponse> handleDocumentTitleValidationException(DocumentTitleValidationException e) {
        // Only the error code is logged, and the body is built from that code alone.
        log.info("Document title refused in outline operation: {}", e.getErrorCode().getCode());
        return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .body(DocumentTitleErrorResponse.from(e.getErrorCode()));
    }

    @ExceptionHandler(IllegalArgumentException.class)
    public ResponseEntity<ErrorResponse> handleIllegalArgumentException(IllegalArgumentException e) {
        log.info("Invalid argument in outline operation: {}", e.getMessage());
        // Every IllegalArgumentException from these controllers becomes a 400 carrying the
        // exception message.
        ErrorResponse errorResponse = new ErrorResponse(null, e.getMessage());
        return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(errorResponse);
    }

    @ExceptionHandler(OutlineConflictException.class)
    public ResponseEntity<OutlineErrorResponse> handleOutlineConflictException(OutlineConflictException e) {
        // Both code and message are logged, but the body is built only from the code.
        log.warn("Outline conflict: {} - {}", e.getErrorCode().getCode(), e.getMessage());
        return ResponseEntity.status(HttpStatus.CONFLICT)
                .body(OutlineErrorResponse.from(e.getErrorCode()));
    }

    // Outline content that fails validation gets a 422.
    @ExceptionHandler(OutlineContentException.class)
    public ResponseEntity<OutlineErrorResponse> handleOutlineContentException(OutlineContentException e) {
        log.warn("Outline content issue: {} - {}", e.getErrorCode().getCode(), e.getMessage());
        // Validation failures get 422, not 400, which keeps them apart from the malformed-argument
        // case above.
        return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY)
                .body(OutlineErrorResponse.from(e.getErrorCode()));
    }

    // Refused source input gets a 422 with the specific code, message and details.
    @ExceptionHandler(OutlineSourceException.class)
    public ResponseEntity<OutlineErrorResponse> handleOutlineSourceException(OutlineSourceException e) {
        // The log has the code and details but not the message. This is the only handler here
        // whose body carries the exception's message and details together with the code.
        log.warn("Outline source refused: {} - {}", e.getErrorCode().getCode(), e.getDetails());
        return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY)
                .body(new OutlineErrorResponse(e.getErrorCode().getCode(), e.getMessage(), e.getDetails()));
    }

    @ExceptionHandler(OutlineOwnerNotFoundException.class)
    public ResponseEntity<OutlineErrorResponse> handleOwnerNotFound(OutlineOwnerNotFoundException ex) {
        log.warn("Owner not found: {}", ex.getMessage());

        // The exception's own code and message are not used. The body is always OWNER_NOT_FOUND's
        // code and user message with null details.
        return ResponseEntity
                .status(HttpStatus.NOT_FOUND)
                .body(new OutlineErrorResponse(
                        OutlineErrorCode.OWNER_NOT_FOUND.getCode(),
                        OutlineErrorCode.OWNER_NOT_FOUND.getUserMessage(),
                        null));
    }

    @ExceptionHandler(ProposalOutlineLockedException.class)
    public ResponseEntity<ErrorResponse> handleProposalOutlineLockedException(ProposalOutlineLockedException e) {
        log.warn("Outline locked: {}", e.getMessage());
        ErrorResponse errorResponse = new ErrorResponse(null, e.getMessage());
        // Maps to 423 Locked, with the exception message as the body text.
        return ResponseEntity.status(HttpStatus.LOCKED).body(errorResponse);
    }

    @ExceptionHandler(IntegrityConstraintViolationException.class)
    public ResponseEntity<OutlineErrorResponse> handleIntegrityConstraintViolationException(IntegrityConstraintViolationException e) {
        // Any integrity constraint failure, whichever constraint it was, is reported as a
        // concurrent generation conflict. The jOOQ and Spring variants get separate handlers
        // because either layer may raise it. The log label tells them apart.
        log.warn("Concurrent outline generation conflict (jOOQ): {}", e.getMessage());
        return ResponseEntity.status(HttpStatus.CONFLICT)
                .body(OutlineErrorResponse.from(OutlineErrorCode.CONCURRENT_GENERATION_CONFLICT));
    }

    @ExceptionHandler(DataIntegrityViolationException.class)
    public ResponseEntity<OutlineErrorResponse> handleDataIntegrityViolationException(DataIntegrityViolationException e) {
        log.warn("Concurrent outline generation conflict (Spring): {}", e.getMessage());
        return ResponseEntity.status(HttpStatus.CONFLICT)
                .body(OutlineErrorResponse.from(OutlineErrorCode.CONCURRENT_GENERATION_CONFLICT));
    }

    @ExceptionHandler(OutlineServiceBusyException.class)
    public ResponseEntity<OutlineErrorResponse> handleOutlineServiceBusyException(OutlineServiceBusyException e) {
        log.warn("Outline generation service busy: {}", e.getMessage());
        // A 503 like the stream capacity case, but without a Retry-After header.
        return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE)
                .body(OutlineErrorResponse.from(OutlineErrorCode.SERVICE_BUSY));
    }

    // The Analysis LLM is not configured for this deployment: reported as GenAI disabled with a 503.
    @ExceptionHandler(OutlineNotConfiguredException.class)
    public ResponseEntity<OutlineErrorResponse> handleOutlineNotConfiguredException(OutlineNotConfiguredException e) {
        // The client sees the same GENAI_DISABLED code as GenAiDisabledException. Only this log
        // line shows that the cause was missing configuration.
        log.warn("Outline generation refused - Analysis LLM not configured: {}", e.getMessage());
        return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE)
                .body(OutlineErrorResponse.from(OutlineErrorCode.GENAI_DISABLED));
    }

    @ExceptionHandler(GenAiDisabledException.class)
    public ResponseEntity<OutlineErrorResponse> handleGenAiDisabledException(GenAiDisabledException e) {
        log.warn("AI features disabled: {} - {}", e.getErrorCode().getCode(), e.getMessage());
        // Unlike the not-configured case, the error code comes from the exception itself.
        return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE)
                .body(OutlineErrorResponse.from(e.getErrorCode()));
    }
}
