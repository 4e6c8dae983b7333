/*
 * Runs one upload request from start to response. It checks upload permission and the target
 * folder, mints a flow id owned by the user, and has DocumentQueueService create the queue rows.
 * Inside that service's lock and transaction, the callback splits the new rows into client uploads
 * and SharePoint downloads and creates the file upload records. Afterwards it starts status
 * tracking, marks the SharePoint rows AWAITING_SSE and raises a document-added notification. The
 * response holds both name lists and the flow id.
 */
package com.calvitra.queue.service;

import com.calvitra.collection.service.SharepointContentAccessService;
import com.calvitra.common.repository.WorkspaceUsersRepository;
import com.calvitra.discovery.utils.DocumentsValidation;
import com.calvitra.docrepostarter.responses.AccessTokenResponse;
import com.calvitra.documentstore.db.tables.pojos.DocumentQueue;
import com.calvitra.entityassignment.EntityType;
import com.calvitra.notification.documentadded.DocumentAddedNotifier;
import com.calvitra.queue.domain.DocumentCollectionResponseDTO;
import com.calvitra.queue.domain.DocumentQueueProcessingInfo;
import com.calvitra.queue.domain.DocumentsDTO;
import com.calvitra.queue.domain.FileUploadDTO;
import com.calvitra.queue.domain.enums.DocumentQueueProcessingStatusEnum;
import com.calvitra.queue.repository.DocumentQueueRepository;
import com.calvitra.queue.util.QueueUtil;
import com.calvitra.sse.service.SseFlowOwnershipService;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Handles managing the life of an upload or download.
 * <p>
 * This class collaborates with {@link DocumentQueueService} (DB level processing) and
 * {@link FileUploaderService} (file uploads).
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class DocumentQueueServiceManager {

    /**
     * Injected lazily through a field rather than the Lombok constructor, so the dependency is
     * resolved on first use.
     */
    @Lazy
    @Autowired
    private SharepointContentAccessService contentAccessService;

    private final DocumentQueueProcessingService documentProcessingService;
    private final DocumentQueueService documentQueueService;
    private final FileUploaderService fileUploaderService;
    private final DocumentsValidation documentsValidation;
    private final DocumentQueueRepository documentQueueRepository;
    private final WorkspaceUsersRepository workspaceUsersRepository;
    private final DocumentAddedNotifier documentAddedNotifier;
    private final SseFlowOwnershipService flowOwnershipService;

    public DocumentCollectionResponseDTO initializeQueue(final DocumentsDTO documents,
                                                         final String username,
                                                         final Integer workspaceId,
                                                         final AccessTokenResponse accessTokenResponse)
            throws SQLException {
        // Both checks run before a flow id is minted or any row is written, so a rejected request
        // leaves nothing behind.
        contentAccessService.requireUploadsAllowed(workspaceId, documents.getFiles());
        if (documents.getFolderId() != null) {
            documentsValidation.validateFolder(workspaceId, documents.getFolderId());
        }

        // Username plus a random UUID makes each call's flow id unique.
        final String flowId = "doc-upload-" + username + "-" + UUID.randomUUID();
        // The flow is claimed for this user and workspace before any rows are created under its
        // id.
        flowOwnershipService.claimMinted(flowId, username, workspaceId);
        // Filled by the callback below and read after createDocumentsQueue returns.
        List<FileUploadDTO> localFiles = new ArrayList<>();
        List<DocumentQueue> sharepointFiles = new ArrayList<>();

        final List<DocumentQueueProcessingInfo> newDocuments = documentQueueService
                .createDocumentsQueue(documents,
                        username,
                        workspaceId,
                        flowId,
                        savedDocs -> {
                            // Skipped when every saved entry is already COMPLETED, including when
                            // nothing was saved, so both lists stay empty.
                            if (!documentQueueService.isCompleted(savedDocs)) {
                                localFiles.addAll(
                                        documentQueueService.determineFilesToBeUploadedFromLocal(documents, savedDocs));
                                sharepointFiles.addAll(documentQueueService.determineFilesToBeDownloadedFromSharepoint(
                                        savedDocs));

                                fileUploaderService.createFileUploadCollection(localFiles,
                                        username,
                                        savedDocs);
                            }
                        });

        // Tracking starts only after createDocumentsQueue has returned and released the user's
        // lock.
        documentProcessingService.trackDocumentsStatus(QueueUtil.mainKeyOf(documents), username, newDocuments);
        // Only the processingStatus column is set here. No new status row is appended for
        // AWAITING_SSE.
        sharepointFiles.forEach(doc -> {
            doc.setProcessingStatus(DocumentQueueProcessingStatusEnum.AWAITING_SSE.name());
            documentQueueRepository.updateDocument(doc);
        });

        // The count is the files needing a client upload plus those needing a SharePoint download.
        notifyDocumentsAdded(documents, username, workspaceId, localFiles.size() + sharepointFiles.size());

        return new DocumentCollectionResponseDTO(
                documents,
                localFiles.stream().map(FileUploadDTO::getFileName).toList(),
                sharepointFiles.stream().map(DocumentQueue::getName).toList(),
                flowId
        );
    }

    private void notifyDocumentsAdded(final DocumentsDTO documents, final String username,
                                      final Integer workspaceId, final int documentCount) {
        // With nothing added, or no entity to attach to, no notification is sent.
        if (documentCount <= 0 || documents.getEntityType() == null || documents.getEntityId() == null) {
            return;
        }

        // Any failure is logged and swallowed, so a notification problem never fails an upload
        // that has already been created.
        try {
            EntityType entityType = EntityType.fromString(documents.getEntityType().name());
            int addedByUserId = workspaceUsersRepository.getWorkspaceUserId(workspaceId, username);
            documentAddedNotifier.notifyDocumentsAdded(
                    workspaceId,
                    entityType,
                    documents.getEntityId(),
                    addedByUserId,
                    documentCount,
                    null
            );
        } catch (Exception e) {
            log.warn("Failed to raise document-added notification for workspaceId={}, entityId={}",
                    workspaceId, documents.getEntityId(), e);
        }
    }


}
