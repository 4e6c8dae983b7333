/*
 * Raised when a discovery snapshot cannot be read or written.
 */
package com.calvitra.exception;

public class DiscoverySnapshotException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public DiscoverySnapshotException(String message) {
        super(message);
    }
}
