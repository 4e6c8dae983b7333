/*
 * The Graph mailbox could not be read; the message, when set, is meant for the user.
 */
package com.calvitra.inboundemail.exceptions;

public class GraphMailboxException extends Exception {

    private static final long serialVersionUID = 1L;

    public GraphMailboxException(String message) {
        super(message);
    }

    public GraphMailboxException(String message, Throwable cause) {
        super(message, cause);
    }
}
