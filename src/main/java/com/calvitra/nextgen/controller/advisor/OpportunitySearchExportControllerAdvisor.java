/*
 * Turns an OpportunitySearchExportValidationException thrown by the three opportunity search
 * controllers into a 400 response whose ErrorResponse carries the exception message, after logging
 * it at warn. Order 0 lets Spring consult this advice before advice with higher order values, such
 * as the nextgen advisor at order 1.
 */
package com.calvitra.nextgen.controller.advisor;

import com.calvitra.ebuy.controller.EbuyOpportunitySearchController;
import com.calvitra.nextgen.controller.OpportunitySearchOcdsController;
import com.calvitra.nextgen.controller.OpportunitySearchSamGovController;
import com.calvitra.nextgen.exception.OpportunitySearchExportValidationException;
import com.calvitra.response.ErrorResponse;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.annotation.Order;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;

/**
 * assignableTypes limits this advice to the three listed controllers and their subclasses, so the
 * same exception thrown anywhere else is not handled here.
 */
@Slf4j
@Order(0)
@ControllerAdvice(assignableTypes = {
    OpportunitySearchSamGovController.class,
    OpportunitySearchOcdsController.class,
    EbuyOpportunitySearchController.class})
public class OpportunitySearchExportControllerAdvisor {

  @ExceptionHandler(OpportunitySearchExportValidationException.class)
  public ResponseEntity<ErrorResponse> handleExportValidation(
      OpportunitySearchExportValidationException e) {
    log.warn("Opportunity search export rejected: {}", e.getMessage());
    return ResponseEntity.status(HttpStatus.BAD_REQUEST)
        .body(new ErrorResponse(null, e.getMessage()));
  }
}
