/*
 * Checked exception for an archive status id that names no status of the workspace.
 */
package com.calvitra.archivestatus.exception;

import lombok.Getter;

@Getter
public class ArchiveStatusNotFoundException extends Exception {

    private final ArchiveStatusErrorCode errorCode = ArchiveStatusErrorCode.ARCHIVE_STATUS_NOT_FOUND;

    public ArchiveStatusNotFoundException(int archiveStatusId) {
        super("Archive status " + archiveStatusId + " was not found");
    }
}
