/*
 * An activity target that names no known entity type or a malformed id; answered as 400.
 */
package com.calvitra.activitylog.exception;

import com.calvitra.exception.GenericBadRequestException;

public class InvalidActivityTargetException extends GenericBadRequestException {

    public InvalidActivityTargetException(String message) {
        super(message);
    }
}
