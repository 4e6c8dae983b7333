/*
 * Unchecked exception whose message names the entity type and id that could not be found, and
 * which keeps the original failure as its cause.
 */
package com.calvitra.nextgen.exception;

import com.calvitra.documentstore.db.enums.DocumentEntityType;

public class ScoringEntityNotFoundException extends RuntimeException {

    public ScoringEntityNotFoundException(DocumentEntityType entityType, int entityId, Throwable cause) {
        super("Scoring entity not found: entityType=" + entityType + ", entityId=" + entityId, cause);
    }
}
