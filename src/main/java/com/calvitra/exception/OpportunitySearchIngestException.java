/*
 * Raised when an opportunity-search ingest step fails; it wraps checked failures so they can leave lambdas.
 */
package com.calvitra.exception;

public class OpportunitySearchIngestException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public OpportunitySearchIngestException(String message, Throwable cause) {
        super(message, cause);
    }

    public OpportunitySearchIngestException(Throwable cause) {
        super(cause);
    }
}
