/*
 * Raised when stored analysis data of a document cannot be used (for example paragraph stats missing) and the document needs a full re-analysis.
 */
package com.calvitra.exception;

public class CorruptedAnalysisDataException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CorruptedAnalysisDataException(String message) {
        super(message);
    }
}
