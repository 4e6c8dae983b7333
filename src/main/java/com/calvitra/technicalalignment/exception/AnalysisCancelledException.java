/*
 * Unchecked exception of the technical-alignment analysis.
 */
package com.calvitra.technicalalignment.exception;

/**
 * Besides the two pass-through constructors, one constructor builds its message from the analysis
 * id alone.
 */
public class AnalysisCancelledException extends RuntimeException {

    /**
     * Analysis id 42 gives "Analysis 42 was cancelled: AI features are no longer available"; a
     * null id prints as "null".
     */
    public AnalysisCancelledException(Integer analysisId) {
        super("Analysis " + analysisId + " was cancelled: AI features are no longer available");
    }

    public AnalysisCancelledException(String message) {
        super(message);
    }

    public AnalysisCancelledException(String message, Throwable cause) {
        super(message, cause);
    }
}
