/*
 * Appends status history rows for document queue jobs. There is one public method per processing
 * status, and each delegates to a private helper that builds a DocumentQueueStatus from the job's
 * id and the status name and saves it. Every public method is transactional, so the insert runs in
 * a new transaction or joins one the caller already holds. Unlike DocumentQueueStatusManager,
 * these methods neither set a timestamp nor update the queue row or any in-memory map, and the
 * DocumentQueue passed in is never modified.
 */
package com.calvitra.queue.service;

import static com.calvitra.queue.domain.enums.DocumentQueueProcessingStatusEnum.COMPLETED;
import static com.calvitra.queue.domain.enums.DocumentQueueProcessingStatusEnum.DOWNLOADING;
import static com.calvitra.queue.domain.enums.DocumentQueueProcessingStatusEnum.FAILED;
import static com.calvitra.queue.domain.enums.DocumentQueueProcessingStatusEnum.NOT_INDEXED;
import static com.calvitra.queue.domain.enums.DocumentQueueProcessingStatusEnum.PROCESSING;
import static com.calvitra.queue.domain.enums.DocumentQueueProcessingStatusEnum.QUEUED;
import static com.calvitra.queue.domain.enums.DocumentQueueProcessingStatusEnum.REPLACING;
import static com.calvitra.queue.domain.enums.DocumentQueueProcessingStatusEnum.SKIPPED;
import static com.calvitra.queue.domain.enums.DocumentQueueProcessingStatusEnum.UPLOADING;

import com.calvitra.documentstore.db.tables.pojos.DocumentQueue;
import com.calvitra.documentstore.db.tables.pojos.DocumentQueueStatus;
import com.calvitra.queue.domain.enums.DocumentQueueProcessingStatusEnum;
import com.calvitra.queue.repository.DocumentQueueStatusRepository;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@AllArgsConstructor
public class DocumentQueueStatusService {
    /**
     * This is the only collaborator, and every method here ends in a single
     * saveDocumentQueueStatus call.
     */
    private final DocumentQueueStatusRepository documentQueueStatusRepository;

    @Transactional
    public void createQueueStatusForDocument(final DocumentQueue document) {
        createStatusForDocument(document, QUEUED);
    }

    @Transactional
    public void createUploadingStatusForDocument(final DocumentQueue document) {
        createStatusForDocument(document, UPLOADING);
    }

    @Transactional
    public void createDownloadingStatusForDocument(final DocumentQueue document) {
        createStatusForDocument(document, DOWNLOADING);
    }

    @Transactional
    public void createProcessingStatusForDocument(final DocumentQueue document) {
        createStatusForDocument(document, PROCESSING);
    }

    @Transactional
    public void createReplacingStatusForDocument(final DocumentQueue document) {
        createStatusForDocument(document, REPLACING);
    }

    @Transactional
    public void createCompletedStatusForDocument(final DocumentQueue document) {
        createStatusForDocument(document, COMPLETED);
    }

    @Transactional
    public void createSkippedStatusForDocument(final DocumentQueue document) {
        createStatusForDocument(document, SKIPPED);
    }

    @Transactional
    public void createNotIndexedStatusForDocument(final DocumentQueue document) {
        createStatusForDocument(document, NOT_INDEXED);
    }

    /**
     * FAILED is the only status here that carries an error description, which is stored exactly as
     * given, including null.
     */
    @Transactional
    public void createFailedStatusForDocument(final DocumentQueue document, final String errorDescription) {
        createFailedStatusAndErrorForDocument(document, errorDescription);
    }

    private void createStatusForDocument(
            final DocumentQueue document,
            final DocumentQueueProcessingStatusEnum status) {
        // Rows built here carry only the queue id and the status name; the timestamp and error
        // description are left unset, so whatever the repository or table supplies for them
        // applies.
        final var documentQueueStatus = new DocumentQueueStatus();
        documentQueueStatus.setDocumentQueueId(document.getId());
        documentQueueStatus.setStatus(status.name());
        documentQueueStatusRepository.saveDocumentQueueStatus(documentQueueStatus);
    }

    private void createFailedStatusAndErrorForDocument(
            final DocumentQueue document,
            final String errorDescription) {
        // Works like createStatusForDocument, except that the status is always FAILED and the
        // error description is set.
        final var documentQueueStatus = new DocumentQueueStatus();
        documentQueueStatus.setDocumentQueueId(document.getId());
        documentQueueStatus.setStatus(FAILED.name());
        documentQueueStatus.setErrorDescription(errorDescription);
        documentQueueStatusRepository.saveDocumentQueueStatus(documentQueueStatus);
    }
}
