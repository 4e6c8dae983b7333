/*
 * Reasons an archive reason is refused, each with a stable code string.
 */
package com.calvitra.archivestatus.exception;

public enum ArchiveStatusErrorCode {
    ARCHIVE_STATUS_REQUIRED,
    ARCHIVE_STATUS_NOT_FOUND;

    public String getCode() {
        return name();
    }
}
