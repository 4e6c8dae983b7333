/*
 * SKELETON
 */
package com.calvitra.nextgen.exception;

public class DocumentConflictException extends RuntimeException {
    public DocumentConflictException(String message) {
        super(message);
    }
}
