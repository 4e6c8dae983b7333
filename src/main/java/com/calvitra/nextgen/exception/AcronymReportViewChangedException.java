/*
 * Checked exception that carries only a caller-supplied message and no other state.
 */
package com.calvitra.nextgen.exception;

public class AcronymReportViewChangedException extends Exception {

    public AcronymReportViewChangedException(String message) {
        super(message);
    }
}
