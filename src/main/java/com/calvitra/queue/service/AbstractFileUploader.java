/*
 * Holds the shared flow for chunked file uploads, while subclasses supply the repositories, the
 * storage service, the instance id and the assembly step. A collection is first checked for
 * unfinished uploads, and then upload rows are created and their ids written back onto the DTOs.
 * Each chunk is recorded as INITIALIZED, stored, then marked COMPLETED. After each chunk, the
 * upload's chunk rows are re-read to decide whether the file is complete and assembly listeners
 * should fire. A failure records a FAILED chunk and fails the whole upload. Timeout futures live
 * in a caller-owned map keyed by upload id, which scheduleUploadTimeout fills and
 * cancelExistingUploadTimeout or the timeout task itself empties.
 */
package com.calvitra.queue.service;

import com.calvitra.common.service.InstanceInfoProvider;
import com.calvitra.documentstore.db.tables.pojos.FileUpload;
import com.calvitra.documentstore.db.tables.pojos.FileUploadChunk;
import com.calvitra.exception.FileUploadsInProgressException;
import com.calvitra.queue.domain.FileUploadDTO;
import com.calvitra.queue.domain.SaveChunkParameters;
import com.calvitra.queue.domain.enums.FileSourceEnum;
import com.calvitra.queue.domain.enums.FileUploadChunkStatusEnum;
import com.calvitra.queue.domain.enums.FileUploadStatusEnum;
import com.calvitra.queue.domain.enums.UploadCollectionStatusEnum;
import com.calvitra.queue.exception.FileUploadNotFoundException;
import com.calvitra.queue.repository.FileUploadChunkRepository;
import com.calvitra.queue.repository.FileUploadRepository;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Service
@Slf4j
public abstract class AbstractFileUploader {

    protected abstract FileUploadChunkRepository getFileUploadChunkRepository();
    protected abstract FileUploadRepository getFileUploadRepository();
    protected abstract UploadFileStorageService getUploadFileStorageService();
    protected abstract InstanceInfoProvider getInstanceInfoProvider();


    /**
     * All uploads in the list share one future. For example, ids 4, 5 and 6 all map to the same
     * task, so cancelling through id 4 stops the timeout for 5 and 6 as well. Errors from
     * onTimeout are logged rather than left in the future. The finally block removes every listed
     * id from the map whether or not the task failed.
     */
    public void scheduleUploadTimeout(List<FileUpload> uploads, long timeoutSeconds, ScheduledExecutorService scheduler, ConcurrentHashMap<Long, ScheduledFuture<?>> timeoutMap, Runnable onTimeout) {

        ScheduledFuture<?> future = scheduler.schedule(() -> {
            try {
                onTimeout.run();
            } catch (Exception e) {
                log.error("Error in upload timeout task", e);
            } finally {
                uploads.forEach(upload -> timeoutMap.remove(upload.getId()));
            }
        }, timeoutSeconds, TimeUnit.SECONDS);
        uploads.forEach(upload -> timeoutMap.put(upload.getId(), future));


    }

    /**
     * Any upload of this user in one of the incomplete statuses blocks a new collection, and the
     * method signals this with FileUploadsInProgressException.
     */
    public void validateNewCollection(String username) {
        if(! getFileUploadRepository().findByUserAndStatus(username,
                UploadCollectionStatusEnum.getIncompleteStatuses()).isEmpty()) {
            throw new FileUploadsInProgressException("There are file uploads in place already");
        }
    }

    /**
     * Only DTOs whose source is client-chunked get an upload row. For those DTOs the id is written
     * back in place, so the caller's DTOs gain ids as a side effect.
     */
    public List<FileUpload> createSaveNewFileUploads(List<FileUploadDTO> collection, String username) {
        // Only client-side chunking files need FILE_UPLOAD records for chunk reassembly.

        List<FileUpload> persistedUploads = getFileUploadRepository().save(
                collection.stream()
                        .filter(fileDto -> fileDto.getFileSourceEnum().isChunkingClient())
                        .map(
                                fileDto -> {
                                    FileUpload fileUpload = new FileUpload();
                                    fileUpload.setFileHost(FileSourceEnum.LOCAL.name());
                                    fileUpload.setFileName(fileDto.getFileName());
                                    fileUpload.setFileSize(fileDto.getFileSize());
                                    fileUpload.setTotalChunk(fileDto.getTotalChunks());
                                    fileUpload.setStatus(FileUploadStatusEnum.WAITING.name());
                                    fileUpload.setUserId(username);
                                    fileUpload.setDocumentQueueId(fileDto.getDocumentQueueId());
                                    fileUpload.setCreationDate(LocalDateTime.now());
                                    fileUpload.setRagId(fileDto.getRagDocumentId() == null ? null : fileDto.getRagDocumentId());
                                    fileUpload.setUploadedByInstance(getInstanceInfoProvider().getInstanceId());
                                    return fileUpload;
                                }
                        )
                        .collect(Collectors.toList())
        );

        // Build a map of fileName -> List of persisted IDs for that file (for multiple files with same name)
        Map<String, List<Long>> fileNameToIdMap = persistedUploads.stream()
                .collect(Collectors.groupingBy(
                        FileUpload::getFileName,
                        Collectors.mapping(FileUpload::getId, Collectors.toList())
                ));

        // Assign IDs to DTOs for client-side chunking files
        collection.stream()
                .filter(fileDto -> fileDto.getFileSourceEnum().isChunkingClient())
                .forEach(fileDto -> {
                    // Ids for a repeated file name are used up in insertion order. For example,
                    // two DTOs named a.pdf persisted as ids 10 and 11 get 10 and 11 in that order.
                    // This works only because save returns rows in input order and the filter here
                    // matches the one above.
                    List<Long> persistedIds = fileNameToIdMap.get(fileDto.getFileName());
                    if (persistedIds != null && !persistedIds.isEmpty()) {
                        fileDto.setId(persistedIds.get(0));
                        persistedIds.remove(0); // Remove used ID for this filename
                    }
                });

        return persistedUploads;
    }

    /**
     * Builds the chunk row for a failed chunk with no data path. It does not save it;
     * handleChunkError does that.
     */
    public FileUploadChunk createFailedChunk(SaveChunkParameters parameters, FileUpload fileUpload) {
        FileUploadChunk fileUploadChunk = new FileUploadChunk();
        fileUploadChunk.setChunkIndex(parameters.getChunkIndex());
        fileUploadChunk.setChunkDataPath(null);
        fileUploadChunk.setStatus(FileUploadChunkStatusEnum.FAILED.name());
        fileUploadChunk.setFileUploadId(fileUpload.getId());
        return fileUploadChunk;

    }

    /**
     * The chunk row is saved as INITIALIZED before the data is stored. If saveChunk throws, that
     * row stays INITIALIZED, the upload row is untouched, and the IOException reaches the caller.
     * The completion check runs only after the COMPLETED update, so this chunk is counted. The
     * upload is written by the check, so that a COMPLETED status set there is persisted.
     */
    public void processChunk(SaveChunkParameters parameters, FileUpload fileUpload) throws IOException {
        FileUploadChunk fileUploadChunk = createSaveNewDocument(parameters, fileUpload);
        getFileUploadChunkRepository().save(fileUploadChunk);

        String path = getUploadFileStorageService().saveChunk(parameters);
        fileUploadChunk.setChunkDataPath(path);
        fileUploadChunk.setStatus(FileUploadChunkStatusEnum.COMPLETED.name());
        getFileUploadChunkRepository().update(fileUploadChunk);

        updateFileUploadStatusAndTriggerListeners(fileUpload, parameters);
    }

    /**
     * Builds the in-progress chunk row with no data path yet.
     */
    private FileUploadChunk createSaveNewDocument(SaveChunkParameters parameters, FileUpload fileUpload) {
        FileUploadChunk fileUploadChunk = new FileUploadChunk();
        fileUploadChunk.setChunkIndex(parameters.getChunkIndex());
        fileUploadChunk.setStatus(FileUploadChunkStatusEnum.INITIALIZED.name());
        fileUploadChunk.setFileUploadId(fileUpload.getId());
        return fileUploadChunk;

    }

    /**
     * Because findById excludes COMPLETED rows, a finished upload also raises
     * FileUploadNotFoundException here.
     */
    public FileUpload findFileUpload(Long fileUploadId) throws FileUploadNotFoundException {
            return getFileUploadRepository().findById(fileUploadId)
                    .orElseThrow(() -> new FileUploadNotFoundException("File not found in the upload in progress"));

    }


    /**
     * cancel(true) may interrupt the task if it is already running. Only this upload's entry is
     * removed, even when the future is shared with other ids.
     */
    public void cancelExistingUploadTimeout(FileUpload fileUpload, ConcurrentHashMap<Long, ScheduledFuture<?>> uploadFileTimeout) {
        ScheduledFuture<?> future = uploadFileTimeout.get(fileUpload.getId());
        if (future != null) {
            future.cancel(true);
            uploadFileTimeout.remove(fileUpload.getId());
        }
    }

    /**
     * synchronized serializes the re-read of chunk rows and the trigger on this bean instance. The
     * upload row, including a COMPLETED status set here, is persisted inside the same lock.
     */
    public synchronized void updateFileUploadStatusAndTriggerListeners(FileUpload fileUpload, SaveChunkParameters parameters) {
        if (!getFileUploadRepository().findById(fileUpload.getId()).isPresent()) {
            // Another chunk already completed the upload (or it is gone): no second assembly.
            fileUpload.setStatus(FileUploadStatusEnum.COMPLETED.name());
            return;
        }
        List<FileUploadChunk> chunks = getFileUploadChunkRepository().findByFileUploadId(fileUpload.getId());
        if (this.allChunksCompleted(chunks, fileUpload.getTotalChunk())) {
            fileUpload.setStatus(FileUploadStatusEnum.COMPLETED.name());
            triggerAssemblyListeners(fileUpload, chunks, parameters);
        }
        getFileUploadRepository().update(fileUpload);
    }

    /**
     * A FAILED row blocks completion even after a retry succeeds. For example, with totalChunk 3
     * and rows COMPLETED, COMPLETED, FAILED, COMPLETED, the index check passes (3 distinct indexes
     * are not fewer than 3) but allMatch returns false. With only two COMPLETED rows, the result is false at the size
     * check.
     */
    public boolean allChunksCompleted(List<FileUploadChunk> chunks, Integer totalChunk) {
        if (chunks.stream().map(FileUploadChunk::getChunkIndex).distinct().count() < totalChunk) {
            return false;
        }
        return chunks.stream()
                .allMatch(chunk -> FileUploadChunkStatusEnum.COMPLETED.name().equals(chunk.getStatus()));
    }

    /**
     * Called with the chunk rows that were just read, once every chunk is COMPLETED and the count
     * has reached the total.
     */
    public abstract void triggerAssemblyListeners(FileUpload fileUpload, List<FileUploadChunk> chunks, SaveChunkParameters parameters);

    /**
     * If the upload cannot be found, including when it is already COMPLETED, the lookup throws
     * before any failed chunk is saved. Otherwise a FAILED chunk row is added and the whole upload
     * is marked FAILED.
     */
    public FileUpload handleChunkError(SaveChunkParameters parameters, Exception ex) throws FileUploadNotFoundException {
        log.error("Error saving chunk: {}", ex.getMessage(), ex);
        FileUpload fileUpload = findFileUpload(parameters.getFileUploadId());

        FileUploadChunk failedChunk = createFailedChunk(parameters,fileUpload);
        getFileUploadChunkRepository().save(failedChunk);

        fileUpload.setStatus(FileUploadStatusEnum.FAILED.name());
        getFileUploadRepository().update(fileUpload);
        return fileUpload;
    }
}
