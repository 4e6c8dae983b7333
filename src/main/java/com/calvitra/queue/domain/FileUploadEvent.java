/*
 * A document ready to be processed by the queue: who uploaded it and where it goes (workspace,
 * legacy folder or next-gen entity), its file name, the job store for the analysis job, and the
 * assembled file once it exists. extractDocumentFileName gives the plain file name, without any
 * path the name arrived with.
 */
package com.calvitra.queue.domain;

import com.calvitra.documentstore.db.enums.DocumentEntityType;
import com.calvitra.nextgen.domain.enums.EntityTypeEnum;
import com.calvitra.queue.domain.enums.FileUploadProcessTypeEnum;
import com.calvitra.workers.AsyncJobStore;

import java.io.File;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public abstract class FileUploadEvent {

    private final String username;
    private final Integer workspaceId;
    private final Integer folderId;
    private final FileUploadProcessTypeEnum fileUploadProcessType;
    private final String documentFileName;
    private final AsyncJobStore asyncJobStore;
    private final Boolean isNextgen;
    private final Integer entityId;
    private final EntityTypeEnum entityType;
    private final DocumentEntityType documentEntityType;
    private final Integer documentEntityId;
    private File file;

    protected FileUploadEvent(String username, Integer workspaceId, Integer folderId,
                              FileUploadProcessTypeEnum fileUploadProcessType, String documentFileName,
                              AsyncJobStore asyncJobStore, Boolean isNextgen, Integer entityId,
                              EntityTypeEnum entityType, DocumentEntityType documentEntityType,
                              Integer documentEntityId) {
        this.username = username;
        this.workspaceId = workspaceId;
        this.folderId = folderId;
        this.fileUploadProcessType = fileUploadProcessType;
        this.documentFileName = documentFileName;
        this.asyncJobStore = asyncJobStore;
        this.isNextgen = isNextgen;
        this.entityId = entityId;
        this.entityType = entityType;
        this.documentEntityType = documentEntityType;
        this.documentEntityId = documentEntityId;
    }

    public Boolean getIsNextgen() {
        return Boolean.TRUE.equals(isNextgen);
    }

    /** The file name after the last path separator, e.g. "a/b/report.docx" gives "report.docx". */
    public String extractDocumentFileName() {
        if (documentFileName == null) {
            return null;
        }
        int slash = Math.max(documentFileName.lastIndexOf('/'), documentFileName.lastIndexOf('\\'));
        return slash < 0 ? documentFileName : documentFileName.substring(slash + 1);
    }
}
