/*
 * Turns the style-guide exceptions thrown by controllers in the styleguide controller package into
 * HTTP error responses whose body is a StyleGuideErrorResponse carrying a StyleGuideErrorCode.
 * Missing style guides, entities and term lists give 404, an unsupported entity type gives 400,
 * and the two lock exceptions give 423. An owner of another workspace (EntityOwnerController) gives
 * 403 with an ErrorResponse. Validation failures give 409 or 400, depending on whether
 * their code is in CONFLICT_CODES. Simple cases are logged inline, while validation and lock cases
 * go through the inherited logDetailedWarning.
 */
package com.calvitra.styleguide.controller.advisor;

import com.calvitra.controller.advisor.GenericControllerAdvisor;
import com.calvitra.nextgen.assignee.exception.WorkspaceMismatchException;
import com.calvitra.response.ErrorResponse;
import com.calvitra.styleguide.dto.StyleGuideErrorResponse;
import com.calvitra.styleguide.exception.StyleGuideEntityNotFoundException;
import com.calvitra.styleguide.exception.StyleGuideErrorCode;
import com.calvitra.styleguide.exception.StyleGuideLockedException;
import com.calvitra.styleguide.exception.StyleGuideNotFoundException;
import com.calvitra.styleguide.exception.StyleGuideValidationException;
import com.calvitra.styleguide.exception.TermListLockedException;
import com.calvitra.styleguide.exception.TermListNotFoundException;
import com.calvitra.styleguide.exception.UnsupportedStyleGuideEntityException;

import java.util.EnumSet;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.annotation.Order;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;

@Slf4j
@Order(0)
@ControllerAdvice("com.calvitra.styleguide.controller")
public class StyleGuideControllerAdvisor extends GenericControllerAdvisor {

    /**
     * These are the validation error codes reported as 409 Conflict instead of 400. Adding a code
     * here changes its status with no other edit, and EnumSet keeps the contains check cheap.
     */
    private static final Set<StyleGuideErrorCode> CONFLICT_CODES = EnumSet.of(
            StyleGuideErrorCode.LOCK_NOT_HELD,
            StyleGuideErrorCode.DEFAULT_CONCURRENT_CHANGE,
            StyleGuideErrorCode.LIST_REPLACEMENT_REQUIRED,
            StyleGuideErrorCode.LIST_LOCK_NOT_HELD,
            StyleGuideErrorCode.LIST_CONCURRENT_CHANGE,
            StyleGuideErrorCode.LIST_USED_BY_GUIDE_BEING_EDITED,
            StyleGuideErrorCode.STYLE_GUIDE_DEFAULT_DELETE
    );

    /**
     * The not-found handlers put the exception message into the body beside a fixed code, so
     * callers see which guide or entity was missing.
     */
    @ExceptionHandler(StyleGuideNotFoundException.class)
    public ResponseEntity<StyleGuideErrorResponse> handleNotFound(StyleGuideNotFoundException e) {
        log.warn("Style guide not found: {}", e.getMessage());
        return ResponseEntity.status(HttpStatus.NOT_FOUND)
                .body(StyleGuideErrorResponse.from(
                        StyleGuideErrorCode.STYLE_GUIDE_NOT_FOUND, e.getMessage()));
    }

    @ExceptionHandler(StyleGuideEntityNotFoundException.class)
    public ResponseEntity<StyleGuideErrorResponse> handleEntityNotFound(StyleGuideEntityNotFoundException e) {
        log.warn("Style guide entity not found: {}", e.getMessage());
        return ResponseEntity.status(HttpStatus.NOT_FOUND)
                .body(StyleGuideErrorResponse.from(
                        StyleGuideErrorCode.ENTITY_NOT_FOUND, e.getMessage()));
    }

    @ExceptionHandler(UnsupportedStyleGuideEntityException.class)
    public ResponseEntity<StyleGuideErrorResponse> handleUnsupportedEntity(UnsupportedStyleGuideEntityException e) {
        log.warn("Style guide entity type not supported: {}", e.getMessage());
        return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .body(StyleGuideErrorResponse.from(
                        StyleGuideErrorCode.ENTITY_TYPE_NOT_SUPPORTED, e.getMessage()));
    }

    /**
     * The log line gets the message, but the response body is built from the error code alone, so
     * no message text reaches the client.
     */
    @ExceptionHandler(StyleGuideValidationException.class)
    public ResponseEntity<StyleGuideErrorResponse> handleValidation(StyleGuideValidationException e) {
        logDetailedWarning(e, new ErrorResponse(null, e.getMessage()));
        // For example, LIST_LOCK_NOT_HELD is in CONFLICT_CODES and yields 409, while any code not
        // listed, including a null one, falls through to 400.
        HttpStatus status = CONFLICT_CODES.contains(e.getErrorCode())
                ? HttpStatus.CONFLICT
                : HttpStatus.BAD_REQUEST;
        return ResponseEntity.status(status)
                .body(StyleGuideErrorResponse.from(e.getErrorCode()));
    }

    @ExceptionHandler(TermListNotFoundException.class)
    public ResponseEntity<StyleGuideErrorResponse> handleTermListNotFound(TermListNotFoundException e) {
        log.warn("Term list not found: {}", e.getMessage());
        // Unlike the other not-found handlers, this body carries only LIST_NOT_FOUND and leaves
        // out the exception message.
        return ResponseEntity.status(HttpStatus.NOT_FOUND)
                .body(StyleGuideErrorResponse.from(StyleGuideErrorCode.LIST_NOT_FOUND));
    }

    @ExceptionHandler(TermListLockedException.class)
    public ResponseEntity<StyleGuideErrorResponse> handleTermListLocked(TermListLockedException e) {
        logDetailedWarning(e, new ErrorResponse(null, e.getMessage()));
        // 423 Locked, with getLockedBy() passed where the not-found handlers pass the message, so
        // the body tells the caller who holds the lock.
        return ResponseEntity.status(HttpStatus.LOCKED)
                .body(StyleGuideErrorResponse.from(
                        StyleGuideErrorCode.LIST_LOCKED, e.getLockedBy()));
    }

    @ExceptionHandler(StyleGuideLockedException.class)
    public ResponseEntity<StyleGuideErrorResponse> handleLocked(StyleGuideLockedException e) {
        logDetailedWarning(e, new ErrorResponse(null, e.getMessage()));
        // This is the same 423 shape as the term-list handler, but with STYLE_GUIDE_LOCKED as the
        // code.
        return ResponseEntity.status(HttpStatus.LOCKED)
                .body(StyleGuideErrorResponse.from(
                        StyleGuideErrorCode.STYLE_GUIDE_LOCKED, e.getLockedBy()));
    }

    @ExceptionHandler(WorkspaceMismatchException.class)
    public ResponseEntity<ErrorResponse> handleWorkspaceMismatch(WorkspaceMismatchException e) {
        log.warn("Owner refused: {}", e.getMessage());
        return ResponseEntity.status(HttpStatus.FORBIDDEN).body(new ErrorResponse(null, e.getMessage()));
    }
}
