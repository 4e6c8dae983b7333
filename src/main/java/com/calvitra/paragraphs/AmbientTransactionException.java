/*
 * Unchecked exception that only passes its message on to IllegalStateException.
 */
package com.calvitra.paragraphs;

public class AmbientTransactionException extends IllegalStateException {

    public AmbientTransactionException(String message) {
        super(message);
    }
}
