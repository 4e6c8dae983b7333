/*
 * A queued SharePoint document to download and process: its queue row, the site it lives on and
 * the user's connector tokens.
 */
package com.calvitra.queue.domain;

import com.calvitra.docrepostarter.responses.AccessTokenResponse;
import com.calvitra.docrepostarter.responses.Site;
import com.calvitra.documentstore.db.tables.pojos.DocumentQueue;
import com.calvitra.nextgen.domain.enums.EntityTypeEnum;
import com.calvitra.queue.domain.enums.FileUploadProcessTypeEnum;
import com.calvitra.workers.AsyncJobStore;

import lombok.Getter;

@Getter
public class FileUploadEventSharepoint extends FileUploadEvent {

    private final DocumentQueue documentQueue;
    private final Site site;
    private final AccessTokenResponse accessTokenResponse;

    /**
     * documentQueue must not be null, because its getters are called while building the super
     * call. The other fields take no part in what the superclass receives.
     */
    public FileUploadEventSharepoint(String username, Integer workspaceId, AsyncJobStore asyncJobStore,
                                     DocumentQueue documentQueue, Site site,
                                     AccessTokenResponse accessTokenResponse) {
        // The process type is always QUEUE and the file name is the queue row's name. isNextgen is
        // true exactly when the row has no folder id: folderId 12 gives false, and a null folderId
        // gives true. The entity type is mapped through its literal, so a literal with no
        // EntityTypeEnum constant makes valueOf throw IllegalArgumentException. A null entity type
        // stays null in both the mapped and the raw form.
        super(username, workspaceId, documentQueue.getFolderId(), FileUploadProcessTypeEnum.QUEUE,
                documentQueue.getName(), asyncJobStore, documentQueue.getFolderId() == null,
                documentQueue.getEntityId(),
                documentQueue.getEntityType() == null ? null
                        : EntityTypeEnum.valueOf(documentQueue.getEntityType().getLiteral()),
                documentQueue.getEntityType(), documentQueue.getEntityId());
        this.documentQueue = documentQueue;
        this.site = site;
        this.accessTokenResponse = accessTokenResponse;
    }
}
