/*
 * Drives indexing of stored nextgen documents into the RAG service and keeps one rag_document row
 * per content hash whose status records the outcome. indexIfSupported handles a fresh upload: it
 * filters by file type, skips hashes already COMPLETED, inserts a row, then streams the stored
 * content to a temporary file and indexes it under an async job. reindexDocument repeats the
 * stream-and-index path for an existing hash and returns success as a boolean. Failing paths set
 * the row to FAILED or to a conversion failure, and a finally block deletes the temporary file.
 * The query methods read the same rows for conversion failures and in-flight status.
 */
package com.calvitra.visi.service;

import com.calvitra.collection.domain.RagDocument;
import com.calvitra.collection.domain.RagDocumentStatusEnum;
import com.calvitra.collection.repository.RagDocumentRepository;
import com.calvitra.documentstore.db.tables.pojos.DocumentQueue;
import com.calvitra.documentstore.db.tables.pojos.NextgenDocument;
import com.calvitra.nextgen.repository.NextgenDocumentRepository;
import com.calvitra.queue.domain.FileUploadDTO;
import com.calvitra.queue.domain.FileUploadEvent;
import com.calvitra.queue.domain.enums.FileSourceEnum;
import com.calvitra.rag.service.RagApiService;
import com.calvitra.retrieval.RetrievalConversionException;
import com.calvitra.utils.FileSystemUtils;
import com.calvitra.utils.FileTypeUtils;
import com.calvitra.workers.AsyncJob;
import com.calvitra.workers.AsyncJobHelper;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Service responsible for indexing entity-based documents (new document model) into the RAG system.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class EntityDocumentRagIndexingService {
    /**
     * Message given to the async job created for each upload indexing run.
     */
    private static final String RAG_INDEXING_MESSAGE = "RAG indexing entity document";
    /**
     * File.createTempFile puts these files in the default temporary directory, named with this
     * prefix and suffix.
     */
    private static final String TEMP_FILE_PREFIX = "rag-index-";
    private static final String TEMP_FILE_SUFFIX = ".tmp";

    private final RagDocumentRepository ragDocumentRepository;
    private final RagApiService ragApiService;
    private final NextgenDocumentRepository nextgenDocumentRepository;

    /**
     * Attempts to index an entity-based document (new model) into the RAG system.
     *
     * @param event          The file upload event
     * @param documentQueue  The processed document queue entry
     * @param nextgenDocument The nextgen document entity containing the file content
     */
    public void indexIfSupported(
            FileUploadEvent event,
            DocumentQueue documentQueue,
            NextgenDocument nextgenDocument
    ) {
        // Any exception during setup, such as an unknown file source name, is logged here and not
        // propagated to the caller.
        try {
            if (!isSupportedFileType(nextgenDocument.getFileType())) {
                log.warn("Skipping RAG indexing for unsupported file type: id={}, name={}, fileType={}",
                        nextgenDocument.getId(), nextgenDocument.getName(), nextgenDocument.getFileType());
                return;
            }

            String hash = documentQueue.getHash();
            // Only a COMPLETED row counts as indexed; a row in any other status, FAILED included,
            // falls through and insertNewDocument is called again for the hash.
            if (isAlreadyIndexed(hash)) {
                return;
            }

            FileUploadDTO fileUploadDTO = createFileUploadDTO(documentQueue, nextgenDocument.getName());
            // The row is inserted before indexing starts; isActivelyIndexing treats any status
            // other than FAILED or COMPLETED as in-flight.
            RagDocument ragDocument = ragDocumentRepository.insertNewDocument(fileUploadDTO);

            indexDocument(event, documentQueue, nextgenDocument, ragDocument);
        } catch (Exception e) {
            log.error("Error during RAG indexing setup for document: {}", documentQueue.getName(), e);
        }
    }

    /**
     * Re-indexes an existing entity-based document into the RAG system by streaming its stored content
     * to a temporary file.
     *
     * @param ragHash              The hash of the document to re-index
     * @param nextgenDocumentId    The ID of the nextgen document
     * @param documentName         The name of the document
     * @return true if re-indexing was successful, false otherwise
     */
    public boolean reindexDocument(String ragHash, Integer nextgenDocumentId, String documentName) {
        // Declared outside the try so the catch blocks can tell whether a row was obtained and the
        // finally block can remove the file.
        File tempFile = null;
        RagDocument ragDocument = null;

        try {
            // Missing content fails before any row is created; an existing row is still marked
            // FAILED so it stops reporting an earlier success.
            if (!nextgenDocumentRepository.hasContent(nextgenDocumentId)) {
                log.warn("Cannot re-index: content not found for document: {} (hash={}, nextgenId={})",
                        documentName, ragHash, nextgenDocumentId);
                markRagDocumentFailedIfPresent(ragHash);
                return false;
            }

            // Reuses the row for this hash if present, otherwise inserts one with LOCAL as its
            // file source.
            ragDocument = ensureRagDocumentEntry(ragHash, documentName);

            tempFile = createTempFile();
            nextgenDocumentRepository.streamDocumentContentToFile(nextgenDocumentId, tempFile);

            // Indexed as user "system" through the boolean-returning overload, whereas upload
            // indexing passes an async job and reads its status afterwards.
            boolean success = ragApiService.indexFileFromDisk(ragHash, "system", documentName, tempFile);

            ragDocumentRepository.updateDocumentStatus(ragDocument,
                    success ? RagDocumentStatusEnum.COMPLETED : RagDocumentStatusEnum.FAILED);

            if (success) {
                log.info("Re-indexing completed for document: {} (hash={})", documentName, ragHash);
            } else {
                log.warn("Re-indexing failed for document: {} (hash={})", documentName, ragHash);
            }

            return success;

        } catch (RetrievalConversionException e) {
            // The document cannot be converted to searchable text: record it as a conversion failure.
            log.warn("Not searchable, could not convert {}: {}", documentName, e.getMessage());
            // When the exception comes before the row was obtained, the row is looked up by hash
            // and marked plain FAILED instead of conversion-failed.
            if (ragDocument != null) {
                ragDocumentRepository.markConversionFailed(ragDocument);
            } else {
                markRagDocumentFailedIfPresent(ragHash);
            }
            return false;

        } catch (Exception e) {
            log.error("Error during re-indexing for document: {} (hash={}): {}",
                    documentName, ragHash, e.getMessage(), e);
            markRagDocumentFailedIfPresent(ragHash);
            return false;

        } finally {
            // Runs on every path, the early returns included; deleteTempFile ignores a null file.
            deleteTempFile(tempFile);
        }
    }

    /**
     * Marks the corresponding {@link RagDocument}, if one exists, as {@link RagDocumentStatusEnum#FAILED}
     * when re-indexing fails, so a row left {@code COMPLETED} by an earlier ingestion does not keep
     * claiming the document is indexed. Errors while marking are logged, not thrown.
     */
    private void markRagDocumentFailedIfPresent(String hash) {
        // The lookup is inside the try too, so a repository error during the lookup is also only
        // logged.
        try {
            ragDocumentRepository.findByHash(hash)
                    .ifPresent(d -> ragDocumentRepository.updateDocumentStatus(d, RagDocumentStatusEnum.FAILED));
        } catch (Exception e) {
            log.warn("Could not mark RagDocument as FAILED for hash={}: {}", hash, e.getMessage());
        }
    }

    /**
     * The subset of the given document hashes whose most recent rag_document row records a conversion the
     * pipeline cannot produce as searchable text.
     */
    public Set<String> findConversionFailedHashes(Collection<String> hashes) {
        // Only hashes present in the returned state map can appear; the result set is
        // unmodifiable.
        return ragDocumentRepository.findLatestStates(hashes).entrySet().stream()
                .filter(entry -> entry.getValue().isConversionFailure())
                .map(Map.Entry::getKey)
                .collect(Collectors.toUnmodifiableSet());
    }

    /**
     * Whether the document's rag_document row is in a transient state (indexing in progress). A missing row
     * or a terminal FAILED/COMPLETED status is not in-flight.
     */
    public boolean isActivelyIndexing(String ragHash) {
        // No row gives false; a row in any status other than FAILED or COMPLETED, such as one just
        // inserted before indexing, gives true.
        return ragDocumentRepository.findByHash(ragHash)
                .map(doc -> doc.getStatus() != RagDocumentStatusEnum.FAILED
                        && doc.getStatus() != RagDocumentStatusEnum.COMPLETED)
                .orElse(false);
    }

    /**
     * Ensures a COMPLETED {@code rag_document} entry exists for a document whose content was just indexed:
     * inserts one when missing, or moves an existing entry to COMPLETED. Failing to record must not break
     * the caller, so this swallows its own errors.
     */
    public void ensureRagDocumentEntryCompleted(String hash, String documentName) {
        try {
            Optional<RagDocument> existing = ragDocumentRepository.findByHash(hash);
            // Insert and status update are separate calls, so a failure between them leaves the
            // new row in its initial status.
            if (existing.isEmpty()) {
                FileUploadDTO dto = new FileUploadDTO();
                dto.setFileName(documentName);
                dto.setHash(hash);
                dto.setFileSourceEnum(FileSourceEnum.LOCAL);
                RagDocument created = ragDocumentRepository.insertNewDocument(dto);
                ragDocumentRepository.updateDocumentStatus(created, RagDocumentStatusEnum.COMPLETED);
            } else if (existing.get().getStatus() != RagDocumentStatusEnum.COMPLETED) {
                ragDocumentRepository.updateDocumentStatus(existing.get(), RagDocumentStatusEnum.COMPLETED);
            }
        } catch (Exception e) {
            log.warn("Failed to ensure rag_document entry for indexed document: {}", documentName, e);
        }
    }

    /**
     * Gets the existing {@link RagDocument} for this hash, or inserts a fresh one if missing.
     */
    private RagDocument ensureRagDocumentEntry(String hash, String documentName) {
        // Unlike ensureRagDocumentEntryCompleted, this keeps an existing row's status;
        // reindexDocument sets the final status after indexing.
        return ragDocumentRepository.findByHash(hash)
                .orElseGet(() -> {
                    FileUploadDTO dto = new FileUploadDTO();
                    dto.setFileName(documentName);
                    dto.setHash(hash);
                    dto.setFileSourceEnum(FileSourceEnum.LOCAL);
                    return ragDocumentRepository.insertNewDocument(dto);
                });
    }

    private boolean isSupportedFileType(String fileType) {
        // The file type string must match an entry of RETRIEVAL_FILE_TYPES as stored; otherwise
        // indexIfSupported logs and returns before touching any row.
        return FileTypeUtils.RETRIEVAL_FILE_TYPES.contains(fileType);
    }

    private boolean isAlreadyIndexed(String hash) {
        Optional<RagDocument> existing = ragDocumentRepository.findByHash(hash);
        return existing.isPresent() && existing.get().getStatus() == RagDocumentStatusEnum.COMPLETED;
    }

    private FileUploadDTO createFileUploadDTO(DocumentQueue documentQueue, String fileName) {
        FileUploadDTO dto = new FileUploadDTO();
        dto.setFileName(fileName);
        dto.setHash(documentQueue.getHash());
        // The queue's file source must be the exact name of a FileSourceEnum constant; otherwise
        // valueOf throws and indexIfSupported logs it before any row is inserted.
        dto.setFileSourceEnum(FileSourceEnum.valueOf(documentQueue.getFileSource()));
        return dto;
    }

    private void indexDocument(
            FileUploadEvent event,
            DocumentQueue documentQueue,
            NextgenDocument nextgenDocument,
            RagDocument ragDocument
    ) {
        File tempFile = null;
        try {
            // The row already exists here, so missing content marks it FAILED directly.
            if (!nextgenDocumentRepository.hasContent(nextgenDocument.getId())) {
                log.warn("NextgenDocument or content not found for RAG indexing: {}", nextgenDocument.getId());
                ragDocumentRepository.updateDocumentStatus(ragDocument, RagDocumentStatusEnum.FAILED);
                return;
            }

            String indexingFileName = nextgenDocument.getName();
            tempFile = createTempFile();
            nextgenDocumentRepository.streamDocumentContentToFile(nextgenDocument.getId(), tempFile);

            // The workspace id is unboxed with intValue, so a null id throws and the catch below
            // marks the row FAILED.
            AsyncJob asyncJob = AsyncJobHelper.createJob(
                    event.getAsyncJobStore(),
                    event.getUsername(),
                    event.getWorkspaceId().intValue(),
                    AsyncJob.JobType.FILE_UPLOAD,
                    RAG_INDEXING_MESSAGE
            );

            ragApiService.indexFileFromDisk(asyncJob, ragDocument.getHash(), event.getUsername(), indexingFileName, tempFile);

            // Success is read from the job status after the call returns: only a job left COMPLETE
            // marks the row COMPLETED, and any other status marks it FAILED.
            if (AsyncJob.JobStatus.COMPLETE.equals(asyncJob.getStatus())) {
                ragDocumentRepository.updateDocumentStatus(ragDocument, RagDocumentStatusEnum.COMPLETED);
                log.info("RAG indexing completed for entity document: {}", documentQueue.getName());
            } else {
                ragDocumentRepository.updateDocumentStatus(ragDocument, RagDocumentStatusEnum.FAILED);
                log.warn("RAG indexing failed for entity document: {}", documentQueue.getName());
            }

        } catch (RetrievalConversionException e) {
            // The document cannot be converted to searchable text: record it as a conversion failure.
            log.warn("Not searchable, could not convert {}: {}", documentQueue.getName(), e.getMessage());
            ragDocumentRepository.markConversionFailed(ragDocument);
        } catch (Exception e) {
            log.error("Error during RAG indexing for document: {}", documentQueue.getName(), e);
            ragDocumentRepository.updateDocumentStatus(ragDocument, RagDocumentStatusEnum.FAILED);
        } finally {
            deleteTempFile(tempFile);
        }
    }

    private File createTempFile() throws IOException {
        // The file is created empty and filled by streamDocumentContentToFile.
        return File.createTempFile(TEMP_FILE_PREFIX, TEMP_FILE_SUFFIX);
    }

    private void deleteTempFile(File tempFile) {
        if (tempFile != null && tempFile.exists()) {
            FileSystemUtils.delete(tempFile);
        }
    }
}
