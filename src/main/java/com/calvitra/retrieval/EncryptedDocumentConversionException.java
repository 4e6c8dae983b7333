/*
 * Signals that retrieval conversion stopped because the document is encrypted, keeping the
 * underlying cause.
 */
package com.calvitra.retrieval;

/**
 * Retrieval cannot transcribe an encrypted document.
 */
public class EncryptedDocumentConversionException extends RetrievalConversionException {

    public EncryptedDocumentConversionException(String message, Throwable cause) {
        super(message, cause);
    }
}
