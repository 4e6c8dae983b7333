/*
 * Raised when an opportunity CSV cannot be ingested; existing rows are left untouched. The jobs record the rejection by the exception's class name.
 */
package com.calvitra.exception;

public class UnusableOpportunityCsvException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public UnusableOpportunityCsvException(String message) {
        super(message);
    }
}
