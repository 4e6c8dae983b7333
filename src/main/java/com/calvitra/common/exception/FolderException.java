/*
 * Raised when a folder cannot be created or renamed (invalid or duplicate name).
 */
package com.calvitra.common.exception;

public class FolderException extends Exception {

    private static final long serialVersionUID = 1L;

    public FolderException(String message) {
        super(message);
    }
}
