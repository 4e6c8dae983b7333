/*
 * Unchecked exception for a document save refused because another change got there first; it
 * carries the body to answer with.
 */
package com.calvitra.nextgen.exception;

import com.calvitra.nextgen.dto.DocumentConflictErrorResponse;
import com.calvitra.nextgen.enums.DocumentConflictErrorCode;

import lombok.Getter;

@Getter
public class DocumentConflictException extends RuntimeException {

    private final DocumentConflictErrorResponse errorResponse;

    public DocumentConflictException(DocumentConflictErrorCode code, Object details) {
        super(code.getUserMessage());
        this.errorResponse = new DocumentConflictErrorResponse(code, details);
    }
}
