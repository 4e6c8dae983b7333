/*
 * Reading the mailbox through Microsoft Graph failed; the message, when set, is meant for the user.
 */
package com.calvitra.inboundemail.exceptions;

public class GraphEmailReceiverException extends Exception {

    private static final long serialVersionUID = 1L;

    public GraphEmailReceiverException(String message) {
        super(message);
    }

    public GraphEmailReceiverException(String message, Throwable cause) {
        super(message, cause);
    }
}
