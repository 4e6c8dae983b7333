/*
 * Unchecked exception for a misc analysis that does not exist in the workspace.
 */
package com.calvitra.nextgen.miscanalysis.exception;

public class MiscAnalysisNotFoundException extends RuntimeException {

    public MiscAnalysisNotFoundException(String message) {
        super(message);
    }

    public MiscAnalysisNotFoundException(Integer workspaceId, Integer miscAnalysisId) {
        super("Misc Analysis " + miscAnalysisId + " not found in workspace " + workspaceId);
    }
}
