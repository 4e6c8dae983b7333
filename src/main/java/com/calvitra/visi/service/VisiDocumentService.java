/*
 * Reports whether documents are searchable in the RAG service and starts background repair for
 * those that are not. A status lookup asks the RAG service which hashes are indexed, asks the
 * indexing service which of the rest failed conversion, and maps each hash to INDEXED,
 * NOT_SEARCHABLE or RE_INDEXING. Entity-scoped lookups load the entity's documents from the
 * workspace in context, write the status onto each one, queue re-indexing for missing ones and
 * queue entry completion for indexed ones. Re-index triggers share in-memory state across calls:
 * an in-flight set capped at two, a per-hash attempt counter that rotates a backlog, and a
 * per-hash failure time that enforces a cooldown.
 */
package com.calvitra.visi.service;

import com.calvitra.common.ContextManagerService;
import com.calvitra.documentstore.db.enums.DocumentEntityType;
import com.calvitra.rag.service.RagApiService;
import com.calvitra.visi.dto.VisiDocumentDto;
import com.calvitra.visi.exception.UnsupportedEntityTypeException;
import com.calvitra.visi.repository.VisiDocumentRepository;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * As a Spring service this is a singleton by default, so the in-flight set, attempt order and
 * failure times are shared by every request.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class VisiDocumentService {

    // Document index statuses reported by this service.
    private static final String INDEX_STATUS_INDEXED = "INDEXED";
    private static final String INDEX_STATUS_RE_INDEXING = "RE_INDEXING";
    private static final String INDEX_STATUS_UNVERIFIED = "UNVERIFIED";
    /** Conversion failed for the document, so it is not re-indexed automatically. */
    private static final String INDEX_STATUS_NOT_SEARCHABLE = "NOT_SEARCHABLE";

    /** Cap on Visi-triggered re-indexes in flight at once. */
    private static final int MAX_CONCURRENT_REINDEXES = 2;
    /** Recency sentinel: never attempted, so ranks below every real attempt in the staleness sort. */
    private static final long NEVER_ATTEMPTED = -1L;
    /**
     * Failed Visi re-index requests wait this long before being retried, so a persistently
     * broken document does not take one of the in-flight slots on every call.
     */
    static final Duration REINDEX_FAILURE_COOLDOWN = Duration.ofMinutes(5);

    private final VisiDocumentRepository visiDocumentRepository;
    private final ContextManagerService contextManagerService;
    private final RagApiService ragApiService;
    private final EntityDocumentRagIndexingService entityDocumentRagIndexingService;
    /**
     * Runs the re-index and entry-completion tasks; no method here waits for them to finish.
     */
    @Qualifier("visiTaskExecutor")
    private final Executor visiTaskExecutor;

    /** In-flight guard keyed by hash so two Visi calls never double-fire the same document. */
    private final Set<String> reindexingHashes = ConcurrentHashMap.newKeySet();
    /** Recency of the last (re-)index trigger per hash; drives the least-recently-attempted order. */
    private final Map<String, Long> lastReindexAttempt = new ConcurrentHashMap<>();
    /**
     * A counter rather than a clock reading, so every attempt gets a distinct, strictly increasing
     * rank even when triggers happen close together.
     */
    private final AtomicLong reindexAttemptSequence = new AtomicLong();
    /** Time of the last failed Visi-triggered re-index attempt per hash. */
    private final Map<String, Instant> lastReindexFailure = new ConcurrentHashMap<>();
    /** Clock for the failure cooldowns. */
    private Clock clock = Clock.systemUTC();

    /**
     * Checks document indexing status in the RAG service.
     *
     * @param hashes document hashes to check
     * @return map of hash -> status (INDEXED, RE_INDEXING, or NOT_SEARCHABLE)
     */
    public Map<String, String> getDocumentStatus(List<String> hashes) {
        Map<String, String> statusMap = new HashMap<>();

        try {
            // One RAG call covers every requested hash.
            List<String> indexedHashes = ragApiService.indexedDocuments(hashes);
            Set<String> indexedHashSet = Set.copyOf(indexedHashes);

            // Documents that are not indexed because their conversion failed are reported
            // as not searchable rather than re-indexing.
            List<String> notIndexedHashes = hashes.stream().filter(h -> !indexedHashSet.contains(h)).toList();
            // Only hashes the RAG service lacks are checked; if that check fails it yields an
            // empty set, so those hashes show as RE_INDEXING.
            Set<String> notSearchable = findConversionFailedHashesSafely(notIndexedHashes);

            hashes.forEach(hash ->
                statusMap.put(hash, statusFor(hash, indexedHashSet, notSearchable)));

        } catch (Exception e) {
            log.warn("Failed to check document status in RAG service", e);
            // Any failure of the RAG lookup reports every hash as RE_INDEXING. This global path
            // never triggers re-indexing, whether or not the lookup succeeds.
            hashes.forEach(hash -> statusMap.put(hash, INDEX_STATUS_RE_INDEXING));
        }

        return statusMap;
    }

    /**
     * Scoped document-status lookup for the Visi chat UI.
     *
     * @param entityType     nextgen entity type (required for the scoped DB lookup)
     * @param entityId       nextgen entity id
     * @param hashes         requested hashes to report on
     * @return map of hash -> status for every requested hash
     */
    public Map<String, String> getDocumentStatus(String entityType, Integer entityId, List<String> hashes) {
        // Without both entity fields there is no scoped document list, so the global lookup
        // answers and no re-index starts.
        if (entityType == null || entityId == null) {
            return getDocumentStatus(hashes);
        }

        // Duplicate requested hashes collapse here; the result map is keyed by hash, so each
        // appears once.
        Set<String> requested = Set.copyOf(hashes);
        // Example: request a, b and c where the entity owns a and b; a and b go through
        // verification and may trigger re-indexing, while c is answered by the global lookup.
        List<VisiDocumentDto> pending = findDocuments(entityType, entityId).stream()
                .filter(doc -> requested.contains(doc.getHash()))
                .toList();

        Map<String, String> statusMap = new HashMap<>();
        if (!pending.isEmpty()) {
            // Verification writes the status onto each DTO; the map copies it out by hash.
            verifyAndReindexDocuments(pending)
                    .forEach(doc -> statusMap.put(doc.getHash(), doc.getIndexStatus()));
        }
        // Documents not owned by this entity/workspace still surface via the global path.
        List<String> unknown = hashes.stream()
                .filter(hash -> !statusMap.containsKey(hash))
                .toList();
        // Hashes the entity does not own keep a status without this service starting re-indexing
        // for them.
        if (!unknown.isEmpty()) {
            statusMap.putAll(getDocumentStatus(unknown));
        }
        return statusMap;
    }

    /**
     * Fetches documents for a specific NextGen entity and verifies their indexing status.
     * Automatically triggers background re-indexing for documents missing from RAG service.
     *
     * @param entityType nextgen entity type name
     * @param entityId   nextgen entity id
     * @return list of documents with their actual indexing status
     */
    public List<VisiDocumentDto> getDocuments(String entityType, Integer entityId) {
        List<VisiDocumentDto> documents = findDocuments(entityType, entityId);

        // No documents means no RAG call and no background work.
        if (documents.isEmpty()) {
            return documents;
        }

        return verifyAndReindexDocuments(documents);
    }

    private List<VisiDocumentDto> findDocuments(String entityType, Integer entityId) {
        // An unknown type throws before the workspace or repository is touched.
        DocumentEntityType resolvedEntityType = resolveEntityType(entityType);
        // The repository lookup is limited to the workspace of the current context.
        Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
        return visiDocumentRepository.findDocumentsByEntityAndWorkspace(resolvedEntityType, entityId, workspaceId);
    }

    /** Unknown entity types raise {@link UnsupportedEntityTypeException}. */
    private DocumentEntityType resolveEntityType(String entityType) {
        DocumentEntityType resolved = DocumentEntityType.lookupLiteral(entityType);
        if (resolved == null) {
            throw new UnsupportedEntityTypeException(entityType);
        }
        return resolved;
    }

    /**
     * Verifies document indexing status in RAG service and triggers async re-indexing for missing ones.
     * Updates each document's indexStatus field with the verified status.
     */
    private List<VisiDocumentDto> verifyAndReindexDocuments(List<VisiDocumentDto> documents) {
        try {
            List<String> hashes = documents.stream()
                    .map(VisiDocumentDto::getHash)
                    .toList();

            // Same single RAG lookup as the global path; a failure here jumps to the catch and
            // marks every document UNVERIFIED.
            List<String> indexedHashes = ragApiService.indexedDocuments(hashes);
            Set<String> indexedHashSet = Set.copyOf(indexedHashes);

            // Not-indexed documents whose conversion failed are NOT_SEARCHABLE and must not be
            // re-indexed automatically; the rest are candidates for re-indexing.
            List<String> notIndexedHashes = hashes.stream().filter(h -> !indexedHashSet.contains(h)).toList();
            Set<String> notSearchable = findConversionFailedHashesSafely(notIndexedHashes);

            // Find documents missing from RAG service
            List<VisiDocumentDto> missingDocs = documents.stream()
                    .filter(doc -> !indexedHashSet.contains(doc.getHash()))
                    .filter(doc -> !notSearchable.contains(doc.getHash()))
                    .filter(doc -> !entityDocumentRagIndexingService.isActivelyIndexing(doc.getHash()))
                    .toList();

            // Missing documents exclude failed conversions and any the indexing service reports as
            // already indexing, so none of these start a second run; they still report
            // RE_INDEXING.
            if (!missingDocs.isEmpty()) {
                triggerAsyncReindexing(missingDocs);
            }

            // Make sure the RAG document entries are completed for documents the RAG service
            // already has.
            List<VisiDocumentDto> confirmedIndexedDocs = documents.stream()
                    .filter(doc -> indexedHashSet.contains(doc.getHash()))
                    .toList();
            if (!confirmedIndexedDocs.isEmpty()) {
                // Entry completion is queued only for hashes the RAG service confirmed.
                syncRagDocumentEntries(confirmedIndexedDocs);
            }

            // Update status on all documents
            documents.forEach(doc -> doc.setIndexStatus(statusFor(doc.getHash(), indexedHashSet, notSearchable)));

        } catch (Exception e) {
            // Any exception here, including one thrown after some re-index tasks were queued,
            // marks every document UNVERIFIED; tasks already queued keep running.
            log.warn("Failed to verify documents in RAG service, returning unverified list", e);
            documents.forEach(doc -> doc.setIndexStatus(INDEX_STATUS_UNVERIFIED));
        }

        return documents;
    }

    private String statusFor(String hash, Set<String> indexedHashSet, Set<String> notSearchable) {
        // Precedence: indexed first, then failed conversion, otherwise RE_INDEXING.
        if (indexedHashSet.contains(hash)) {
            return INDEX_STATUS_INDEXED;
        }
        if (notSearchable.contains(hash)) {
            return INDEX_STATUS_NOT_SEARCHABLE;
        }
        return INDEX_STATUS_RE_INDEXING;
    }

    private Set<String> findConversionFailedHashesSafely(Collection<String> hashes) {
        // An empty list skips the remote call.
        if (hashes.isEmpty()) {
            return Set.of();
        }
        try {
            // On failure the caller treats every hash as convertible, which makes those documents
            // re-index candidates.
            return entityDocumentRagIndexingService.findConversionFailedHashes(hashes);
        } catch (Exception e) {
            log.warn("Failed to check conversion-failed status for documents, assuming none", e);
            return Set.of();
        }
    }

    /**
     * Triggers background re-indexing for documents not in RAG service. At most
     * {@link #MAX_CONCURRENT_REINDEXES} documents are loaded at once; when more are
     * missing, the least-recently-attempted go first, so repeated calls advance
     * through a large backlog instead of hammering the same few. Documents that just
     * failed a trigger are skipped while they cool down (see
     * {@link #REINDEX_FAILURE_COOLDOWN}); unspent slots are intentional (defer, not
     * queue). Progress surfaces through the status field on the next call.
     */
    private void triggerAsyncReindexing(List<VisiDocumentDto> missingDocs) {
        // Example: five missing documents with one slot already taken start at most one task; the
        // rest are left for a later call rather than queued.
        int triggered = 0;
        for (VisiDocumentDto doc : leastRecentlyAttemptedFirst(missingDocs)) {
            // The cooldown is checked before a slot is claimed, so a cooling document never holds
            // a slot.
            if (failedRecently(doc.getHash()) || !claimReindexSlot(doc.getHash())) {
                continue;
            }
            // Record the attempt order for the next call's sort.
            lastReindexAttempt.put(doc.getHash(), reindexAttemptSequence.incrementAndGet());
            // The slot claimed above is released by the task itself when it ends.
            visiTaskExecutor.execute(() -> reindexAndReleaseSlot(doc));
            triggered++;
        }
        log.info("Triggered async re-indexing for {} of {} missing documents", triggered, missingDocs.size());
    }

    private List<VisiDocumentDto> leastRecentlyAttemptedFirst(List<VisiDocumentDto> missingDocs) {
        // Sorting uses a copy so the comparator sees fixed values while other threads update
        // attempt ranks. Example: a never attempted, b at rank 7 and c at rank 3 order as a, c, b.
        Map<String, Long> attemptSnapshot = new HashMap<>(lastReindexAttempt);
        return missingDocs.stream()
                .sorted(Comparator.comparingLong(doc -> attemptSnapshot.getOrDefault(doc.getHash(), NEVER_ATTEMPTED)))
                .toList();
    }

    /**
     * Clears an expired failure marker and reports whether this hash is still in its cooldown.
     * A newer failure written by another thread compares unequal and remains respected.
     */
    private boolean failedRecently(String hash) {
        Instant failedAt = lastReindexFailure.get(hash);
        if (failedAt == null) {
            return false;
        }
        // Example: a failure at minute 0 is still cooling at minute 4; at minute 5 or later
        // isBefore is false and the marker is cleared.
        if (clock.instant().isBefore(failedAt.plus(REINDEX_FAILURE_COOLDOWN))) {
            return true;
        }
        // Removing the observed marker avoids erasing a newer failure written while this check ran,
        // while still cleaning an expired row if duplicate triggers both observe the old instant.
        lastReindexFailure.remove(hash, failedAt);
        // The expired marker is gone, so the document is a candidate again.
        return false;
    }

    /** Synchronized so the cap is a hard limit, not a race-y soft one. */
    private synchronized boolean claimReindexSlot(String hash) {
        // Synchronizing on the service makes the size check and add one step, so two callers
        // cannot both take the last slot; release does not need the lock because it only shrinks
        // the set.
        if (reindexingHashes.size() >= MAX_CONCURRENT_REINDEXES || reindexingHashes.contains(hash)) {
            return false;
        }
        return reindexingHashes.add(hash);
    }

    /**
     * Re-indexes the document and releases its slot when done.
     */
    private void reindexAndReleaseSlot(VisiDocumentDto doc) {
        try {
            // Runs on an executor thread, separate from the request that triggered it.
            boolean success = entityDocumentRagIndexingService.reindexDocument(doc.getHash(), doc.getId(), doc.getName());
            if (success) {
                // Success clears both markers.
                lastReindexAttempt.remove(doc.getHash());
                lastReindexFailure.remove(doc.getHash());
            } else {
                // Start the cooldown so the document is not retried right away.
                lastReindexFailure.put(doc.getHash(), clock.instant());
                // Logged with the hash and id so the failing document can be found.
                log.warn("Async re-index failed for document: name={}, hash={}, nextgenId={}", doc.getName(), doc.getHash(), doc.getId());
            }
        } catch (RuntimeException e) {
            // A thrown exception also starts the cooldown, so the document is not retried right away.
            lastReindexFailure.put(doc.getHash(), clock.instant());
            throw e;
        } finally {
            // The slot is freed even when reindexDocument throws.
            reindexingHashes.remove(doc.getHash());
        }
    }

    /**
     * Fire-and-forget {@code ensureRagDocumentEntryCompleted} for RAG-confirmed hashes.
     */
    private void syncRagDocumentEntries(List<VisiDocumentDto> confirmedIndexedDocs) {
        for (VisiDocumentDto doc : confirmedIndexedDocs) {
            // One task is queued per confirmed document on every call, with no in-flight guard for
            // these tasks.
            visiTaskExecutor.execute(() -> entityDocumentRagIndexingService.ensureRagDocumentEntryCompleted(doc.getHash(), doc.getName()));
        }
    }
}
