/*
 * Unchecked exception whose message quotes the clashing name and the entity type's string form.
 * That message becomes the "message" value of the 409 body.
 */
package com.calvitra.customfields.exception;

import com.calvitra.customfields.domain.CustomFieldEntityType;

// Thrown when a field with the same name already exists for the given entity type. Mapped to a 409 by CustomFieldControllerAdvisor.
public class DuplicateCustomFieldNameException extends RuntimeException {

    public DuplicateCustomFieldNameException(String name, CustomFieldEntityType entityType) {
        super("A field named '" + name + "' already exists for " + entityType);
    }
}
