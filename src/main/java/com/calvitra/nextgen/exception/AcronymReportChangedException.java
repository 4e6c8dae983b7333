/*
 * Checked exception that carries only a caller-supplied message and no other state.
 */
package com.calvitra.nextgen.exception;

public class AcronymReportChangedException extends Exception {

    public AcronymReportChangedException(String message) {
        super(message);
    }
}
