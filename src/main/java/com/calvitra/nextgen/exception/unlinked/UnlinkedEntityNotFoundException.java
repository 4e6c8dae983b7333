/*
 * SKELETON
 */
package com.calvitra.nextgen.exception.unlinked;

public class UnlinkedEntityNotFoundException extends RuntimeException {
    public UnlinkedEntityNotFoundException(String message) {
        super(message);
    }
}
