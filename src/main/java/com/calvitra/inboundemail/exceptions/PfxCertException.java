/*
 * The PFX certificate could not be used; the message, when set, is meant for the user.
 */
package com.calvitra.inboundemail.exceptions;

public class PfxCertException extends Exception {

    private static final long serialVersionUID = 1L;

    public PfxCertException(String message) {
        super(message);
    }

    public PfxCertException(String message, Throwable cause) {
        super(message, cause);
    }
}
