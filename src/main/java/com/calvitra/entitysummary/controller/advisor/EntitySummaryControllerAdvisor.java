/*
 * Catches exceptions from the summary controller, logs them and turns each into an error code
 * whose status and message become the response. Spring picks the most specific handler, so the
 * catch-all for Exception only sees failures the other two handlers do not match.
 */
package com.calvitra.entitysummary.controller.advisor;

import com.calvitra.entitysummary.dto.EntitySummaryErrorResponse;
import com.calvitra.entitysummary.exception.EntitySummaryErrorCode;
import com.calvitra.entitysummary.exception.EntitySummaryException;
import com.calvitra.utils.CommonUtils;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.annotation.Order;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.method.annotation.MethodArgumentTypeMismatchException;

/**
 * Maps entity summary failures to the feature's own status and error shape, scoped to the
 * entity summary controller package.
 *
 * <p>{@link EntitySummaryException} is the refusal thrown by the service and keeps its own code. A
 * path argument that cannot be bound answers {@link EntitySummaryErrorCode#ENTITY_NOT_FOUND}; any
 * other failure answers {@link EntitySummaryErrorCode#UNEXPECTED_ERROR}. The details are logged,
 * not sent.
 */
@Slf4j
@Order(0)
@ControllerAdvice("com.calvitra.entitysummary.controller")
public class EntitySummaryControllerAdvisor {

    @ExceptionHandler(EntitySummaryException.class)
    public ResponseEntity<EntitySummaryErrorResponse> handleEntitySummary(EntitySummaryException e) {
        // Only the code is logged here, not the stack trace.
        log.warn("Entity summary request refused: {}", e.getErrorCode());
        return respond(e.getErrorCode());
    }

    /**
     * Raised when a path variable cannot be converted, for example entityId "abc" or an
     * unconvertible type segment. The logged name and raw value never reach the client.
     */
    @ExceptionHandler(MethodArgumentTypeMismatchException.class)
    public ResponseEntity<EntitySummaryErrorResponse> handleTypeMismatch(MethodArgumentTypeMismatchException e) {
        log.warn("Entity summary request refused: {} = {}", e.getName(), e.getValue());
        return respond(EntitySummaryErrorCode.ENTITY_NOT_FOUND);
    }

    /**
     * Catch-all: the full stack trace goes to the error log, while the client gets only the
     * generic UNEXPECTED_ERROR body.
     */
    @ExceptionHandler(Exception.class)
    public ResponseEntity<EntitySummaryErrorResponse> handleUnexpected(Exception e) {
        EntitySummaryErrorCode code = EntitySummaryErrorCode.UNEXPECTED_ERROR;
        log.error("{}: {}", code.getDefaultMessage(), CommonUtils.getStackTrace(e));
        return respond(code);
    }

    /**
     * Builds every error response: the status comes from the code, errorCode is the enum
     * constant's name and message is its default text. For example, ENTITY_NOT_FOUND gives 404
     * with errorCode "ENTITY_NOT_FOUND".
     */
    private static ResponseEntity<EntitySummaryErrorResponse> respond(EntitySummaryErrorCode code) {
        return ResponseEntity
                .status(code.getHttpStatus())
                .body(new EntitySummaryErrorResponse(code.name(), code.getDefaultMessage()));
    }
}
