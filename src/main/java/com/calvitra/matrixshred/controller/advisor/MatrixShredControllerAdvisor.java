/*
 * Turns exceptions from the matrix shred controllers into JSON error bodies that carry an
 * error-code name, a message and optional details. The status and default message come from the
 * MatrixShredErrorCode constant that each handler picks. Spring runs the handler whose declared
 * exception type is closest to the thrown one, so the Exception handler catches only what no
 * specific handler claims. Order(0) puts this advice ahead of advice with higher order values, and
 * the package filter limits it to the controllers in that package.
 */
package com.calvitra.matrixshred.controller.advisor;

import com.fasterxml.jackson.databind.JsonMappingException;
import com.calvitra.matrixshred.dto.MatrixShredErrorResponse;
import com.calvitra.matrixshred.exception.MatrixShredErrorCode;
import com.calvitra.matrixshred.exception.MatrixShredException;
import com.calvitra.nextgen.exception.EntityIsArchivedException;
import com.calvitra.sse.exception.CursorScopeMismatchException;
import com.calvitra.sse.exception.HistoryExpiredException;
import com.calvitra.sse.exception.InvalidCursorException;
import com.calvitra.sse.exception.SseAccessDeniedException;
import com.calvitra.sse.exception.SubscriptionCapacityExceededException;
import com.calvitra.sse.exception.UnknownRunException;
import com.calvitra.utils.CommonUtils;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.annotation.Order;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.method.annotation.MethodArgumentTypeMismatchException;

import tools.jackson.core.JacksonException;

@Order(0)
@ControllerAdvice("com.calvitra.matrixshred.controller")
@Slf4j
public class MatrixShredControllerAdvisor {

    /**
     * Must equal the path variable name in the controller's route, or bad entity types would map
     * to REQUEST_INVALID.
     */
    private static final String ENTITY_TYPE_PATH_VARIABLE = "entityType";

    /**
     * JSON property name looked for at any depth of a failed deserialization path.
     */
    private static final String ORIENTATION_FIELD = "orientation";

    /**
     * Sent as the Retry-After header, in seconds, on capacity refusals.
     */
    private static final String STREAM_RETRY_AFTER_SECONDS = "5";

    /**
     * The only handler that forwards the exception's own message and details; the others send the
     * code's default message with no details.
     */
    @ExceptionHandler(MatrixShredException.class)
    public ResponseEntity<MatrixShredErrorResponse> handleMatrixShred(MatrixShredException e) {
        log.warn("Matrix Shred request refused: {} ({})", e.getErrorCode(), e.getMessage());
        return respond(e.getErrorCode(), e.getMessage(), e.getDetails());
    }

    @ExceptionHandler(EntityIsArchivedException.class)
    public ResponseEntity<MatrixShredErrorResponse> handleArchived(EntityIsArchivedException e) {
        log.warn("Matrix Shred request refused: {}", e.getMessage());
        return respond(MatrixShredErrorCode.ENTITY_ARCHIVED);
    }

    @ExceptionHandler(SseAccessDeniedException.class)
    public ResponseEntity<MatrixShredErrorResponse> handleStreamAccessDenied(SseAccessDeniedException e) {
        log.warn("Matrix Shred stream refused: {}", e.getMessage());
        return respond(MatrixShredErrorCode.STREAM_ACCESS_DENIED);
    }

    @ExceptionHandler(UnknownRunException.class)
    public ResponseEntity<MatrixShredErrorResponse> handleUnknownRun(UnknownRunException e) {
        log.warn("Matrix Shred stream not found: {}", e.getMessage());
        return respond(MatrixShredErrorCode.STREAM_NOT_FOUND);
    }

    @ExceptionHandler(HistoryExpiredException.class)
    public ResponseEntity<MatrixShredErrorResponse> handleHistoryExpired(HistoryExpiredException e) {
        log.info("Matrix Shred stream history expired: {}", e.getMessage());
        return respond(MatrixShredErrorCode.STREAM_HISTORY_EXPIRED);
    }

    /**
     * Both cursor failures share one response code, so a client cannot tell a malformed cursor
     * from one issued for another scope.
     */
    @ExceptionHandler({InvalidCursorException.class, CursorScopeMismatchException.class})
    public ResponseEntity<MatrixShredErrorResponse> handleInvalidCursor(RuntimeException e) {
        log.warn("Matrix Shred stream cursor refused: {}", e.getMessage());
        return respond(MatrixShredErrorCode.STREAM_CURSOR_INVALID);
    }

    /**
     * Built inline rather than through respond because it also sets Retry-After to 5 seconds.
     */
    @ExceptionHandler(SubscriptionCapacityExceededException.class)
    public ResponseEntity<MatrixShredErrorResponse> handleStreamCapacity(SubscriptionCapacityExceededException e) {
        log.warn("Matrix Shred stream capacity reached: {}", e.getMessage());
        var code = MatrixShredErrorCode.STREAM_CAPACITY;
        return ResponseEntity.status(code.getHttpStatus())
                .header(HttpHeaders.RETRY_AFTER, STREAM_RETRY_AFTER_SECONDS)
                .contentType(MediaType.APPLICATION_JSON)
                .body(new MatrixShredErrorResponse(code.name(), code.getDefaultMessage(), null));
    }

    /**
     * For example, /api/matrix-shreds/x/7/1 with an unknown type "x" yields ENTITY_NOT_FOUND,
     * while a valid type with id "abc" fails on entityId and yields REQUEST_INVALID.
     */
    @ExceptionHandler(MethodArgumentTypeMismatchException.class)
    public ResponseEntity<MatrixShredErrorResponse> handleTypeMismatch(MethodArgumentTypeMismatchException e) {
        log.warn("Matrix Shred request refused: {} = {}", e.getName(), e.getValue());
        var code = ENTITY_TYPE_PATH_VARIABLE.equals(e.getName())
                ? MatrixShredErrorCode.ENTITY_NOT_FOUND
                : MatrixShredErrorCode.REQUEST_INVALID;
        return respond(code);
    }

    /**
     * Covers a missing required body, malformed JSON and values that cannot be deserialized; only
     * failures located at an orientation field get their own code.
     */
    @ExceptionHandler(HttpMessageNotReadableException.class)
    public ResponseEntity<MatrixShredErrorResponse> handleUnreadableBody(HttpMessageNotReadableException e) {
        log.warn("Matrix Shred request body unreadable: {}", e.getMessage());
        var code = isBadOrientation(e)
                ? MatrixShredErrorCode.ORIENTATION_INVALID
                : MatrixShredErrorCode.REQUEST_INVALID;
        return respond(code);
    }

    /**
     * The full stack trace is logged at error level, but the client receives only the default
     * message.
     */
    @ExceptionHandler(Exception.class)
    public ResponseEntity<MatrixShredErrorResponse> handleUnexpected(Exception e) {
        var code = MatrixShredErrorCode.UNEXPECTED_ERROR;
        log.error("{}: {}", code.getDefaultMessage(), CommonUtils.getStackTrace(e));
        return respond(code);
    }

    /**
     * Walks the whole cause chain and checks the reference path of both Jackson exception
     * families, reading getPropertyName on tools.jackson exceptions and getFieldName on
     * com.fasterxml ones. A value for "orientation" that fails to deserialize, even inside a
     * nested object, puts that name in the path and returns true.
     */
    private static boolean isBadOrientation(HttpMessageNotReadableException e) {
        Throwable cause = e.getCause();
        while (cause != null) {
            if (cause instanceof JacksonException jacksonException
                    && jacksonException.getPath().stream()
                    .anyMatch(ref -> ORIENTATION_FIELD.equals(ref.getPropertyName()))) {
                return true;
            }
            if (cause instanceof JsonMappingException jsonMappingException
                    && jsonMappingException.getPath().stream()
                    .anyMatch(ref -> ORIENTATION_FIELD.equals(ref.getFieldName()))) {
                return true;
            }
            cause = cause.getCause();
        }
        return false;
    }

    /**
     * Uses the code's default message and no details.
     */
    private static ResponseEntity<MatrixShredErrorResponse> respond(MatrixShredErrorCode code) {
        return respond(code, code.getDefaultMessage(), null);
    }

    /**
     * The status and the code name in the body both come from the same enum constant, so they
     * cannot disagree.
     */
    private static ResponseEntity<MatrixShredErrorResponse> respond(MatrixShredErrorCode code,
                                                                    String message,
                                                                    String details) {
        return ResponseEntity.status(code.getHttpStatus())
                .contentType(MediaType.APPLICATION_JSON)
                .body(new MatrixShredErrorResponse(code.name(), message, details));
    }
}
