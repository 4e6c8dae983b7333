/*
 * SKELETON
 */
package com.calvitra.nextgen.miscanalysis.exception;

public class MiscAnalysisArchiveException extends RuntimeException {
    public MiscAnalysisArchiveException(String message) {
        super(message);
    }
}
