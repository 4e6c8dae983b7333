/*
 * Checked exception for an archive reason that breaks a rule (missing status, note too long),
 * carrying the code of the broken rule.
 */
package com.calvitra.archivestatus.exception;

import lombok.Getter;

@Getter
public class ArchiveStatusValidationException extends Exception {

    private final ArchiveStatusErrorCode errorCode;

    public ArchiveStatusValidationException(ArchiveStatusErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }
}
