/*
 * Raised when a discovery snapshot cannot be read or written; carries the HTTP status the
 * controller advice answers with.
 */
package com.calvitra.exception;

import lombok.Getter;

import org.springframework.http.HttpStatus;

@Getter
public class DiscoverySnapshotException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final HttpStatus status;

    public DiscoverySnapshotException(String message, HttpStatus status) {
        super(message);
        this.status = status;
    }
}
