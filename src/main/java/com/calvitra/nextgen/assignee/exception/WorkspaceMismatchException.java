/*
 * SKELETON
 */
package com.calvitra.nextgen.assignee.exception;

public class WorkspaceMismatchException extends RuntimeException {
    public WorkspaceMismatchException(String message) {
        super(message);
    }
}
