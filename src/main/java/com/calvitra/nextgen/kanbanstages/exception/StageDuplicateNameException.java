/*
 * SKELETON
 */
package com.calvitra.nextgen.kanbanstages.exception;

public class StageDuplicateNameException extends RuntimeException {
    public StageDuplicateNameException(String message) {
        super(message);
    }
}
