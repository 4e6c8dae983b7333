/*
 * Unchecked exception with a fixed message that omits the rejected value; the 400 body echoes that
 * message.
 */
package com.calvitra.customfields.exception;

// Thrown when a link field value is not a valid http/https URL. Mapped to a 400 by CustomFieldControllerAdvisor.
public class InvalidLinkValueException extends RuntimeException {

    public InvalidLinkValueException() {
        super("Link value must be a valid http or https URL");
    }
}
