/*
 * Unchecked exception for a misc analysis name already used in the workspace.
 */
package com.calvitra.nextgen.miscanalysis.exception;

public class MiscAnalysisDuplicateNameException extends RuntimeException {

    public MiscAnalysisDuplicateNameException(String name) {
        super("The name \"" + name + "\" is already in use. Please enter a unique name.");
    }
}
