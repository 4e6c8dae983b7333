/*
 * Error body for a refused archive reason: the error code and the message.
 */
package com.calvitra.archivestatus.dto;

import com.calvitra.archivestatus.exception.ArchiveStatusErrorCode;
import com.calvitra.response.ErrorResponse;

import lombok.Getter;

@Getter
public class ArchiveStatusErrorResponse extends ErrorResponse {

    /**
     * Every response of this type names archiveStatusId as the field at fault, passed to
     * ErrorResponse through super.
     */
    private static final String FIELD = "archiveStatusId";
    private final String errorCode;

    private ArchiveStatusErrorResponse(ArchiveStatusErrorCode code, String message) {
        super(FIELD, message);
        // Stores the code string, which equals the enum constant's name, for example
        // ARCHIVE_STATUS_NOT_FOUND.
        this.errorCode = code.getCode();
    }

    public static ArchiveStatusErrorResponse from(ArchiveStatusErrorCode code, String message) {
        return new ArchiveStatusErrorResponse(code, message);
    }
}
