/*
 * Unchecked exception for an unlinked document holder that does not exist in the workspace.
 */
package com.calvitra.nextgen.exception.unlinked;

public class UnlinkedEntityNotFoundException extends RuntimeException {

    public UnlinkedEntityNotFoundException(String message) {
        super(message);
    }
}
