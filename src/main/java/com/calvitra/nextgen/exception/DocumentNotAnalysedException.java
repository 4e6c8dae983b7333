/*
 * Checked exception that keeps the document id, builds its message from it, and lets handlers read
 * the id back through the getter.
 */
package com.calvitra.nextgen.exception;

import lombok.Getter;

public class DocumentNotAnalysedException extends Exception {

    @Getter
    private final Integer documentId;

    public DocumentNotAnalysedException(Integer documentId) {
        super("Nextgen document " + documentId + " has no analysis");
        this.documentId = documentId;
    }
}
