/*
 * Signals that a document's retrieval text is larger than the allowed size.
 */
package com.calvitra.retrieval;

/**
 * The retrieval text of a document exceeds the allowed size.
 */
public class OversizedDocumentConversionException extends RetrievalConversionException {

    public OversizedDocumentConversionException(String message) {
        super(message);
    }
}
