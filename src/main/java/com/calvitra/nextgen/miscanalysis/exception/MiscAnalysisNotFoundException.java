/*
 * SKELETON
 */
package com.calvitra.nextgen.miscanalysis.exception;

public class MiscAnalysisNotFoundException extends RuntimeException {
    public MiscAnalysisNotFoundException(String message) {
        super(message);
    }
}
