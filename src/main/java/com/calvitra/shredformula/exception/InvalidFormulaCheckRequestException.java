/*
 * Checked exception whose message carries the reason a formula check request was rejected.
 */
package com.calvitra.shredformula.exception;

/** A formula check request that could not be accepted. */
public class InvalidFormulaCheckRequestException extends Exception {

    public InvalidFormulaCheckRequestException(final String details) {
        super(details);
    }
}
