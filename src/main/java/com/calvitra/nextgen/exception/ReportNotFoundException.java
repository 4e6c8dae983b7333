/*
 * Checked exception for a report that does not exist for the record and workspace.
 */
package com.calvitra.nextgen.exception;

public class ReportNotFoundException extends ReportException {
    public ReportNotFoundException(String message) {
        super(message);
    }
}
