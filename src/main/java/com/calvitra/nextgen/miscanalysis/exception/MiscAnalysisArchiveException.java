/*
 * Unchecked exception for archiving an analysis that is already archived, or restoring or editing
 * the archive reason of one that is not.
 */
package com.calvitra.nextgen.miscanalysis.exception;

public class MiscAnalysisArchiveException extends RuntimeException {

    public MiscAnalysisArchiveException(String message) {
        super(message);
    }
}
