/*
 * Unchecked exception for a change attempted on an archived record; archived records are read
 * only until they are restored.
 */
package com.calvitra.nextgen.exception;

import lombok.Getter;

@Getter
public class EntityIsArchivedException extends RuntimeException {

    private final ArchivedEntityType entityType;
    private final int entityId;

    public EntityIsArchivedException(ArchivedEntityType entityType, int entityId) {
        super(entityType.getLabel() + " " + entityId + " is archived and cannot be changed");
        this.entityType = entityType;
        this.entityId = entityId;
    }
}
