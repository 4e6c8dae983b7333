/*
 * An activity target that names no known entity type or a malformed id; answered as 400.
 */
package com.calvitra.activitylog.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.BAD_REQUEST)
public class InvalidActivityTargetException extends RuntimeException {

    public InvalidActivityTargetException(String message) {
        super(message);
    }
}
