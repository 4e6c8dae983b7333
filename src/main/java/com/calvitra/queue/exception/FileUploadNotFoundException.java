/*
 * Checked exception carrying only a message, so callers must declare it or handle it.
 */
package com.calvitra.queue.exception;

public class FileUploadNotFoundException extends Exception {
    public FileUploadNotFoundException(String message) {
        super(message);
    }
}
