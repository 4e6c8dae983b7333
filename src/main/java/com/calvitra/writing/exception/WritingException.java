/*
 * Unchecked exception for the writing features that carries the HTTP status the controller advice
 * answers with; without one given, the status is 400 Bad Request.
 */
package com.calvitra.writing.exception;

import lombok.Getter;

import org.springframework.http.HttpStatus;

@Getter
public class WritingException extends RuntimeException {

    private final HttpStatus status;

    public WritingException(String message) {
        this(message, HttpStatus.BAD_REQUEST);
    }

    public WritingException(String message, HttpStatus status) {
        super(message);
        this.status = status;
    }
}
