/*
 * Raised when a new upload collection is started while the user still has incomplete uploads.
 */
package com.calvitra.exception;

public class FileUploadsInProgressException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FileUploadsInProgressException(String message) {
        super(message);
    }
}
