package com.calvitra.visi.exception;

import lombok.Getter;

import org.springframework.http.HttpStatus;

/**
 * A Visi request refused for a reason the user can act on. The message is shown to the user and
 * the status is the HTTP status of the refusal (400 unless given).
 */
@Getter
public class VisiException extends RuntimeException {

    private final HttpStatus status;

    public VisiException(String message) {
        this(message, HttpStatus.BAD_REQUEST);
    }

    public VisiException(String message, HttpStatus status) {
        super(message);
        this.status = status;
    }
}
