/*
 * Tracks document queue jobs in two places: status history and queue rows through the
 * repositories, and an in-memory two-level map of per-document progress keyed first by a main
 * tracking id and then by a per-document tracking id. initializeDocuments seeds the map with
 * QUEUED entries. updateStatus, completeIfStillProcessing and failStuckDocuments then write a
 * status row, refresh the queue row and move the matching map entry forward.
 * getUserProcessingStatus and isLast read the map, and cleanupOldEntries prunes finished entries
 * once the retention window has passed. The map is shared by all callers, so it is read and
 * changed through concurrent maps.
 */
package com.calvitra.queue.service;

import static com.calvitra.queue.domain.enums.DocumentQueueProcessingStatusEnum.COMPLETED;
import static com.calvitra.queue.domain.enums.DocumentQueueProcessingStatusEnum.FAILED;

import com.calvitra.document.repository.DocumentRepository;
import com.calvitra.documentstore.VTDocument;
import com.calvitra.documentstore.db.tables.pojos.DocumentQueue;
import com.calvitra.documentstore.db.tables.pojos.DocumentQueueStatus;
import com.calvitra.documentstore.db.tables.pojos.NextgenDocument;
import com.calvitra.nextgen.repository.NextgenDocumentRepository;
import com.calvitra.queue.domain.DocumentQueueProcessingInfo;
import com.calvitra.queue.domain.DocumentQueueProcessingParameters;
import com.calvitra.queue.domain.enums.DocumentQueueProcessingStatusEnum;
import com.calvitra.queue.domain.enums.FileSourceEnum;
import com.calvitra.queue.repository.DocumentQueueRepository;
import com.calvitra.queue.repository.DocumentQueueStatusRepository;
import com.calvitra.queue.util.QueueUtil;

import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Map which contains currently processing or waiting (queued) document status info combined with linked folder and original document.
 */
@Slf4j
@Service
@RequiredArgsConstructor
@EnableScheduling
public class DocumentQueueStatusManager {
    private final DocumentQueueStatusRepository documentQueueStatusRepository;
    private final DocumentQueueRepository documentQueueRepository;
    private final DocumentRepository documentRepository;
    private final NextgenDocumentRepository nextgenDocumentRepository;
    /**
     * The outer key is the main tracking id and the inner key is the per-document tracking id
     * built by QueueUtil. Inner maps created in this class are ConcurrentHashMap instances, so
     * entries can be added, updated and pruned from different threads.
     */
    private final ConcurrentHashMap<String, Map<String, DocumentQueueProcessingInfo>> processingStatus = new ConcurrentHashMap<>();

    /**
     * Hours a COMPLETED or FAILED map entry is kept after its last update; it is 1 when the
     * property is absent.
     */
    @Value("${file.processing.retention.hours:1}")
    private int retentionHours;

    public void initializeDocuments(
            final String mainTrackingId,
            final String username,
            final List<DocumentQueueProcessingInfo> collection) {
        log.info("Initializing map with mainTrackingId id {}", mainTrackingId);
        // compute reuses the existing inner map when the same main tracking id is initialised
        // again, so a second batch is added to the first rather than replacing it. The entries
        // are added while the key is held, so cleanup cannot drop the inner map meanwhile.
        processingStatus.compute(mainTrackingId, (id, existing) -> {
            final var documentMap = existing != null ? existing : new ConcurrentHashMap<String, DocumentQueueProcessingInfo>();
            collection.forEach(document -> {
                // Documents that yield the same tracking id overwrite each other in the inner map, and
                // the last one wins.
                final var documentTrackingId = QueueUtil.asDocumentTrackingId(username, document.getDocument().getName(), document.getFileSourceEnum());
                log.info("Initializing child map with tracking id {}", documentTrackingId);
                // The username fills both userId and userEmail; the reindexing flag is not set here.
                final var parameters = DocumentQueueProcessingParameters.builder()
                        .fileName(document.getFileName())
                        .fileSource(document.getFileSourceEnum())
                        .documentStored(document.getDocument())
                        .userId(username)
                        .userEmail(username)
                        .build();
                initializeProcessingInfo(documentTrackingId, parameters, documentMap);
            });
            return documentMap;
        });
    }

    protected void initializeProcessingInfo(
            final String documentTrackingId,
            final DocumentQueueProcessingParameters parameters,
            final Map<String, DocumentQueueProcessingInfo> documentMap) {
        // Most fields come from the stored document rather than from the parameters: fileName is
        // the document name and userEmail is the document's user id. Only the reindexing flag and
        // the initiator come from the parameters.
        final var document = parameters.getDocumentStored();
        documentMap.put(documentTrackingId, DocumentQueueProcessingInfo.builder()
                .document(document)
                .fileName(document.getName())
                .fileSourceEnum(FileSourceEnum.valueOf(document.getFileSource()))
                .userEmail(document.getUserId())
                .hash(document.getHash())
                .status(DocumentQueueProcessingStatusEnum.QUEUED)
                .createdAt(document.getCreationDate())
                .isReindexing(parameters.isReindexing())
                .initiatorUserId(parameters.getUserId())
                .build());
    }

    public void updateStatus(
            final DocumentQueue document,
            final DocumentQueueProcessingStatusEnum status,
            final String errorMessage,
            final String mainTrackingId,
            final String trackingId) {
        // The status row and queue row are written before the in-memory map changes, so a write
        // that throws leaves the map showing the previous status.
        saveDocumentQueueStatus(document, status, errorMessage);
        updateDocument(document, status);
        updateMapStatus(mainTrackingId, trackingId, status);
    }

    /**
     * Marks the queue job completed only if it is still processing. Returns false otherwise.
     */
    @Transactional(rollbackFor = SQLException.class)
    public boolean completeIfStillProcessing(
            final DocumentQueue document,
            final String mainTrackingId,
            final String trackingId) {
        // When the repository reports that the row could not be marked completed, nothing else is
        // written and the caller gets false.
        if (!documentQueueRepository.markCompletedIfStillProcessing(document.getId())) {
            return false;
        }
        // Completion is recorded inside the same transaction as the mark. rollbackFor makes the
        // checked SQLException roll back both, where Spring would otherwise commit on a checked
        // exception.
        updateStatus(document, COMPLETED, null, mainTrackingId, trackingId);
        return true;
    }

    @Transactional(rollbackFor = SQLException.class)
    public List<DocumentQueue> failStuckDocuments(final int stuckAfterMinutes, final String errorMessage) {
        // The repository returns the rows it failed for being stuck longer than stuckAfterMinutes.
        // Each row then gets a FAILED history row, and the same list goes back to the caller.
        final var stuckDocuments = documentQueueRepository.failStuckProcessingJobs(stuckAfterMinutes);
        stuckDocuments.forEach(document -> recordStuckDocumentFailure(document, errorMessage));
        return stuckDocuments;
    }

    private void recordStuckDocumentFailure(final DocumentQueue document, final String errorMessage) {
        saveDocumentQueueStatus(document, FAILED, errorMessage);
        // Rows missing either tracking id cannot be located in the map, so only the database
        // records their failure.
        if (document.getKeyTrackId() != null && document.getDocTrackId() != null) {
            updateMapStatus(document.getKeyTrackId(), document.getDocTrackId(), FAILED);
        }
    }

    private void updateDocument(final DocumentQueue document, final DocumentQueueProcessingStatusEnum status) {
        // Only a completed job that has a legacy document id and no entity id refreshes its name;
        // any other status or combination leaves the row untouched.
        if (COMPLETED.equals(status) && document.getEntityId() == null && document.getDocumentId() != null) {
            // When the legacy document is missing or its lookup fails, the queue row keeps its
            // current name.
            findLegacyDocument(document).ifPresent(vtDocument -> {
                document.setName(vtDocument.getName());
                documentQueueRepository.updateDocument(document);
            });
        }
    }

    private Optional<VTDocument> findLegacyDocument(final DocumentQueue document) {
        try {
            // The workspace and document ids are narrowed with intValue for the legacy repository
            // call.
            return Optional.ofNullable(documentRepository.getDocument(
                    document.getWorkspaceId().intValue(), document.getDocumentId().intValue()));
        } catch (final SQLException e) {
            log.warn("No document {} found for DocumentQueue[{}]", document.getDocumentId(), document.getId(), e);
            return Optional.empty();
        }
    }

    /**
     * Resolves the {@code NextgenDocument} for a queue row, scoped to its workspace.
     */
    public Optional<NextgenDocument> resolveQueuedNextgenDocument(final DocumentQueue document) {
        // Rows without a nextgen id resolve to empty without a query.
        if (document.getNextgenDocumentId() == null) {
            return Optional.empty();
        }
        // The id and workspace must both match; a null result becomes empty.
        return Optional.ofNullable(nextgenDocumentRepository.findByIdAndWorkspace(
                document.getNextgenDocumentId(), document.getWorkspaceId()));
    }

    private void saveDocumentQueueStatus(
            final DocumentQueue document,
            final DocumentQueueProcessingStatusEnum status,
            final String errorMessage) {
        // Every call appends a new history row rather than changing an earlier one. It then
        // mirrors the status name onto the queue row.
        final var documentQueueStatus = new DocumentQueueStatus();
        documentQueueStatus.setDocumentQueueId(document.getId());
        documentQueueStatus.setStatus(status.name());
        documentQueueStatus.setStatusTimestamp(LocalDateTime.now());
        // The error text is kept only for FAILED; for example, COMPLETED with a message stores
        // null.
        documentQueueStatus.setErrorDescription(status.equals(FAILED) ? errorMessage : null);
        documentQueueStatusRepository.saveDocumentQueueStatus(documentQueueStatus);
        // This changes the caller's DocumentQueue object as well as persisting it, so code that
        // runs later with the same object sees the new processingStatus.
        document.setProcessingStatus(status.name());
        documentQueueRepository.updateDocument(document);
    }

    public List<DocumentQueueProcessingInfo> getUserProcessingStatus(final String username) {
        // Main tracking ids are matched by the prefix of username plus an underscore, so "ann"
        // matches "ann_42" but not "anna_42". All documents of every matching batch are flattened
        // into one list.
        return processingStatus.entrySet().stream()
                .filter(entry -> entry.getKey().startsWith(username + "_"))
                .flatMap(entry -> entry.getValue().values().stream())
                .toList();
    }

    /**
     * Cleans up old entries from the cache.
     * <p>
     * This method:
     * - Calculates a cutoff time based on the configured retention hours.
     * - Iterates over each folder in the cache and removes entries
     *   that have an expired status ("COMPLETED" or "FAILED") and have been updated before the cutoff time.
     * - Logs the number of removed documents and empty folder entries.
     */
    public void cleanupOldEntries() {
        // With a retention of 1 hour, a run at 10:30 gives a cutoff of 09:30, so an entry last
        // updated at 09:00 is removed.
        final var cutoffTime = LocalDateTime.now()
                .minusHours(retentionHours);

        var removedFolders = 0;
        var removedDocuments = 0;

        // Iterating a ConcurrentHashMap does not throw on concurrent changes; entries added during
        // the loop may or may not be seen.
        for (final var folderEntry : processingStatus.entrySet()) {
            final var folderId = folderEntry.getKey();
            final var documentMap = folderEntry.getValue();

            final var beforeSize = documentMap.size();

            // removeIf on the entry set removes entries directly from the inner map.
            documentMap.entrySet()
                    .removeIf(entry -> isEntryExpired(entry.getValue(), cutoffTime));

            final var afterSize = documentMap.size();
            removedDocuments += beforeSize - afterSize;

            // computeIfPresent drops the folder only if the key still maps to this same inner map
            // instance and that map is still empty while the key is held.
            if (processingStatus.computeIfPresent(folderId,
                    (id, current) -> current == documentMap && current.isEmpty() ? null : current) == null) {
                removedFolders++;
            }
        }

        log.info("Cleaned up {} documents and {} empty folder entries", removedDocuments, removedFolders);
    }

    private boolean isEntryExpired(final DocumentQueueProcessingInfo info, final LocalDateTime cutoffTime) {
        // The && short-circuits, so updatedAt is read only for COMPLETED or FAILED entries. In
        // this class those statuses reach the map only through updateMapStatus, which stamps
        // updatedAt at the same time.
        return (info.getStatus() == COMPLETED || info.getStatus() == FAILED) &&
               info.getUpdatedAt().isBefore(cutoffTime);
    }

    protected void updateMapStatus(
            final String mainTrackingId,
            final String trackingId,
            final DocumentQueueProcessingStatusEnum status) {
        // Unknown main or tracking ids are ignored, so an entry already pruned by cleanup causes
        // no error. Setting COMPLETED also marks the entry analysed, and isLast uses that flag to
        // skip it.
        final var documentMap = processingStatus.get(mainTrackingId);
        if (documentMap != null) {
            final var documentQueueProcessingInfo = documentMap.get(trackingId);
            if (documentQueueProcessingInfo != null) {
                documentQueueProcessingInfo.setStatus(status);
                documentQueueProcessingInfo.setUpdatedAt(LocalDateTime.now());
                if (COMPLETED.equals(status)) {
                    documentQueueProcessingInfo.setAnalysed(true);
                }
            }
        }
    }

    /**
     * Returns false when another entry in the batch that is not yet analysed is COMPLETED or
     * FAILED; analysed entries and the given tracking id are ignored. For example, with A
     * COMPLETED and analysed, B QUEUED and C FAILED, isLast for B is false because of C, and
     * without C it is true. An unknown main tracking id returns true.
     */
    public boolean isLast(final String mainTrackingId, final String trackingId) {
        final var documentMap = processingStatus.get(mainTrackingId);
        if (documentMap != null) {
            return documentMap.entrySet()
                    .stream()
                    .filter(entry -> !entry.getKey().equals(trackingId))
                    .filter(entry -> !entry.getValue().isAnalysed())
                    .allMatch(entry -> entry.getValue().getStatus() != COMPLETED
                            && entry.getValue().getStatus() != FAILED);
        }
        return true;
    }
}
