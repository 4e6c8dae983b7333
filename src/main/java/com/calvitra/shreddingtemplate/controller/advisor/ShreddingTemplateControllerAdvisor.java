/*
 * Turns the three shredding-template exceptions thrown from controllers in the
 * shreddingtemplate.controller package into HTTP responses whose body is built from the
 * exception's error code and a text. Each handler first passes the exception to the inherited
 * logDetailedWarning, with an ErrorResponse holding its message, and then picks the status: 404
 * for not found, 400 for validation failures and 423 for a held lock. Order(0) places this advice
 * ahead of advice with a higher order value, so these handlers are consulted before more general
 * ones.
 */
package com.calvitra.shreddingtemplate.controller.advisor;

import com.calvitra.controller.advisor.GenericControllerAdvisor;
import com.calvitra.response.ErrorResponse;
import com.calvitra.shreddingtemplate.dto.ShreddingTemplateErrorResponse;
import com.calvitra.shreddingtemplate.exception.ShreddingTemplateLockedException;
import com.calvitra.shreddingtemplate.exception.ShreddingTemplateNotFoundException;
import com.calvitra.shreddingtemplate.exception.ShreddingTemplateValidationException;

import org.springframework.core.annotation.Order;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;

/**
 * Converts the shredding-template module's exceptions into HTTP error
 * responses.
 */
@Order(0)
@ControllerAdvice("com.calvitra.shreddingtemplate.controller")
public class ShreddingTemplateControllerAdvisor extends GenericControllerAdvisor {

    @ExceptionHandler(ShreddingTemplateNotFoundException.class)
    public ResponseEntity<ShreddingTemplateErrorResponse> handleNotFound(ShreddingTemplateNotFoundException e) {
        logDetailedWarning(e, new ErrorResponse(null, e.getMessage()));

        return ResponseEntity
                .status(HttpStatus.NOT_FOUND)
                .body(ShreddingTemplateErrorResponse.from(e.getErrorCode(), e.getMessage()));
    }

    @ExceptionHandler(ShreddingTemplateValidationException.class)
    public ResponseEntity<ShreddingTemplateErrorResponse> handleValidation(ShreddingTemplateValidationException e) {
        logDetailedWarning(e, new ErrorResponse(null, e.getMessage()));

        return ResponseEntity
                .status(HttpStatus.BAD_REQUEST)
                .body(ShreddingTemplateErrorResponse.from(e.getErrorCode(), e.getMessage()));
    }

    @ExceptionHandler(ShreddingTemplateLockedException.class)
    public ResponseEntity<ShreddingTemplateErrorResponse> handleLocked(ShreddingTemplateLockedException e) {
        logDetailedWarning(e, new ErrorResponse(null, e.getMessage()));

        // The body text is the lock holder's username rather than getMessage, but both are the
        // same string, because the exception passes lockedBy to its superclass.
        return ResponseEntity
                .status(HttpStatus.LOCKED)
                .body(ShreddingTemplateErrorResponse.from(e.getErrorCode(), e.getLockedBy()));
    }
}
