/*
 * Maps the LLM configuration exceptions thrown from the llmconfig controllers to error responses
 * carrying the exception message: an unknown connection is 404, and a request that clashes with
 * the stored state (name taken, connection in use or assigned, edited meanwhile, Visi off, a
 * read-only instance) is 409.
 */
package com.calvitra.llmconfig.controller.advisor;

import com.calvitra.llmconfig.exception.CollectionsSettingsConflictException;
import com.calvitra.llmconfig.exception.LlmConfigReadOnlyException;
import com.calvitra.llmconfig.exception.LlmConnectionChangedException;
import com.calvitra.llmconfig.exception.LlmConnectionInUseException;
import com.calvitra.llmconfig.exception.LlmConnectionNameInUseException;
import com.calvitra.llmconfig.exception.LlmConnectionNotFoundException;
import com.calvitra.llmconfig.exception.LlmConnectionTypeLockedException;
import com.calvitra.response.ErrorResponse;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.annotation.Order;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;

@Order(0)
@ControllerAdvice(basePackages = "com.calvitra.llmconfig.controller")
@Slf4j
public class LlmConfigControllerAdvice {

  @ExceptionHandler(LlmConnectionNotFoundException.class)
  public ResponseEntity<ErrorResponse> handleNotFound(LlmConnectionNotFoundException e) {
    log.info("LLM configuration request refused: {}", e.getMessage());
    return ResponseEntity.status(HttpStatus.NOT_FOUND).body(new ErrorResponse(null, e.getMessage()));
  }

  @ExceptionHandler({LlmConnectionNameInUseException.class, LlmConnectionInUseException.class,
      LlmConnectionTypeLockedException.class, LlmConnectionChangedException.class,
      CollectionsSettingsConflictException.class, LlmConfigReadOnlyException.class})
  public ResponseEntity<ErrorResponse> handleConflict(RuntimeException e) {
    log.info("LLM configuration request refused: {}", e.getMessage());
    return ResponseEntity.status(HttpStatus.CONFLICT).body(new ErrorResponse(null, e.getMessage()));
  }
}
