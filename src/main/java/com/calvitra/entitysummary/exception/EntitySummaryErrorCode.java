/*
 * Lists each summary failure with the HTTP status and client text that the advisor sends back.
 */
package com.calvitra.entitysummary.exception;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;

/**
 * The entity summary failures, each with its HTTP status and the message sent to the client.
 */
@Getter
@RequiredArgsConstructor
public enum EntitySummaryErrorCode {

    ENTITY_NOT_FOUND(HttpStatus.NOT_FOUND, "This item was not found or you don't have access to it."),

    /** An unexpected failure. The details go to the log instead. */
    UNEXPECTED_ERROR(HttpStatus.INTERNAL_SERVER_ERROR, "The summary could not be loaded. Try again.");

    private final HttpStatus httpStatus;
    /**
     * Used both as the exception message and as the message field of the error body.
     */
    private final String defaultMessage;
}
