/*
 * Turns exceptions thrown by controllers in the watchwords controller package into ErrorResponse
 * bodies with a matching HTTP status. The advice is limited to that base package, and @Order(1)
 * gives it precedence over lower-priority advice for the same exception types. Every handler
 * leaves the first ErrorResponse argument null and puts the exception message in the second, so
 * clients see the message as it was thrown.
 */
package com.calvitra.watchwords.controller;

import com.calvitra.exception.CSVReportException;
import com.calvitra.exception.GenericBadRequestException;
import com.calvitra.exception.LockingException;
import com.calvitra.response.ErrorResponse;
import com.calvitra.watchwords.exception.WatchwordListCategoriesUnexpectedException;

import java.sql.SQLException;

import org.springframework.core.annotation.Order;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;

@ControllerAdvice("com.calvitra.watchwords.controller")
@Order(1)
public class WatchWordListControllerAdvisor {

    /**
     * Lock conflicts map to 423 Locked rather than 409, so clients can tell a held lock apart from
     * other conflicts.
     */
    @ExceptionHandler(LockingException.class)
    public ResponseEntity<ErrorResponse> handleLockingException(LockingException e) {
        return ResponseEntity.status(HttpStatus.LOCKED).body(new ErrorResponse(null, e.getMessage()));
    }

    @ExceptionHandler(GenericBadRequestException.class)
    public ResponseEntity<ErrorResponse> handleBadRequest(GenericBadRequestException e) {
        return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(new ErrorResponse(null, e.getMessage()));
    }

    @ExceptionHandler(SQLException.class)
    public ResponseEntity<ErrorResponse> handleSqlException(SQLException e) {
        // The SQLException message is sent to the client unchanged; the repository's wrapped
        // exceptions carry only generic text.
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(new ErrorResponse(null, e.getMessage()));
    }

    @ExceptionHandler(WatchwordListCategoriesUnexpectedException.class)
    public ResponseEntity<ErrorResponse> handleWatchwordListCategoriesUnexpectedException(WatchwordListCategoriesUnexpectedException e) {
        // Unexpected category data maps to 400, the same status as GenericBadRequestException.
        return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .body(new ErrorResponse(null, e.getMessage()));
    }

    @ExceptionHandler(CSVReportException.class)
    public ResponseEntity<ErrorResponse> handleCsvReportException(CSVReportException e) {
        // CSV processing failures map to 422, meaning the request was well formed but its content
        // could not be processed.
        return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(new ErrorResponse(null, e.getMessage()));
    }
}
