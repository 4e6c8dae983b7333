/*
 * Turns exceptions from the kanban stage controllers into HTTP responses: duplicate names become
 * 409 with a plain-text body, other stage rule failures 400, export failures 500 with a fixed
 * message, import rejections a structured 400, and lock conflicts 423. @Order(1) places this
 * advice ahead of advices with a larger order value, and the package filter limits it to
 * controllers in that package and its subpackages.
 */
package com.calvitra.nextgen.kanbanstages.controller.advisor;

import com.calvitra.exception.LockingException;
import com.calvitra.nextgen.exception.StagesException;
import com.calvitra.nextgen.kanbanstages.exception.StageDuplicateNameException;
import com.calvitra.nextgen.kanbanstages.exception.StagesExportException;
import com.calvitra.nextgen.kanbanstages.exception.StagesImportException;
import com.calvitra.nextgen.kanbanstages.stagesimport.StagesImportErrorResponse;
import com.calvitra.response.ErrorResponse;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.NestedExceptionUtils;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;

@Slf4j
@Order(1)
@ControllerAdvice("com.calvitra.nextgen.kanbanstages.controller")
public class KanbanStagesControllerAdvisor {

    /**
     * Always the response body for export failures, whatever the cause.
     */
    private static final String EXPORT_FAILED_MESSAGE =
            "The Excel export could not be completed. Please try again.";

    /**
     * Maps a duplicate stage name to 409 with the message as the body.
     */
    @ExceptionHandler(StageDuplicateNameException.class)
    public ResponseEntity<String> handleStageDuplicateNameException(StageDuplicateNameException e) {
        log.warn("Kanban stage duplicate name: {}", e.getMessage());
        return ResponseEntity.status(HttpStatus.CONFLICT).body(e.getMessage());
    }

    /**
     * Returns stage business-rule failures as 400 with the exception message.
     */
    @ExceptionHandler(StagesException.class)
    public ResponseEntity<ErrorResponse> handleStagesException(StagesException e) {
        log.warn("Kanban stage error: {}", e.getMessage());
        // The first ErrorResponse argument is left null; only the message is filled.
        return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(new ErrorResponse(null, e.getMessage()));
    }

    /**
     * Returns the shared frontend-readable xlsx-export failure message,
     * leaving additional export details in the server log.
     */
    @ExceptionHandler(StagesExportException.class)
    public ResponseEntity<ErrorResponse> handleStagesExportException(StagesExportException e) {
        log.error("Kanban stages export failed", e);
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(new ErrorResponse(null, EXPORT_FAILED_MESSAGE));
    }

    /**
     * Stages-import rejection -> structured 400 with code, message and details.
     * Logged at WARN without a stack trace (the full exception goes to DEBUG);
     * an underlying read failure is appended as its most specific cause.
     */
    @ExceptionHandler(StagesImportException.class)
    public ResponseEntity<StagesImportErrorResponse> handleStagesImportException(StagesImportException e) {
        // The summary is appended with no separator because it brings its own leading space; with
        // no cause the line ends at the message.
        log.warn("Pipeline stages import rejected: {} {}{}", e.getCode(), e.getMessage(), readFailureSummary(e));
        log.debug("Pipeline stages import rejection", e);
        return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .body(new StagesImportErrorResponse(e.getCode().name(), e.getMessage(), e.getDetails()));
    }

    /**
     * Describes the cause of an import rejection, reduced to its most specific
     * nested exception, or an empty string when there is no cause.
     */
    private static String readFailureSummary(StagesImportException e) {
        var readFailure = e.getCause();
        if (readFailure == null) {
            return "";
        }
        // getMostSpecificCause returns the deepest cause, or readFailure itself when it has none;
        // its toString typically gives class name and message, so a root IOException shows as "
        // (java.io.IOException: <message>)".
        return " (" + NestedExceptionUtils.getMostSpecificCause(readFailure) + ")";
    }

    @ExceptionHandler(LockingException.class)
    public ResponseEntity<ErrorResponse> handleLockingException(LockingException e) {
        // Not logged, unlike the other handlers; HttpStatus.LOCKED is 423.
        return ResponseEntity.status(HttpStatus.LOCKED).body(new ErrorResponse(null, e.getMessage()));
    }

}
