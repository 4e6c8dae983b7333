/*
 * An opportunity CSV that parsed but yielded fewer usable rows than required.
 */
package com.calvitra.exception;

public class EmptyOpportunityCsvException extends UnusableOpportunityCsvException {

    private static final long serialVersionUID = 1L;

    public EmptyOpportunityCsvException(String message) {
        super(message);
    }
}
