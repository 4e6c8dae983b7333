/*
 * An opportunity CSV whose header row matched none of the expected columns.
 */
package com.calvitra.exception;

public class UnrecognizedOpportunityCsvHeaderException extends UnusableOpportunityCsvException {

    private static final long serialVersionUID = 1L;

    public UnrecognizedOpportunityCsvHeaderException(String message) {
        super(message);
    }
}
