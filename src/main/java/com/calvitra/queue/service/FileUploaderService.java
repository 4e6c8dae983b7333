/*
 * Receives the chunked client uploads of the document queue and guards each upload with a timeout.
 * createFileUploadCollection persists the upload records and schedules a timeout that fails any of
 * the batch's documents still uploading. Each saveChunk cancels the upload's pending timeout,
 * stores the chunk through the inherited processChunk, and re-arms the timeout while the upload is
 * incomplete. Once every chunk is in, triggerAssemblyListeners hands the upload and its chunks to
 * the processing listeners as one local upload event.
 */
package com.calvitra.queue.service;

import com.calvitra.common.service.InstanceInfoProvider;
import com.calvitra.documentstore.db.tables.pojos.DocumentQueue;
import com.calvitra.documentstore.db.tables.pojos.FileUpload;
import com.calvitra.documentstore.db.tables.pojos.FileUploadChunk;
import com.calvitra.properties.FileUploadProperties;
import com.calvitra.queue.domain.DocumentQueueProcessingInfo;
import com.calvitra.queue.domain.FileUploadDTO;
import com.calvitra.queue.domain.FileUploadEventLocal;
import com.calvitra.queue.domain.SaveChunkParameters;
import com.calvitra.queue.domain.enums.DocumentQueueProcessingStatusEnum;
import com.calvitra.queue.domain.enums.FileSourceEnum;
import com.calvitra.queue.domain.enums.FileUploadStatusEnum;
import com.calvitra.queue.event.FileUploadProcessingListeners;
import com.calvitra.queue.exception.FileUploadNotFoundException;
import com.calvitra.queue.repository.DocumentQueueRepository;
import com.calvitra.queue.repository.FileUploadChunkRepository;
import com.calvitra.queue.repository.FileUploadRepository;
import com.calvitra.queue.util.QueueUtil;
import com.calvitra.workers.AsyncJobStore;

import jakarta.annotation.PreDestroy;
import jakarta.servlet.ServletContext;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Subclass of AbstractFileUploader: the four overridden getters below hand the base class this
 * bean's repositories, storage service and instance info, which the inherited processChunk,
 * scheduleUploadTimeout and cancelExistingUploadTimeout rely on, while triggerAssemblyListeners is
 * the hook this class supplies back.
 */
@Service
@Slf4j
@RequiredArgsConstructor
public class FileUploaderService extends AbstractFileUploader {

    /**
     * Pending upload timeouts. The map is owned by this bean but only read and written by the
     * inherited scheduleUploadTimeout and cancelExistingUploadTimeout, which receive it as an
     * argument. It is concurrent because chunk requests for different uploads can run on different
     * threads at once.
     */
    private final ConcurrentHashMap<Long, ScheduledFuture<?>> uploadFileTimeout = new ConcurrentHashMap<>();
    private final FileUploadRepository fileUploadRepository;
    private final FileUploadChunkRepository fileUploadChunkRepository;
    private final FileUploadProperties properties;
    private final UploadFileStorageService uploadFileStorageService;
    private final InstanceInfoProvider instanceInfoProvider;
    private final FileUploadProcessingListeners processingListeners;
    private final DocumentQueueService documentQueueService;
    private final DocumentQueueRepository documentQueueRepository;
    private final ServletContext servletContext;

    /**
     * Five threads that run the timeout callbacks. Each callback calls documentQueueService from
     * one of these threads rather than from the request thread that armed it.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(5);

    @PreDestroy
    void shutdown() {
        // shutdownNow discards every timeout still waiting, so no document whose timeout had not
        // yet fired is failed by this scheduler after shutdown.
        scheduler.shutdownNow();
    }

    @Override
    protected FileUploadChunkRepository getFileUploadChunkRepository() {
        return fileUploadChunkRepository;
    }

    @Override
    protected FileUploadRepository getFileUploadRepository() {
        return fileUploadRepository;
    }

    @Override
    protected UploadFileStorageService getUploadFileStorageService() {
        return uploadFileStorageService;
    }

    @Override
    protected InstanceInfoProvider getInstanceInfoProvider() {
        return instanceInfoProvider;
    }

    /**
     * Creates the upload rows of the files the client will send and arms one timeout for the whole
     * batch. An empty list creates and arms nothing.
     */
    public List<FileUpload> createFileUploadCollection(List<FileUploadDTO> collection, String username,
                                                       List<DocumentQueueProcessingInfo> documents) {
        // The returned List.of() is immutable, and the documents argument is ignored in this case.
        if (collection.isEmpty()) {
            return List.of();
        }
        // The timeout is armed with the persisted uploads, not the incoming DTOs, so saving has to
        // happen first.
        List<FileUpload> persistedUploads = createSaveNewFileUploads(collection, username);
        createTimeoutTask(documents, persistedUploads, username);
        return persistedUploads;
    }

    private void createTimeoutTask(List<DocumentQueueProcessingInfo> documents, List<FileUpload> uploads,
                                   String username) {
        // The timeout length comes from properties.getTimeoutSeconds(). When it fires, the
        // callback receives the whole documents list and the username captured here, not just the
        // uploads that are still open.
        scheduleUploadTimeout(uploads, properties.getTimeoutSeconds(), scheduler, uploadFileTimeout,
                () -> documentQueueService.failDocumentsWhereStatusIsUploading(documents, username));
    }

    /** Stores one chunk; the timeout is re-armed while the upload still misses chunks. */
    public void saveChunk(SaveChunkParameters parameters) throws IOException, FileUploadNotFoundException {
        FileUpload fileUpload = findFileUpload(parameters.getFileUploadId());
        cancelExistingUploadTimeout(fileUpload, uploadFileTimeout);
        processChunk(parameters, fileUpload);
        // Reads the status of the same FileUpload object that processChunk was given, so the
        // decision reflects whatever processChunk left in it.
        rearmTimeoutIfIncomplete(fileUpload, parameters.getUsername());
    }

    private void rearmTimeoutIfIncomplete(FileUpload fileUpload, String username) {
        // valueOf throws IllegalArgumentException for a status name the enum does not know. A
        // COMPLETED upload needs no timeout, and an upload with no queue row has no document to
        // fail. For example, a chunk that completes the file returns here without arming anything.
        if (FileUploadStatusEnum.valueOf(fileUpload.getStatus()) == FileUploadStatusEnum.COMPLETED
                || fileUpload.getDocumentQueueId() == null) {
            return;
        }
        // If the queue row is not found, no new timeout is armed. The processing info is rebuilt
        // from the row's stored name, file source and status, and each of those valueOf calls
        // throws on an unknown name.
        Optional<DocumentQueue> document = documentQueueRepository.findById(fileUpload.getDocumentQueueId());
        document.ifPresent(queue -> createTimeoutTask(List.of(DocumentQueueProcessingInfo.builder()
                .document(queue)
                .fileName(queue.getName())
                .fileSourceEnum(FileSourceEnum.valueOf(queue.getFileSource()))
                .status(DocumentQueueProcessingStatusEnum.valueOf(queue.getProcessingStatus()))
                .build()), List.of(fileUpload), username));
    }

    /**
     * The async job store is read from the servlet context attribute "asyncJobStore" on every call
     * and is null when that attribute is not set. The document entity type is derived only when
     * parameters carry an entity type, otherwise it stays null. The entity id is passed in two
     * positions.
     */
    @Override
    public void triggerAssemblyListeners(FileUpload fileUpload, List<FileUploadChunk> chunks,
                                         SaveChunkParameters parameters) {
        processingListeners.onFileUploadReadToAssemble(new FileUploadEventLocal(
                parameters.getUsername(),
                parameters.getWorkspaceId(),
                parameters.getFolderId(),
                parameters.getFileUploadProcessType(),
                fileUpload.getFileName(),
                (AsyncJobStore) servletContext.getAttribute("asyncJobStore"),
                fileUpload,
                chunks,
                parameters.isNextgen(),
                parameters.getEntityId(),
                parameters.getEntityType(),
                parameters.getEntityType() == null ? null : QueueUtil.asDocumentEntityType(parameters.getEntityType()),
                parameters.getEntityId()));
    }
}
