/*
 * Records a user's requested files as document queue rows and reports on their progress.
 * createDocumentsQueue holds a per-username lock and refuses to start while any of the user's
 * documents is still in progress. It then sends each file through a lookup by next-gen entity or
 * by folder: a same-name match is either created again under an incremented name or updated in
 * place as REPLACING, and every new row gets an initial status row. The caller's callback runs
 * while the lock is held, and the determine methods split the saved rows into client uploads and
 * SharePoint downloads. Other methods fail or cancel stuck UPLOADING rows, notify the user and
 * clean up.
 */
package com.calvitra.queue.service;

import com.calvitra.documentstore.db.enums.DocumentEntityType;
import com.calvitra.documentstore.db.tables.pojos.DocumentQueue;
import com.calvitra.documentstore.db.tables.pojos.DocumentQueueStatus;
import com.calvitra.exception.DocumentQueueLockException;
import com.calvitra.queue.domain.DocumentQueueProcessingInfo;
import com.calvitra.queue.domain.DocumentQueueResponseDto;
import com.calvitra.queue.domain.DocumentsDTO;
import com.calvitra.queue.domain.FileUploadDTO;
import com.calvitra.queue.domain.InProgressFileDTO;
import com.calvitra.queue.domain.InProgressUploadStatusDTO;
import com.calvitra.queue.domain.IndexFile;
import com.calvitra.queue.domain.enums.DocumentQueueOverallProcessingStatusEnum;
import com.calvitra.queue.domain.enums.DocumentQueueProcessingStatusEnum;
import com.calvitra.queue.domain.enums.FileSourceEnum;
import com.calvitra.queue.domain.enums.FileUploadStatusEnum;
import com.calvitra.queue.domain.mapping.DocumentQueueCollectionDtoMapper;
import com.calvitra.queue.notification.DocumentQueueNotificationService;
import com.calvitra.queue.repository.DocumentQueueRepository;
import com.calvitra.queue.repository.DocumentQueueStatusRepository;
import com.calvitra.queue.repository.FileUploadRepository;
import com.calvitra.queue.util.QueueUtil;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Service layer for managing document queues.
 * <p>
 * This service handles the business logic for document queues, utilizing repositories
 * for data access. It provides methods to create, read, update, and delete document queues.
 * <p>
 * Methods include the retrieval of document queues based on criteria like document ID, user, etc.
 * The service integrates data mapping and business logic specific to document queues.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class DocumentQueueService {

    /**
     * Message for the case where the database already shows in-progress documents for the user, as
     * opposed to the in-memory lock being held.
     */
    protected static final String COLLECTION_IN_PROGRESS = "A collection is already in progress for the user.";
    protected static final String COLLECTION_IN_PROGRESS_LOCK = "A document collection creation is already in " +
            "progress for this user. Please wait for the current operation to complete before initiating a new one.";
    /**
     * Error description used for both timeout paths, in the FAILED status row and in the failure
     * notification sent to the user.
     */
    protected static final String UPLOAD_TIMED_OUT = "Upload time out";

    private final DocumentQueueRepository documentQueueRepository;
    private final DocumentQueueStatusRepository documentQueueStatusRepository;
    private final DocumentQueueNotificationService notificationService;
    private final FileUploadRepository fileUploadRepository;
    /**
     * One lock per username, shared by every call on this bean, created on first use and never
     * removed from the map.
     */
    private final ConcurrentHashMap<String, Lock> userLocks = new ConcurrentHashMap<>();

    /**
     * Pairs the queue row matched by both id and user with that id's most recent status row, and
     * lets the mapper turn the two lookups into the response.
     */
    public Optional<DocumentQueueResponseDto> fetchDocumentQueueResponseDto(final Long documentQueueId,
                                                                            final String username) {
        return DocumentQueueCollectionDtoMapper.toDocumentQueueResponseDto(
                documentQueueRepository.findByIdAndUser(documentQueueId, username),
                documentQueueStatusRepository.findMostRecentByDocumentQueueId(documentQueueId));
    }

    /**
     * The owner check ignores case. The status comes from the row's own processingStatus column,
     * not the status table, and valueOf throws IllegalArgumentException if the stored text matches
     * no constant.
     */
    public Optional<DocumentQueueResponseDto> fetchDocumentQueueResponseDtoByNextgenDocumentId(
            final Integer nextgenDocumentId, final String username) {
        return documentQueueRepository
                .findByNextgenDocumentId(nextgenDocumentId)
                .filter(queue -> username.equalsIgnoreCase(queue.getUserId()))
                .map(documentQueue -> DocumentQueueResponseDto.builder()
                        .document(documentQueue)
                        .email(documentQueue.getUserId())
                        .status(DocumentQueueOverallProcessingStatusEnum.from(
                                DocumentQueueProcessingStatusEnum.valueOf(documentQueue.getProcessingStatus())))
                        .id(documentQueue.getId())
                        .lastUpdateDate(documentQueue.getLastUsed())
                        .creationDate(documentQueue.getCreationDate())
                        .build());
    }

    public List<DocumentQueueResponseDto> fetchCurrentOpportunityDownloadStatus(final int workspaceId,
                                                                                final Integer entityId,
                                                                                final DocumentEntityType
                                                                                               entityType) {
        return documentQueueRepository.findLatestBatchForOpportunityOfType(workspaceId, entityId, entityType);
    }

    /**
     * Creates queue rows for every file in the request and runs the follow-up task on them before
     * releasing the user's lock, so no second collection can begin in between.
     */
    @Transactional
    public List<DocumentQueueProcessingInfo> createDocumentsQueue(final DocumentsDTO documents,
                                                                  final String username, final Integer workspaceId,
                                                                  final String flowId,
                                                                  final Consumer<List<DocumentQueueProcessingInfo>>
                                                                          afterCollectionCreationTask) {
        // computeIfAbsent hands all concurrent callers for the same username the same lock
        // instance.
        Lock userLock = userLocks.computeIfAbsent(username, k -> new ReentrantLock());

        // tryLock does not wait: a second concurrent request for the same user fails at once with
        // DocumentQueueLockException instead of queuing behind the first.
        if (!userLock.tryLock()) {
            throw new DocumentQueueLockException(COLLECTION_IN_PROGRESS_LOCK);
        }

        try {
            // Catches what the lock cannot: a collection from an earlier, finished request whose
            // documents are still being processed.
            if (!getDocumentsInProgress(username).isEmpty()) {
                throw new IllegalStateException(COLLECTION_IN_PROGRESS);
            }

            List<DocumentQueueProcessingInfo> filesCreated = handleCreateOfFiles(username, workspaceId, documents, flowId);

            // Runs inside the lock and the transaction, so the callback sees the newly created
            // rows. An exception from it reaches the caller and the rows are not returned.
            afterCollectionCreationTask.accept(filesCreated);


            return filesCreated;
        } finally {
            // The finally block releases the lock even when the in-progress check, the creation or
            // the callback throws; inside a transaction it is released once the transaction completes.
            if (TransactionSynchronizationManager.isSynchronizationActive()) {
                TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
                    @Override
                    public void afterCompletion(final int status) {
                        userLock.unlock();
                    }
                });
            } else {
                userLock.unlock();
            }
        }
    }

    private List<DocumentQueueProcessingInfo> handleCreateOfFiles(final String username,
                                                                  final Integer workspaceId,
                                                                  final DocumentsDTO documents,
                                                                  final String flowId) {
        List<DocumentQueueProcessingInfo> result = new ArrayList<>();
        // Decided once for the whole batch, so every file takes the same lookup path.
        boolean nextGenDocument = QueueUtil.isNextGenDocument(documents);

        if (nextGenDocument) {
            documents.getFiles().forEach(fileUpload -> handleNextGenDocument(result, username, workspaceId, fileUpload,
                    documents, nextGenDocument, flowId));
        } else {
            documents.getFiles().forEach(fileUpload -> handleDocumentInFolder(result, username, documents, fileUpload,
                    workspaceId, nextGenDocument, flowId));
        }

        return result;
    }

    /**
     * Looks for an existing row with the same name, user and source in this workspace and entity,
     * built from the request's entity id and type.
     */
    private void handleNextGenDocument(final List<DocumentQueueProcessingInfo> result,
                                       final String username,
                                       final Integer workspaceId,
                                       final FileUploadDTO fileUpload,
                                       final DocumentsDTO documents,
                                       final boolean nextGenDocument,
                                       final String flowId) {
        Optional<DocumentQueue> documentQueueWithSameName = documentQueueRepository
                .findByNameAndUserAndFileSourceEnumAndWorkspaceAsNextGen(fileUpload.getFileName(), username,
                        fileUpload.getFileSourceEnum(), workspaceId, documents.getEntityId(),
                        QueueUtil.asDocumentEntityType(documents.getEntityType()));

        if (documentQueueWithSameName.isPresent()) {
            handleGenEntityExists(documents, documentQueueWithSameName.get(), fileUpload, result, username,
                    workspaceId, nextGenDocument, flowId);
        } else {
            result.add(handleCreationOfNewDocumentIntoCollection(documents, fileUpload, username, workspaceId,
                    nextGenDocument, flowId));
        }
    }

    /**
     * The folder lookup matches on name, user, source and folder only. The workspace is not part
     * of this match.
     */
    private void handleDocumentInFolder(final List<DocumentQueueProcessingInfo> result,
                                        final String username,
                                        final DocumentsDTO documents,
                                        final FileUploadDTO fileUpload,
                                        final Integer workspaceId,
                                        final boolean nextGenDocument,
                                        final String flowId) {
        Optional<DocumentQueue> documentQueueWithSameName = documentQueueRepository
                .findByNameAndUserAndFileSourceEnumAndFolder(fileUpload.getFileName(), username,
                        fileUpload.getFileSourceEnum(), documents.getFolderId());

        if (documentQueueWithSameName.isPresent()) {
            handleGenEntityExists(documents, documentQueueWithSameName.get(), fileUpload, result, username,
                    workspaceId, nextGenDocument, flowId);
        } else {
            result.add(handleCreationOfNewDocumentIntoCollection(documents, fileUpload, username, workspaceId,
                    nextGenDocument, flowId));
        }
    }

    /**
     * Decides between keeping the existing row and adding a renamed copy, or overwriting the
     * existing row's content. Both paths add an entry to result.
     */
    private void handleGenEntityExists(final DocumentsDTO documents,
                                       final DocumentQueue documentWithSameName,
                                       final FileUploadDTO fileUpload,
                                       final List<DocumentQueueProcessingInfo> result,
                                       final String username,
                                       final Integer workspaceId,
                                       final boolean nextGenDocument,
                                       final String flowId) {
        // Points the upload DTO at the existing row first, so even the replace path leaves it with
        // a queue id. The copy path overwrites this with the new row's id.
        fileUpload.setDocumentQueueId(documentWithSameName.getId());

        Optional<DocumentQueueStatus> status = documentQueueStatusRepository
                .findMostRecentByDocumentQueueId(documentWithSameName.getId());

        // Same content (stored hash, trimmed, equals the incoming hash) and a last attempt that
        // did not fail, or no status at all, means a second copy is added. For example, the same
        // file re-sent after its row COMPLETED gets a new name. A different hash, or a FAILED last
        // status, reuses the row instead.
        if (documentWithSameName.getHash().trim().equals(fileUpload.getHash()) &&
                (!status.isPresent() ||
                        DocumentQueueProcessingStatusEnum.FAILED !=
                                DocumentQueueProcessingStatusEnum.valueOf(status.get().getStatus()))) {

            // Collects the existing names that match a like-filter built from the file name, in
            // the same entity or folder, so nextIncrementedName can pick one not already taken.
            String siblingFilter = QueueUtil.appendLikeFilter(fileUpload.getFileName());
            List<String> siblingNames = nextGenDocument
                    ? documentQueueRepository.findNamesLikeInEntity(siblingFilter, workspaceId, documents.getEntityId())
                    : documentQueueRepository.findNamesLikeInFolder(siblingFilter, documents.getFolderId());
            fileUpload.setFileName(QueueUtil.nextIncrementedName(fileUpload.getFileName(), siblingNames));
            result.add(handleCreationOfNewDocumentIntoCollection(documents, fileUpload, username, workspaceId,
                    nextGenDocument, flowId));
        } else {
            // Replace path: the new hash is saved on the existing row and a REPLACING status row
            // is appended, and the existing row is added to result.
            documentWithSameName.setHash(fileUpload.getHash());
            documentQueueRepository.updateDocument(documentWithSameName);
            documentQueueStatusRepository.createStatusForDocument(documentWithSameName,
                    DocumentQueueProcessingStatusEnum.REPLACING);
            result.add(DocumentQueueProcessingInfo.builder()
                    .document(documentWithSameName)
                    .status(DocumentQueueProcessingStatusEnum.REPLACING)
                    .fileName(documentWithSameName.getName())
                    .fileSourceEnum(fileUpload.getFileSourceEnum())
                    .nextGenDocument(nextGenDocument)
                    .build());
        }
    }

    protected DocumentQueueProcessingInfo handleCreationOfNewDocumentIntoCollection(final DocumentsDTO documents,
                                                                                    final FileUploadDTO fileUpload,
                                                                                    final String username,
                                                                                    final Integer workspaceId,
                                                                                    final boolean nextGenDocument,
                                                                                    final String flowId) {
        // Chunking-client sources start as UPLOADING and all others as DOWNLOADING. These are the
        // statuses the two determine methods filter on.
        DocumentQueueProcessingStatusEnum initialStatus = fileUpload.getFileSourceEnum().isChunkingClient()
                ? DocumentQueueProcessingStatusEnum.UPLOADING
                : DocumentQueueProcessingStatusEnum.DOWNLOADING;
        // A missing folder is stored as -1. The next-gen branch ignores this value.
        int folderId = documents.getFolderId() == null ? -1 : documents.getFolderId();

        final DocumentQueue documentQueuePersisted = nextGenDocument
                ? documentQueueRepository.createSaveNewNextGenDocument(fileUpload, username, workspaceId,
                documents.getEntityId(), documents.getEntityType(), initialStatus, flowId)
                : documentQueueRepository.createSaveNewDocument(fileUpload, username, folderId, workspaceId,
                initialStatus, flowId);

        // Writes the new id back into the request's DTO, which is how
        // determineFilesToBeUploadedFromLocal later ties each file to its status row.
        fileUpload.setDocumentQueueId(documentQueuePersisted.getId());
        documentQueueStatusRepository.createStatusForDocument(documentQueuePersisted, initialStatus);
        // The name and source are read back from the persisted row. valueOf throws if the stored
        // source matches no FileSourceEnum constant.
        return DocumentQueueProcessingInfo.builder()
                .document(documentQueuePersisted)
                .status(initialStatus)
                .fileName(documentQueuePersisted.getName())
                .fileSourceEnum(FileSourceEnum.valueOf(documentQueuePersisted.getFileSource()))
                .nextGenDocument(nextGenDocument)
                .build();
    }

    /**
     * Every document of the user whose overall status is IN_PROGRESS, across all workspaces and
     * folders.
     */
    public List<DocumentQueue> getDocumentsInProgress(final String username) {
        return documentQueueRepository.findDocumentByUserAndOverallStatus(username,
                DocumentQueueOverallProcessingStatusEnum.IN_PROGRESS);
    }

    /**
     * Picks the request files still waiting for a client upload: the file must have a queue id, a
     * latest status of UPLOADING or REPLACING, and a chunking-client source.
     */
    public List<FileUploadDTO> determineFilesToBeUploadedFromLocal(final DocumentsDTO collectionDto,
                                                                   final List<DocumentQueueProcessingInfo> collection) {
        List<DocumentQueueStatus> documentQueueStatuses =
                documentQueueStatusRepository.getLatestStatusOfAllDocumentsFromCollection(collection);

        return collectionDto.getFiles().stream()
                .filter(entry -> {
                    // Files that never got a queue id have no status to check and are dropped.
                    if (entry.getDocumentQueueId() == null) {
                        return false;
                    }

                    // Linear search for this file's status among the statuses fetched for the
                    // collection. orElseThrow raises NoSuchElementException if no status comes
                    // back for this id.
                    DocumentQueueStatus documentQueueStatus =
                            documentQueueStatuses.stream()
                                    .filter(documentStatus ->
                                            Objects.equals(documentStatus.getDocumentQueueId(), entry.getDocumentQueueId()))
                                    .findFirst().orElseThrow();
                    DocumentQueueProcessingStatusEnum status =
                            DocumentQueueProcessingStatusEnum.valueOf(documentQueueStatus.getStatus());

                    boolean isClientUpload = entry.getFileSourceEnum().isChunkingClient();
                    boolean isUploadingOrReplacing = status.equals(DocumentQueueProcessingStatusEnum.UPLOADING) ||
                            status.equals(DocumentQueueProcessingStatusEnum.REPLACING);

                    return isUploadingOrReplacing && isClientUpload;
                })
                .toList();
    }

    /**
     * Picks the SharePoint rows to fetch: latest status DOWNLOADING or REPLACING and source
     * SHAREPOINT. Only entries in collection are considered, including rows replaced in place.
     */
    public List<DocumentQueue> determineFilesToBeDownloadedFromSharepoint(
            List<DocumentQueueProcessingInfo> collection) {
        List<DocumentQueueStatus> documentQueueStatuses =
                documentQueueStatusRepository.getLatestStatusOfAllDocumentsFromCollection(collection);
        return collection.stream()
                .filter(entry -> {
                    DocumentQueue documentQueue = entry.getDocument();
                    // Same matching as the upload case. A row with no returned status makes the
                    // whole call throw NoSuchElementException.
                    DocumentQueueStatus documentQueueStatus =
                            documentQueueStatuses.stream()
                                    .filter(documentStatus -> Objects.equals(
                                            documentStatus.getDocumentQueueId(),
                                            documentQueue.getId())
                                    )
                                    .findFirst().orElseThrow();
                    DocumentQueueProcessingStatusEnum status =
                            DocumentQueueProcessingStatusEnum.valueOf(documentQueueStatus.getStatus());

                    boolean isSharepoint = entry.getFileSourceEnum().equals(FileSourceEnum.SHAREPOINT);
                    boolean isDownloadingOrReplacing =
                            status.equals(DocumentQueueProcessingStatusEnum.DOWNLOADING) ||
                                    status.equals(DocumentQueueProcessingStatusEnum.REPLACING);

                    return isDownloadingOrReplacing && isSharepoint;
                })
                .map(DocumentQueueProcessingInfo::getDocument)
                .toList();
    }

    /**
     * True when no entry's recorded status differs from COMPLETED. An empty list therefore counts
     * as completed.
     */
    public boolean isCompleted(List<DocumentQueueProcessingInfo> newDocuments) {
        return newDocuments.stream()
                .filter(d -> !d.getStatus().equals(DocumentQueueProcessingStatusEnum.COMPLETED))
                .findAny()
                .isEmpty();
    }

    /**
     * Removes this user's rows in the flow and workspace that are still UPLOADING, after marking
     * their file uploads FAILED and telling the user.
     */
    @Transactional
    public void cancelUploadingDocumentsByFlowId(final String flowId, final String username, final Integer workspaceId) {
        List<DocumentQueue> uploadingDocs = documentQueueRepository
                .findByFlowIdAndProcessingStatus(flowId, DocumentQueueProcessingStatusEnum.UPLOADING, workspaceId);
        // Rows in the flow that belong to other users are left untouched.
        uploadingDocs.stream()
                .filter(doc -> username.equals(doc.getUserId()))
                .forEach(doc -> {
                    log.info("Cancelling stuck upload DocumentQueue[{}] '{}' for user {}",
                            doc.getId(), doc.getName(), username);

                    fileUploadRepository.findByDocumentQueueId(doc.getId()).ifPresent(fileUpload -> {
                        fileUpload.setStatus(FileUploadStatusEnum.FAILED.name());
                        fileUploadRepository.update(fileUpload);
                    });

                    // The notification is built from the row's id, hash and name before the delete
                    // removes them.
                    notificationService.notifyDocumentFailed(doc.getUserId(),
                            new IndexFile(doc.getId(), doc.getHash(), doc.getName(), UPLOAD_TIMED_OUT));
                    // The stuck document is deleted rather than marked FAILED.
                    documentQueueRepository.deleteById(doc.getId());
                });
    }

    /**
     * Appends a FAILED status row to every entry recorded as UPLOADING, marks the matching file
     * upload FAILED, notifies the owner, and finally deletes the user's failed local uploads.
     */
    @Transactional
    public void failDocumentsWhereStatusIsUploading(List<DocumentQueueProcessingInfo> collection, String username) {
        log.info("Failing documents where status is UPLOADING");
        collection.stream()
                .filter(entry -> DocumentQueueProcessingStatusEnum.UPLOADING.equals(entry.getStatus()))
                .forEach(entry -> {
                    DocumentQueue documentQueue = entry.getDocument();
                    // A new status row is appended, so the earlier status history stays in place.
                    DocumentQueueStatus failedStatus = new DocumentQueueStatus();
                    failedStatus.setDocumentQueueId(documentQueue.getId());
                    failedStatus.setStatusTimestamp(LocalDateTime.now());
                    failedStatus.setStatus(DocumentQueueProcessingStatusEnum.FAILED.name());
                    failedStatus.setErrorDescription(UPLOAD_TIMED_OUT);
                    documentQueueStatusRepository.saveDocumentQueueStatus(failedStatus);

                    notificationService.notifyDocumentFailed(documentQueue.getUserId(),
                            new IndexFile(
                                    documentQueue.getId(),
                                    documentQueue.getHash(),
                                    documentQueue.getName(),
                                    UPLOAD_TIMED_OUT
                            )
                    );

                    // Cleanup of the failed rows for this user happens below after the loop.
                    fileUploadRepository.findByDocumentQueueId(documentQueue.getId()).ifPresent(fileUpload -> {
                        log.info("Propagating DocumentQueue[{}] timeout failure to FileUpload[{}]",
                                documentQueue.getId(), fileUpload.getId());
                        fileUpload.setStatus(FileUploadStatusEnum.FAILED.name());
                        fileUploadRepository.update(fileUpload);
                    });
                });

        // Delete failed local uploads for this user now that their failure has been
        // propagated to both DocumentQueue (FAILED) and FileUpload (FAILED above).
        documentQueueRepository.deleteFailedLocalUploads(username);
    }

    /**
     * Deletes the queue row by id and logs it, whether or not a row existed.
     */
    public void deleteDocumentQueue(final Long id) {
        documentQueueRepository.deleteById(id);
        log.info("Deleted a row from DOCUMENT_QUEUE for id {}", id);
    }

    /**
     * Reports the files of the user's most recent in-progress flow in this workspace, with that
     * flow's id.
     */
    public InProgressUploadStatusDTO getInProgressUploadStatus(final String username, final int workspaceId) {
        List<DocumentQueue> inProgressDocs = documentQueueRepository
                .findInProgressDocumentsByUser(username, workspaceId);

        // With nothing in progress, the result has an empty file list and no flow id.
        if (inProgressDocs.isEmpty()) {
            return InProgressUploadStatusDTO.builder()
                    .files(List.of())
                    .build();
        }

        // When multiple flows exist, use the most recently created one
        String latestFlowId = inProgressDocs.stream()
                .filter(doc -> doc.getFlowId() != null)
                .max(Comparator.comparing(DocumentQueue::getCreationDate))
                .map(DocumentQueue::getFlowId)
                .orElse(null);

        // Keeps only rows of the chosen flow. Example: A in flow f1 created at 10:00, and B and C
        // in flow f2 created at 10:05, give flow f2 with files B and C. If no row has a flow id,
        // latestFlowId is null and the list is empty.
        List<InProgressFileDTO> files = inProgressDocs.stream()
                .filter(doc -> latestFlowId != null && latestFlowId.equals(doc.getFlowId()))
                .map(doc -> InProgressFileDTO.builder()
                        .fileName(doc.getName())
                        .hash(doc.getHash())
                        .status(doc.getProcessingStatus())
                        .build())
                .toList();

        return InProgressUploadStatusDTO.builder()
                .flowId(latestFlowId)
                .files(files)
                .build();
    }

}
