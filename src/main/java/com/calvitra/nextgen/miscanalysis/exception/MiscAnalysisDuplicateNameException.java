/*
 * SKELETON
 */
package com.calvitra.nextgen.miscanalysis.exception;

public class MiscAnalysisDuplicateNameException extends RuntimeException {
    public MiscAnalysisDuplicateNameException(String message) {
        super(message);
    }
}
