/*
 * Turns an OpportunityVersionNotFoundException thrown under the opportunityversion controller
 * package into a 404 response. The body carries only the error code's enum name and its user
 * message. @Order(1) lets this advice run ahead of advice with a higher order value.
 */
package com.calvitra.nextgen.opportunityversion.controller.advisor;

import com.calvitra.nextgen.opportunityversion.dto.OpportunityVersionErrorResponse;
import com.calvitra.nextgen.opportunityversion.exception.OpportunityVersionNotFoundException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.annotation.Order;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;

@Slf4j
@Order(1)
@ControllerAdvice(basePackages = "com.calvitra.nextgen.opportunityversion.controller")
public class OpportunityVersionControllerAdvisor {

    @ExceptionHandler(OpportunityVersionNotFoundException.class)
    public ResponseEntity<OpportunityVersionErrorResponse> handleNotFound(OpportunityVersionNotFoundException e) {
        // The detail text, which holds the ids, goes only to the info log and never into the
        // response body.
        log.info("Opportunity history not found: {}", e.getMessage());
        return ResponseEntity.status(HttpStatus.NOT_FOUND)
                .body(new OpportunityVersionErrorResponse(e.getErrorCode().name(), e.getErrorCode().getUserMessage()));
    }
}
