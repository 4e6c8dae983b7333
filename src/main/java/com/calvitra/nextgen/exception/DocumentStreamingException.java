/*
 * Checked exception for a document whose content could not be streamed to the client.
 */
package com.calvitra.nextgen.exception;

public class DocumentStreamingException extends DocumentException {
    public DocumentStreamingException(String message) {
        super(message);
    }
}
