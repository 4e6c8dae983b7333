/*
 * Unchecked exception for an opportunity request that fails with an HTTP status, which it carries.
 */
package com.calvitra.nextgen.exception;

import lombok.Getter;

import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

@Getter
public class OpportunityApiException extends ResponseStatusException {

    private final HttpStatus status;

    public OpportunityApiException(String message, HttpStatus status) {
        super(status, message);
        this.status = status;
    }
}
