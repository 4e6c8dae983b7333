/*
 * Unchecked exception for an organisation profile that fails validation.
 */
package com.calvitra.nextgen.exception;

public class OrganisationValidationException extends RuntimeException {
    public OrganisationValidationException(String message) {
        super(message);
    }
}
