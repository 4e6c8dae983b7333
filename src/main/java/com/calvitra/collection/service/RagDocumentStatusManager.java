/*
 * Tracks the embedding status of each document in a collection, both in memory and in the
 * database, and decides when the whole collection has finished. initializeDocuments registers a
 * collection's documents under a main tracking id. updateStatus persists a document's status and a
 * history row, updates the in-memory copy, then checks whether every document is COMPLETED or
 * FAILED. When they all are, it sets the collection status, notifies the user, drops the in-memory
 * entries and schedules SSE flow cleanup. completeCollectionIfAllTerminal makes the same decision
 * from database rows alone, and cleanupOldEntries evicts collections that have gone quiet past the
 * retention window. Both maps are keyed by the main tracking id and are always removed together.
 */
package com.calvitra.collection.service;

import com.calvitra.collection.domain.CollectionStatus;
import com.calvitra.collection.domain.RagDocument;
import com.calvitra.collection.domain.RagDocumentStatus;
import com.calvitra.collection.domain.RagDocumentStatusEnum;
import com.calvitra.collection.notification.CollectionNotificationService;
import com.calvitra.collection.repository.CollectionRepository;
import com.calvitra.collection.repository.RagDocumentRepository;
import com.calvitra.collection.repository.RagDocumentStatusRepository;
import com.calvitra.queue.domain.enums.FileSourceEnum;
import com.calvitra.queue.util.QueueUtil;
import com.calvitra.sse.service.EnhancedSseService;

import java.time.OffsetDateTime;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.stereotype.Service;

@Service
@Slf4j
@EnableScheduling
@RequiredArgsConstructor
public class RagDocumentStatusManager {

    private final RagDocumentStatusRepository ragDocumentStatusRepository;
    private final RagDocumentRepository ragDocumentRepository;
    private final CollectionRepository collectionRepository;
    private final CollectionNotificationService collectionNotificationService;
    private final EnhancedSseService enhancedSseService;

    /**
     * Tracks status of files in a collection being embedded
     * Key: mainTrackingId
     * Value: Map keyed by per-document tracking ID (built from username, title and source)
     */
    private final ConcurrentHashMap<String, Map<String, RagDocument>> processingStatus = new ConcurrentHashMap<>();
    /**
     * Holds the last time each main tracking id was initialized or received a status update;
     * cleanupOldEntries compares it with now minus retentionHours.
     */
    private final ConcurrentHashMap<String, OffsetDateTime> processingLastUpdated = new ConcurrentHashMap<>();

    /**
     * Defaults to 1 hour when the property is absent, so an entry last updated at 10:00 is evicted
     * by any cleanup that runs after 11:00.
     */
    @Value("${rag.processing.retention.hours:1}")
    private int retentionHours;

    /**
     * The inner map is created on the first call for a main tracking id and reused on later calls,
     * so repeated calls add documents. A document with the same username, title and source
     * replaces the earlier entry. The RagDocument objects themselves are stored, and
     * updateMapStatus later changes their status in place.
     */
    public void initializeDocuments(String mainTrackingId,
                                    String username,
                                    List<RagDocument> collection) {
        log.info("Initializing map with mainTrackingId id {}", mainTrackingId);
        Map<String, RagDocument> documentMap = processingStatus.computeIfAbsent(
                mainTrackingId,
                id -> new ConcurrentHashMap<>()
        );

        collection.forEach(document -> {
            // valueOf maps the document's source to FileSourceEnum by name and throws
            // IllegalArgumentException when no constant has that name. The trackingId later passed
            // to updateStatus must equal this key, or the in-memory status is never updated.
            String documentTrackingId = QueueUtil.asDocumentTrackingId(username, document.getTitle(),
                    FileSourceEnum.valueOf(document.getSource().name()));
            log.info("Initializing child map with tracking id {}", documentTrackingId);

            documentMap.put(documentTrackingId, document);
        });

        processingLastUpdated.put(mainTrackingId, OffsetDateTime.now());
    }

    public void updateStatus(RagDocument document,
                             RagDocumentStatusEnum status,
                             String errorMessage,
                             String mainTrackingId,
                             String trackingId,
                             String username,
                             int workspaceUserId,
                             int collectionId) {
        // Passes a null flowId, which reaches scheduleFlowCleanup if this update finishes the
        // collection.
        updateStatus(document, status, errorMessage, mainTrackingId, trackingId, username, workspaceUserId,
                collectionId, null);
    }

    /**
     * The map is updated before the completion check because that check reads only the in-memory
     * statuses, so the last document's update is what finishes the collection.
     */
    public void updateStatus(RagDocument document,
                             RagDocumentStatusEnum status,
                             String errorMessage,
                             String mainTrackingId,
                             String trackingId,
                             String username,
                             int workspaceUserId,
                             int collectionId,
                             String flowId) {
        saveRagDocument(document, status);
        saveRagDocumentStatus(document, status, errorMessage);

        updateMapStatus(mainTrackingId, trackingId, status);
        checkAndCompleteCollection(mainTrackingId, username, collectionId, flowId);
    }

    private void saveRagDocument(RagDocument ragDocument, RagDocumentStatusEnum status) {
        ragDocumentRepository.updateDocumentStatus(ragDocument, status);
    }

    private void saveRagDocumentStatus(RagDocument document, RagDocumentStatusEnum status, String errorMessage) {
        RagDocumentStatus ragDocumentStatus = new RagDocumentStatus();
        ragDocumentStatus.setRagDocumentId(document.getId());
        ragDocumentStatus.setStatus(status);
        ragDocumentStatus.setStatusDate(OffsetDateTime.now());
        // The error text is stored only for FAILED; any other status is saved with a null error
        // even when a message is passed.
        ragDocumentStatus.setErrorMessage(status.equals(RagDocumentStatusEnum.FAILED) ? errorMessage : null);

        ragDocumentStatusRepository.saveDocumentQueueStatus(ragDocumentStatus);
    }

    private void updateMapStatus(String mainTrackingId, String trackingId, RagDocumentStatusEnum status) {
        Map<String, RagDocument> ragDocumentMap = processingStatus.get(mainTrackingId);

        // The map may already have been removed once the collection completed
        if (ragDocumentMap != null) {
            RagDocument ragDocument = ragDocumentMap.get(trackingId);
            if (ragDocument != null) {
                ragDocument.setStatus(status);
            }
        }

        // Refreshing the timestamp on every update keeps an active collection out of
        // cleanupOldEntries' eviction.
        processingLastUpdated.put(mainTrackingId, OffsetDateTime.now());
    }

    /**
     * Example: documents COMPLETED, FAILED, COMPLETED are all terminal, so allCompleted is false
     * and anyFailed is true, and the collection is marked FAILED with a failure notification. An
     * empty inner map passes both allMatch checks and is marked COMPLETED.
     */
    private void checkAndCompleteCollection(String mainTrackingId, String username, int collectionId, String flowId) {
        Map<String, RagDocument> ragDocumentMap = processingStatus.get(mainTrackingId);

        // Another thread may already have completed and removed the collection
        if (ragDocumentMap == null) {
            log.info("Collection {} already completed and removed by another thread", mainTrackingId);
            return;
        }

        // If any document is still in a non-terminal status, the method returns and leaves both
        // maps in place for later updates.
        var allFinished = ragDocumentMap.values().stream()
                .allMatch(doc -> isTerminalStatus(doc.getStatus()));

        if (!allFinished) {
            return;
        }

        // Only the thread that removes this map goes on to finish the collection
        if (!processingStatus.remove(mainTrackingId, ragDocumentMap)) {
            log.info("Collection {} already completed and removed by another thread", mainTrackingId);
            return;
        }

        var allCompleted = ragDocumentMap.values().stream()
                .allMatch(doc -> doc.getStatus().equals(RagDocumentStatusEnum.COMPLETED));

        var anyFailed = ragDocumentMap.values().stream()
                .anyMatch(doc -> doc.getStatus().equals(RagDocumentStatusEnum.FAILED));

        if (allCompleted) {
            log.info("Collection {} completed successfully", mainTrackingId);
            collectionRepository.updateCollectionStatus(collectionId, CollectionStatus.COMPLETED);
            collectionNotificationService.notifyCollectionIndexingCompleted(username, collectionId);
        } else if (anyFailed) {
            log.warn("Collection {} finished with failures", mainTrackingId);
            collectionRepository.updateCollectionStatus(collectionId, CollectionStatus.FAILED);
            collectionNotificationService.notifyCollectionIndexingFailed(username, collectionId);
        }

        // After removal, later updates for this id find no map, so their in-memory update and
        // completion check do nothing.
        processingLastUpdated.remove(mainTrackingId);
        enhancedSseService.scheduleFlowCleanup(flowId);
    }

    /**
     * Works from the repository's document rows instead of the in-memory map and never touches
     * either map. Unlike checkAndCompleteCollection, it separates mixed outcomes. Example: two
     * COMPLETED and one FAILED give COMPLETED_WITH_FAILURES and a completed notification, while
     * three FAILED give FAILED and a failure notification.
     */
    public void completeCollectionIfAllTerminal(int collectionId, String username, String flowId) {
        var docs = ragDocumentRepository.getDocumentsForCollection(collectionId);
        // A collection with no documents returns unchanged and is never marked complete.
        if (docs.isEmpty() || !docs.stream().allMatch(d -> isTerminalStatus(d.getStatus()))) {
            return;
        }

        var allFailed = docs.stream().allMatch(d -> d.getStatus() == RagDocumentStatusEnum.FAILED);
        var anyFailed = docs.stream().anyMatch(d -> d.getStatus() == RagDocumentStatusEnum.FAILED);
        var status = allFailed
                ? CollectionStatus.FAILED
                : (anyFailed ? CollectionStatus.COMPLETED_WITH_FAILURES : CollectionStatus.COMPLETED);

        collectionRepository.updateCollectionStatus(collectionId, status);
        if (status == CollectionStatus.FAILED) {
            collectionNotificationService.notifyCollectionIndexingFailed(username, collectionId);
        } else {
            collectionNotificationService.notifyCollectionIndexingCompleted(username, collectionId);
        }
        enhancedSseService.scheduleFlowCleanup(flowId);
    }

    /**
     * Writes only the document status and its history row, so it never finishes a collection or
     * refreshes the eviction timestamp.
     */
    public void updateStatusDbOnly(RagDocument document,
                                   RagDocumentStatusEnum status,
                                   String errorMessage) {
        saveRagDocument(document, status);
        saveRagDocumentStatus(document, status, errorMessage);
    }

    private boolean isTerminalStatus(RagDocumentStatusEnum status) {
        return status == RagDocumentStatusEnum.COMPLETED
                || status == RagDocumentStatusEnum.FAILED;
    }

    /**
     * The ConcurrentHashMap iterator is weakly consistent, so concurrent updates do not throw, and
     * iterator.remove deletes only the key just visited. removedCollections also counts timestamp
     * entries whose document map was already gone.
     */
    public void cleanupOldEntries() {
        int removedCollections = 0;
        int removedDocuments = 0;
        OffsetDateTime cutoffTime =
                OffsetDateTime.now().minusHours(retentionHours);

        Iterator<Map.Entry<String, OffsetDateTime>> iterator =
                processingLastUpdated.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<String, OffsetDateTime> entry = iterator.next();
            String mainTrackingId = entry.getKey();
            OffsetDateTime lastUpdated = entry.getValue();

            if (lastUpdated != null && lastUpdated.isBefore(cutoffTime)) {
                Map<String, RagDocument> docMap = processingStatus.remove(mainTrackingId);
                if (docMap != null) {
                    removedDocuments += markDocumentsAsFailed(docMap);
                }
                iterator.remove();
                removedCollections++;
            }
        }

        log.info("RAG cleanup removed {} documents and {} collection entries (cutoff {} hours)",
                removedDocuments, removedCollections, retentionHours);
    }

    /**
     * Rereads each document's current status from the database rather than trusting the in-memory
     * copy, so a document already COMPLETED or FAILED is not overwritten. A document that cannot
     * be found is still marked FAILED. A failure on one document is logged and the loop moves on,
     * and the returned count includes only documents actually marked failed.
     */
    private int markDocumentsAsFailed(Map<String, RagDocument> docMap) {
        int successfulUpdates = 0;
        for (RagDocument ragDocument : docMap.values()) {
            try {
                RagDocumentStatusEnum current = ragDocumentRepository.getDocumentById(ragDocument.getId())
                        .map(RagDocument::getStatus)
                        .orElse(null);
                if (current != null && isTerminalStatus(current)) {
                    continue;
                }

                RagDocumentStatusEnum newStatus = RagDocumentStatusEnum.FAILED;
                String errorMessage = "Processing entry evicted after retention window (" + retentionHours + "h)";

                saveRagDocument(ragDocument, newStatus);
                saveRagDocumentStatus(ragDocument, newStatus, errorMessage);
                successfulUpdates++;
            } catch (Exception e) {
                log.warn("Failed to update DB status during RAG cleanup for doc id {}: {}",
                        ragDocument.getId(), e.getMessage());
            }
        }
        return successfulUpdates;
    }

}
