/*
 * 409 body for a document save that conflicts with another change: the code, its user message and
 * the details of the conflict (who converted the document, or which version is the latest).
 */
package com.calvitra.nextgen.dto;

import com.calvitra.nextgen.enums.DocumentConflictErrorCode;

import java.time.OffsetDateTime;

import lombok.Getter;

@Getter
public class DocumentConflictErrorResponse {

    private final String errorCode;
    private final String message;
    private final Object details;

    public DocumentConflictErrorResponse(DocumentConflictErrorCode code, Object details) {
        this.errorCode = code.getCode();
        this.message = code.getUserMessage();
        this.details = details;
    }

    /** The document was converted to the in-app editor by this user at this time. */
    public record ConversionDetails(String convertedBy, OffsetDateTime convertedAt) {
    }

    /** The latest saved version, who saved it and when. */
    public record StaleVersionDetails(Integer latestVersionId, String lastModifiedBy, OffsetDateTime lastModifiedAt) {
    }
}
