/*
 * Turns two exceptions that escape the technical-alignment controllers into
 * TechnicalAlignmentResponse error bodies. A missing owner becomes a 404 with ANALYSIS_NOT_FOUND
 * and the exception's own message. An unconfigured generative-AI backend becomes a 503 with
 * GENAI_DISABLED and that code's default message. Only controllers in that package are covered,
 * and exceptions a handler already catches in its own try block never reach this class.
 */
package com.calvitra.technicalalignment.controller;

import com.calvitra.llmconfig.exception.LlmFeatureNotConfiguredException;
import com.calvitra.technicalalignment.dto.TechnicalAlignmentErrorCode;
import com.calvitra.technicalalignment.dto.TechnicalAlignmentResponse;
import com.calvitra.technicalalignment.exception.TaOwnerNotFoundException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;

/** Maps TA-side owner-not-found into a 404. */
@ControllerAdvice(basePackages = "com.calvitra.technicalalignment.controller")
@Slf4j
public class TechnicalAlignmentControllerAdvisor {

    @ExceptionHandler(TaOwnerNotFoundException.class)
    public ResponseEntity<TechnicalAlignmentResponse<Object>> handleOwnerNotFound(
            TaOwnerNotFoundException ex) {
        // The warning records only the message, without the stack trace.
        log.warn("Owner not found: {}", ex.getMessage());
        return ResponseEntity.status(HttpStatus.NOT_FOUND)
                .body(TechnicalAlignmentResponse.error(
                        TechnicalAlignmentErrorCode.ANALYSIS_NOT_FOUND, ex.getMessage()));
    }

    /**
     * The generative-AI backend is not configured/enabled. Refuse the request with a 503 and a
     * machine-readable body.
     */
    @ExceptionHandler(LlmFeatureNotConfiguredException.class)
    public ResponseEntity<TechnicalAlignmentResponse<Object>> handleLlmFeatureNotConfigured(
            LlmFeatureNotConfiguredException ex) {
        log.warn("Technical Alignment analysis refused: {}", ex.getMessage());
        // The client gets the error code's default text rather than the exception message, so the
        // exception's detail appears only in this log line.
        return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE)
                .body(TechnicalAlignmentResponse.error(
                        TechnicalAlignmentErrorCode.GENAI_DISABLED,
                        TechnicalAlignmentErrorCode.GENAI_DISABLED.getDefaultMessage()));
    }
}
