/*
 * SKELETON
 */
package com.calvitra.nextgen.kanban.exception;

public class GateConfigConflictException extends RuntimeException {
    public GateConfigConflictException(String message) {
        super(message);
    }
}
