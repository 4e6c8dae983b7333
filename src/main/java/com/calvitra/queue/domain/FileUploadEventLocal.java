/*
 * A client upload whose chunks are all received: the FileUpload row and its chunks, to be
 * assembled into the file.
 */
package com.calvitra.queue.domain;

import com.calvitra.documentstore.db.enums.DocumentEntityType;
import com.calvitra.documentstore.db.tables.pojos.FileUpload;
import com.calvitra.documentstore.db.tables.pojos.FileUploadChunk;
import com.calvitra.nextgen.domain.enums.EntityTypeEnum;
import com.calvitra.queue.domain.enums.FileUploadProcessTypeEnum;
import com.calvitra.workers.AsyncJobStore;

import java.util.List;

import lombok.Getter;

@Getter
public class FileUploadEventLocal extends FileUploadEvent {

    private final FileUpload fileUpload;
    private final List<FileUploadChunk> chunks;

    /**
     * Parameter order differs from the superclass: fileUpload and chunks sit between asyncJobStore
     * and isNextgen, so callers must pass them in that position.
     */
    public FileUploadEventLocal(String username, Integer workspaceId, Integer folderId,
                                FileUploadProcessTypeEnum fileUploadProcessType, String documentFileName,
                                AsyncJobStore asyncJobStore, FileUpload fileUpload, List<FileUploadChunk> chunks,
                                Boolean isNextgen, Integer entityId, EntityTypeEnum entityType,
                                DocumentEntityType documentEntityType, Integer documentEntityId) {
        // All shared fields go unchanged to FileUploadEvent, so a null isNextgen is kept here and
        // only turned into false by getIsNextgen.
        super(username, workspaceId, folderId, fileUploadProcessType, documentFileName, asyncJobStore, isNextgen,
                entityId, entityType, documentEntityType, documentEntityId);
        // The upload row for the chunks, which are to be assembled into the event's file.
        this.fileUpload = fileUpload;
        // The list is stored as given, not copied, so later changes to the caller's list show
        // through this event.
        this.chunks = chunks;
    }
}
