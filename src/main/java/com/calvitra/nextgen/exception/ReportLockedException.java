/*
 * Checked exception for a report whose review lock stops the requested change.
 */
package com.calvitra.nextgen.exception;

public class ReportLockedException extends LockedException {
    public ReportLockedException(String message) {
        super(message);
    }
}
