/*
 * Unchecked exception carrying the missing id in its message; the 404 response built for it drops
 * that message.
 */
package com.calvitra.customfields.exception;

// Thrown when a field definition with the given id does not exist. Mapped to a 404 by CustomFieldControllerAdvisor.
public class CustomFieldNotFoundException extends RuntimeException {

    public CustomFieldNotFoundException(long fieldId) {
        super("Custom field not found: " + fieldId);
    }
}
