/*
 * Checked exception pairing an ExcelSourceRejection with the document id, both readable through
 * getters, and building its message from the id and the rejection's code.
 */
package com.calvitra.nextgen.exception;

import com.calvitra.nextgen.service.shredding.validation.ExcelSourceRejection;

import lombok.Getter;

public class ExcelSourceRejectedException extends Exception {

    @Getter
    private final ExcelSourceRejection rejection;

    @Getter
    private final int nextgenDocumentId;

    public ExcelSourceRejectedException(ExcelSourceRejection rejection, int nextgenDocumentId) {
        // The rejection must not be null, because getCode is called on it here.
        super("Document " + nextgenDocumentId + " can't be shredded: " + rejection.getCode());
        this.rejection = rejection;
        this.nextgenDocumentId = nextgenDocumentId;
    }
}
