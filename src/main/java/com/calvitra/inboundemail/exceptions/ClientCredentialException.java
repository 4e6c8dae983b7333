/*
 * The Graph client secret or its app registration was refused; the message, when set, is meant for the user.
 */
package com.calvitra.inboundemail.exceptions;

public class ClientCredentialException extends Exception {

    private static final long serialVersionUID = 1L;

    public ClientCredentialException(String message) {
        super(message);
    }

    public ClientCredentialException(String message, Throwable cause) {
        super(message, cause);
    }
}
