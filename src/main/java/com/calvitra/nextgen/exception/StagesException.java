/*
 * Checked exception for a board stage configuration that breaks a rule.
 */
package com.calvitra.nextgen.exception;

public class StagesException extends Exception {
    public StagesException(String message) {
        super(message);
    }
}
