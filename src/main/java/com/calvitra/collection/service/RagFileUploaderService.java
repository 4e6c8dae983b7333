/*
 * Receives chunked file uploads for documents in RAG collections and guards each upload with a
 * timeout. createFileUploadCollection persists the upload records and schedules a timeout whose
 * action fails any of the collection's documents still uploading. Each saveChunk cancels the
 * upload's pending timeout, stores the chunk through the inherited processChunk, and re-arms the
 * timeout if the upload is not yet COMPLETED. triggerAssemblyListeners overrides the base uploader
 * to hand the upload and its chunks to the RAG processing listeners as one event. Failed chunks go
 * to handleFileChunkError, which updates statuses and asks the user to upload again.
 */
package com.calvitra.collection.service;

import com.calvitra.collection.domain.RagDocument;
import com.calvitra.collection.domain.RagDocumentStatus;
import com.calvitra.collection.domain.RagDocumentStatusEnum;
import com.calvitra.collection.event.RagFileUploadEvent;
import com.calvitra.collection.event.RagProcessingListeners;
import com.calvitra.collection.notification.RagDocumentNotificationService;
import com.calvitra.collection.repository.RagDocumentRepository;
import com.calvitra.collection.repository.RagDocumentStatusRepository;
import com.calvitra.common.service.InstanceInfoProvider;
import com.calvitra.documentstore.db.tables.pojos.FileUpload;
import com.calvitra.documentstore.db.tables.pojos.FileUploadChunk;
import com.calvitra.properties.FileUploadProperties;
import com.calvitra.queue.domain.FileUploadDTO;
import com.calvitra.queue.domain.IndexFile;
import com.calvitra.queue.domain.SaveChunkParameters;
import com.calvitra.queue.domain.enums.FileUploadStatusEnum;
import com.calvitra.queue.repository.FileUploadChunkRepository;
import com.calvitra.queue.repository.FileUploadRepository;
import com.calvitra.queue.service.AbstractFileUploader;
import com.calvitra.queue.service.UploadFileStorageService;
import com.calvitra.workers.AsyncJobStore;

import jakarta.annotation.PreDestroy;
import jakarta.servlet.ServletContext;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Slf4j
@RequiredArgsConstructor
public class RagFileUploaderService extends AbstractFileUploader {

    /**
     * Holds pending timeout tasks and is passed to the inherited schedule and cancel helpers, so a
     * later chunk or a discard can cancel a task that an earlier call scheduled.
     */
    private final ConcurrentHashMap<Long, ScheduledFuture<?>> uploadFileTimeout = new ConcurrentHashMap<>();
    private final FileUploadRepository fileUploadRepository;
    private final FileUploadChunkRepository fileUploadChunkRepository;
    private final FileUploadProperties properties;
    private final UploadFileStorageService uploadFileStorageService;
    private final RagProcessingListeners ragProcessingListeners;
    private final RagDocumentNotificationService ragDocumentNotificationService;
    private final CollectionService collectionService;
    private final RagDocumentRepository ragDocumentRepository;
    private final RagDocumentStatusRepository ragDocumentStatusRepository;
    private final ServletContext servletContext;
    private final InstanceInfoProvider instanceInfoProvider;

    /**
     * Statuses that count as an upload still in progress; discardUnfinishedUploads deletes only
     * documents in one of these.
     */
    private static final Set<RagDocumentStatusEnum> UNFINISHED_UPLOAD_STATUSES =
            EnumSet.of(RagDocumentStatusEnum.AWAITING_SSE, RagDocumentStatusEnum.UPLOADING);
    protected static final String UPLOAD_ERROR_MESSAGE = "The document content was not retrieved. Please upload the document again.";

    /**
     * A pool of five threads that runs every timeout action this service schedules.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(5);

    @PreDestroy
    public void shutdownScheduler() {
        scheduler.shutdownNow();
    }

    @Override
    protected FileUploadChunkRepository getFileUploadChunkRepository() {
        return this.fileUploadChunkRepository;
    }

    @Override
    protected FileUploadRepository getFileUploadRepository() {
        return this.fileUploadRepository;
    }

    @Override
    protected UploadFileStorageService getUploadFileStorageService() {
        return uploadFileStorageService;
    }

    @Override
    protected InstanceInfoProvider getInstanceInfoProvider() {
        return this.instanceInfoProvider;
    }

    /**
     * An empty input returns an empty list before validation, so nothing is validated, persisted
     * or scheduled. One timeout action covers the whole ragDocuments list for all persisted
     * uploads.
     */
    public List<FileUpload> createFileUploadCollection(List<FileUploadDTO> collection,
                                                       String username,
                                                       List<RagDocument> ragDocuments) {
        if (collection.isEmpty()) return List.of();

        validateNewCollection(username);

        List<FileUpload> persistedUploads = createSaveNewFileUploads(collection, username);
        createTimeoutTask(ragDocuments, persistedUploads, username);

        return persistedUploads;
    }

    /**
     * The delay comes from properties.getTimeoutSeconds(); when it expires, collectionService
     * fails those documents in the list that are still uploading.
     */
    public void createTimeoutTask(List<RagDocument> ragDocuments, List<FileUpload> uploads, String username) {
        scheduleUploadTimeout(
                uploads,
                properties.getTimeoutSeconds(),
                scheduler,
                uploadFileTimeout,
                () -> collectionService.failDocumentsWhereStatusIsUploading(ragDocuments, username));
    }

    /**
     * Ids with no stored document are dropped by the flatMap, and documents in any other status
     * are kept. The deletions run inside one transaction.
     */
    @Transactional
    public void discardUnfinishedUploads(List<Integer> ragDocumentIds) {
        ragDocumentIds.stream()
                .map(ragDocumentRepository::getDocumentById)
                .flatMap(Optional::stream)
                .filter(document -> UNFINISHED_UPLOAD_STATUSES.contains(document.getStatus()))
                .forEach(this::discardUpload);
    }

    /**
     * The timeout is cancelled before the delete so it cannot fire later for a document that no
     * longer exists.
     */
    private void discardUpload(RagDocument document) {
        fileUploadRepository.findByRagId(document.getId())
                .ifPresent(upload -> cancelExistingUploadTimeout(upload, uploadFileTimeout));
        ragDocumentRepository.deleteDocument(document.getId());
    }

    public void saveChunk(SaveChunkParameters parameters) {
        // Only the first chunk sends the in-progress notification, with the trimmed hash. It is
        // sent before the upload is looked up, so it goes out even if storing that chunk then
        // fails.
        if (parameters.getChunkIndex() == 0) {
            ragDocumentNotificationService.notifyRagDocumentUploadInProgress(parameters.getUsername(),
                    new IndexFile(
                            null,
                            parameters.getFileHash().trim(),
                            parameters.getFileName(),
                            null));
        }

        try {
            FileUpload fileUpload = findFileUpload(parameters.getFileUploadId());
            // Cancel, process, then re-arm: an upload that has just become COMPLETED ends with no
            // pending timeout. An exception from any of these steps, including the re-arm lookups,
            // goes to handleFileChunkError.
            cancelExistingUploadTimeout(fileUpload, uploadFileTimeout);
            processChunk(parameters, fileUpload);
            createUploadTimeIfFileStillIncomplete(fileUpload, parameters.getUsername());

        } catch (Exception ex) {
            handleFileChunkError(parameters, ex);
        }
    }

    /**
     * If handleChunkError itself fails, the error is logged and swallowed, so the user still
     * receives the failure notification with UPLOAD_ERROR_MESSAGE and the flow id.
     */
    public void handleFileChunkError(SaveChunkParameters parameters, Exception ex) {
        try {
            handleChunkError(parameters, ex);
        } catch (Exception e) {
            log.error("Error getting file upload, could not update DB statuses: {}", e.getMessage(), e);
        }

        ragDocumentNotificationService.notifyDocumentUploadFailed(parameters.getUsername(), new IndexFile(
                null,
                parameters.getFileHash(),
                parameters.getFileName(),
                UPLOAD_ERROR_MESSAGE), parameters.getFlowId());
    }

    // Re-arms the upload timeout while further chunks are still expected
    protected void createUploadTimeIfFileStillIncomplete(FileUpload fileUpload, String username) {
        // Uploads without a rag id get no new timeout. The document's status is set from its
        // latest history row before scheduling. Either lookup throws NoSuchElementException when
        // absent, and an unknown status string makes valueOf throw.
        if (FileUploadStatusEnum.valueOf(fileUpload.getStatus()) != FileUploadStatusEnum.COMPLETED && fileUpload.getRagId() != null) {
            List<RagDocument> documents = new ArrayList<>();
            RagDocument ragDocument = ragDocumentRepository.getDocumentById(fileUpload.getRagId()).orElseThrow();
            RagDocumentStatus ragDocumentStatus = ragDocumentStatusRepository.findMostRecentByRagDocumentId(fileUpload.getRagId()).orElseThrow();
            ragDocument.setStatus(ragDocumentStatus.getStatus());
            documents.add(ragDocument);
            createTimeoutTask(documents, List.of(fileUpload), username);
        }
    }

    @Override
    public void triggerAssemblyListeners(FileUpload fileUpload, List<FileUploadChunk> chunks, SaveChunkParameters parameters) {
        // The AsyncJobStore is read from the servlet context attribute "asyncJobStore" for each
        // event. The file name comes from the stored upload, while the user, collection, document
        // and flow ids come from the chunk parameters.
        ragProcessingListeners.onRagFileUploadReadyToAssemble(new RagFileUploadEvent(
                parameters.getUsername(),
                parameters.getWorkspaceUserId(),
                fileUpload.getFileName(),
                (AsyncJobStore) servletContext.getAttribute("asyncJobStore"),
                fileUpload,
                chunks,
                parameters.getRagDocumentId(),
                parameters.getCollectionName(),
                parameters.getCollectionId(),
                parameters.getFlowId()));
    }
}
