package com.calvitra.visi.exception;

/** A similarity search against the RAG service failed; the cause is the underlying failure. */
public class RagRetrievalException extends RuntimeException {

    public RagRetrievalException(String message, Throwable cause) {
        super(message, cause);
    }
}
