/*
 * Maps two integration exceptions thrown from controllers in the
 * com.calvitra.integration.controller package to error responses, logging each at warn level.
 * @Order(0) gives this advice precedence over advice beans with a higher order value.
 */
package com.calvitra.integration.controller.advisor;

import com.calvitra.findatender.exception.FindATenderUnavailableException;
import com.calvitra.integration.exception.IntegrationSettingsNotFoundException;
import com.calvitra.response.ErrorResponse;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.annotation.Order;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;

/**
 * Exception handler for integration controllers.
 */
@Order(0)
@ControllerAdvice(basePackages = "com.calvitra.integration.controller")
@Slf4j
public class IntegrationSettingsControllerAdvice {

  /**
   * A missing settings record becomes 404 Not Found. The ErrorResponse carries only the exception
   * message, with its first argument left null.
   */
  @ExceptionHandler({IntegrationSettingsNotFoundException.class})
  public ResponseEntity<ErrorResponse> handleIntegrationSettingsNotFoundException(IntegrationSettingsNotFoundException e) {
    log.warn("Integration settings not found: {}", e.getMessage());
    return ResponseEntity.status(HttpStatus.NOT_FOUND)
        .body(new ErrorResponse(null, e.getMessage()));
  }

  /**
   * A rejected Find a Tender change becomes 409 Conflict, a clash with current state rather than a
   * malformed request.
   */
  @ExceptionHandler({FindATenderUnavailableException.class})
  public ResponseEntity<ErrorResponse> handleFindATenderUnavailableException(FindATenderUnavailableException e) {
    log.warn("Rejected Find a Tender settings change: {}", e.getMessage());
    return ResponseEntity.status(HttpStatus.CONFLICT)
        .body(new ErrorResponse(null, e.getMessage()));
  }

}
