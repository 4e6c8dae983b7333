/*
 * SKELETON
 */
package com.calvitra.nextgen.kanban.exception;

public class GateValidationException extends RuntimeException {
    public GateValidationException(String message) {
        super(message);
    }
}
