/*
 * Unchecked exception with a fixed message that names no offending ids; the 400 body echoes that
 * message.
 */
package com.calvitra.customfields.exception;

// Thrown when a field order is not a valid complete set of field IDs. Mapped to a 400 by CustomFieldControllerAdvisor.
public class InvalidCustomFieldOrderException extends RuntimeException {

    public InvalidCustomFieldOrderException() {
        super("The field order must list every custom field exactly once");
    }
}
