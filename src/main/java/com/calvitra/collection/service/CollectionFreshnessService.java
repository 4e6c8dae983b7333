/*
 * Runs a freshness pass over the documents of the chat's selected collections before an answer is
 * built, then returns the content hashes the answer should draw on. Control moves in a fixed
 * order. Viewable collections are loaded. Each SharePoint doc is classified as drifted, excluded
 * or matched, using the verification cache or a remote hash check. The RAG engine is asked which
 * remaining hashes it still holds. Unconvertible missing docs are excluded. Drifted or missing
 * docs are re-indexed one at a time under a striped per-document lock. All of these steps share
 * the in-memory collections list, whose document entries are swapped for reloaded copies after
 * each heal. Every step emits SSE events on the request session, and a heal or exclusion always
 * ends with one terminal event.
 */
package com.calvitra.collection.service;

import com.google.common.util.concurrent.Striped;
import com.calvitra.collection.domain.Collection;
import com.calvitra.collection.domain.CollectionDocumentRef;
import com.calvitra.collection.domain.CollectionViewer;
import com.calvitra.collection.domain.RagDocument;
import com.calvitra.collection.domain.RagDocumentSource;
import com.calvitra.collection.domain.RagDocumentStatusEnum;
import com.calvitra.collection.domain.RequestContext;
import com.calvitra.collection.domain.ResolvedCollectionSources;
import com.calvitra.collection.domain.SharepointDocumentIndexEvent;
import com.calvitra.collection.domain.SharepointHashCheck;
import com.calvitra.collection.event.RagDocumentReindexEvent;
import com.calvitra.collection.exception.CollectionRefreshFailedException;
import com.calvitra.collection.exception.SharepointReindexException;
import com.calvitra.collection.repository.CollectionRepository;
import com.calvitra.collection.repository.RagDocumentRepository;
import com.calvitra.docrepostarter.responses.Site;
import com.calvitra.rag.service.RagApiService;
import com.calvitra.sse.transientstream.RequestSession;
import com.calvitra.visi.sse.VisiChatEvent;

import io.micrometer.core.instrument.MeterRegistry;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Pre-answer freshness pass for collection-backed chat. Before the answer is built, every SharePoint document
 * in the selected collections is verified against SharePoint (unless a cached verified hash still matches) and
 * every document's indexed hash is checked for presence in the RAG engine. Drifted or missing documents are
 * re-indexed inline, emitting progress SSE events.
 *
 * <p>Deleted, forbidden, unverifiable and unconvertible documents are left out of the prompt and reported as
 * skipped files. Re-index failures are collected per file. When no selected document remains usable, a
 * {@code reindex-failed} event is sent, the session is completed and a {@link CollectionRefreshFailedException}
 * listing every failed file is thrown; otherwise a {@code reindex-completed} event is sent whenever something
 * was re-indexed or excluded.
 *
 * <p>The returned {@link ResolvedCollectionSources} carries the deduplicated RAG content hashes, the document
 * references for answer rendering, and the names of any docs excluded as unsearchable.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class CollectionFreshnessService {

    // SSE event names emitted to the chat client.
    private static final String EVENT_REINDEX_STARTED = "visi-chat-reindex-started-event";
    /**
     * The started event carries fileCount and files, and each progress event carries one file with
     * a status of started, completed or failed. The failed and completed events are mutually
     * exclusive terminal events, and at most one of them is sent per pass.
     */
    private static final String EVENT_REINDEX_PROGRESS = "visi-chat-reindex-file-progress-event";
    private static final String EVENT_REINDEX_FAILED = "visi-chat-reindex-failed-event";
    private static final String EVENT_REINDEX_COMPLETED = "visi-chat-reindex-completed-event";

    // Message for a doc whose SharePoint hash check itself failed.
    private static final String MSG_CANNOT_VERIFY = "Could not verify this file with SharePoint";

    // Message for a doc excluded from the prompt because it could not be converted to a searchable form.
    private static final String MSG_NOT_SEARCHABLE = "This document could not be converted for search.";

    // Metric tag names.
    private static final String TAG_OUTCOME = "outcome";
    /**
     * Used as the tag key on the exclusion counter, with values deleted, forbidden or
     * failed_check. NOT_SEARCHABLE exclusions and the default branch of the classification switch
     * are not counted there.
     */
    private static final String TAG_REASON = "reason";
    private static final String TAG_CAUSE = "cause";
    private static final String TAG_SOURCE = "source";

    // Counted when a SharePoint doc is excluded from the prompt, tagged by reason.
    private static final String METRIC_SHAREPOINT_EXCLUSION = "collection.sharepoint.exclusion";
    // SSE payload keys for per-doc entries.
    private static final String KEY_RAG_DOCUMENT_ID = "ragDocumentId";
    /**
     * Shared by docItem, failedItems and buildSkippedItems, so every per-file entry in the
     * started, progress, failed and completed payloads exposes the same id and title keys.
     */
    private static final String KEY_TITLE = "title";

    private final CollectionRepository collectionRepository;
    /**
     * Builds the CollectionViewer passed to the repository, so collection lookups are filtered by
     * workspace user and workspace.
     */
    private final CollectionViewers collectionViewers;
    private final RagDocumentRepository ragDocumentRepository;
    private final CollectionService collectionService;
    private final RagDocumentProcessingService ragDocumentProcessingService;
    /**
     * Holds the last hash verified against SharePoint for each workspace user and doc id. A stored
     * value only counts as a hit when it equals the doc's current hash.
     */
    private final SharepointHashVerificationCache cache;
    // Used to ask the RAG engine which indexed hashes it still holds.
    private final RagApiService ragApiService;

    // Field-injected; not part of the constructor.
    @Autowired
    private MeterRegistry meterRegistry;

    /**
     * Per-RagDocument heal lock. Concurrent chats that need to heal the same document serialize here so one
     * re-indexes it and the other's post-acquire re-check short-circuits. Stripe collisions only cost a
     * needless wait.
     */
    private static final int LOCK_STRIPES = 256;
    /**
     * Striped.lock gives a fixed pool of 256 locks, and get(id) always maps the same id to the
     * same lock. Two different ids may share a stripe, which only serialises their heals.
     */
    private final Striped<Lock> documentLocks = Striped.lock(LOCK_STRIPES);

    /**
     * Runs the pre-answer freshness pass and resolves the content-hash set to ground the answer. Progress and
     * terminal events are emitted on {@code session}.
     */
    public ResolvedCollectionSources refreshAndResolveSources(List<Integer> collectionIds,
            RequestContext context, RequestSession<VisiChatEvent> session) {
        // The returned list is the mutable working state for the whole pass.
        // updateDocInCollections later swaps healed copies into it, which is how resolveSources
        // sees post-heal hashes.
        List<Collection> collections = loadAuthorizedCollections(collectionIds, context);

        // Must run before the presence check, because classifyMissingFromIndex skips every id
        // already excluded here (deleted, forbidden or unverifiable docs are never re-indexed).
        Classification classification = classifySharepointDocs(collections, context);
        Set<Integer> driftedIds = classification.driftedIds();
        // This map is later extended in place by excludeUnconvertibleDocuments, and its insertion
        // order becomes the order of skippedFiles in the terminal payload.
        Map<Integer, ExcludedDoc> excludedById = classification.excludedById();

        // Docs missing from the index are re-indexed, except FAILED docs that could never be converted:
        // those are excluded from the prompt and reported as skipped.
        Set<Integer> missingIds = new LinkedHashSet<>(
                classifyMissingFromIndex(collections, excludedById.keySet()));
        // Relies on the copy into a LinkedHashSet above, because it removes ids from missingIds
        // and classifyMissingFromIndex may return the immutable Set.of().
        excludeUnconvertibleDocuments(collections, driftedIds, missingIds, excludedById);

        // Takes the union of drifted and missing ids. A doc in both sets appears once and is later
        // given both causes.
        List<RagDocument> needsReindex = collectNeedsReindex(collections, driftedIds, missingIds);

        // When nothing needs healing, no heal-started event with files is sent, and the empty
        // HealResult leaves every later failedIds filter a no-op.
        HealResult heal = needsReindex.isEmpty()
                ? HealResult.empty()
                : healDocuments(needsReindex, driftedIds, missingIds, context, collections, session);

        // Skip reindex events when nothing was re-indexed or excluded, but always send a terminal event
        // when something was.
        boolean hasUserFacingReport = !needsReindex.isEmpty() || !excludedById.isEmpty();
        if (hasUserFacingReport) {
            // Only exclusions happened, so an empty started event (fileCount 0) is sent first, and
            // the client always sees started before the terminal event.
            if (needsReindex.isEmpty()) {
                notify(session, EVENT_REINDEX_STARTED, startedPayload(List.of()));
            }
            // Hard-fail only when no selected document is left that is neither excluded nor failed.
            boolean nothingUsable = collections.stream().flatMap(c -> c.getDocuments().stream())
                    .noneMatch(d -> !excludedById.containsKey(d.getId()) && !heal.failedIds().contains(d.getId()));
            // For example, with docs 1 and 2 selected, doc 1 excluded as FORBIDDEN and doc 2
            // failing its heal, nothing is usable and the request fails. If doc 2 had healed, the
            // completed event would list doc 2 as succeeded and doc 1 as skipped.
            if (nothingUsable) {
                notify(session, EVENT_REINDEX_FAILED, failedPayload(heal.failures(), excludedById.values()));
                // The session is completed before throwing, so the client stream is closed even
                // though no answer follows. The exception carries only heal failures; exclusions
                // reach the client through the failed event's skippedFiles.
                session.complete(VisiChatEvent.complete());
                throw new CollectionRefreshFailedException(heal.failures());
            }
            // Includes docs whose under-lock re-check found nothing left to heal, since
            // healDocument reports those as completed rather than failed.
            List<RagDocument> succeeded = needsReindex.stream()
                    .filter(d -> !heal.failedIds().contains(d.getId()))
                    .toList();
            notify(session, EVENT_REINDEX_COMPLETED, completedPayload(succeeded, heal.failures(), excludedById.values()));
        }

        return resolveSources(collections, heal, excludedById);
    }

    /** Dedup content hashes across collections, excluding docs that failed to heal and docs excluded from the
     *  prompt (deleted/forbidden/unverifiable/unsearchable). Docs without a hash are skipped. */
    private ResolvedCollectionSources resolveSources(List<Collection> collections, HealResult heal,
                                                     Map<Integer, ExcludedDoc> excludedById) {
        Set<Integer> failedIds = heal.failedIds();
        Set<Integer> excludedIds = excludedById.keySet();
        List<CollectionDocumentRef> documents = new ArrayList<>();
        // The LinkedHashSet deduplicates hashes across all collections while keeping first-seen
        // order, and it is also the gate for adding a document reference.
        Set<String> seenHashes = new LinkedHashSet<>();
        for (Collection collection : collections) {
            for (RagDocument document : collection.getDocuments()) {
                if (failedIds.contains(document.getId()) || excludedIds.contains(document.getId())) {
                    continue;
                }
                // The ref is built from the collection being iterated, so a doc in several
                // collections is referenced under the first collection where its hash is first
                // seen.
                CollectionDocumentRef ref = CollectionDocumentRef.of(collection, document);
                // For example, if docs 5 and 9 share hash a1, doc 5's ref is added and doc 9 is
                // dropped because add returns false. A doc with a null hash contributes neither a
                // hash nor a ref.
                if (ref.hash() != null && seenHashes.add(ref.hash())) {
                    documents.add(ref);
                }
            }
        }
        // List.copyOf snapshots the hashes in insertion order as an immutable list.
        return new ResolvedCollectionSources(List.copyOf(seenHashes), documents, unsearchableDocumentNames(excludedById));
    }

    /** Distinct, non-null titles of the docs excluded from the prompt because they could not be converted
     *  for search. */
    private static List<String> unsearchableDocumentNames(Map<Integer, ExcludedDoc> excludedById) {
        // A LinkedHashSet is used so that two excluded docs with the same title are named once, in
        // map order (classification exclusions first, then unconvertible ones).
        Set<String> names = new LinkedHashSet<>();
        excludedById.values().stream()
                .filter(excluded -> excluded.reason() == ExclusionReason.NOT_SEARCHABLE)
                .map(ExcludedDoc::title)
                .filter(Objects::nonNull)
                .forEach(names::add);
        return List.copyOf(names);
    }

    /**
     * Classifies every SharePoint doc in {@code collections}: a remote MISMATCH is recorded as drifted, while
     * NOT_FOUND, FORBIDDEN and CHECK_FAILED docs are excluded from the prompt. Non-SharePoint docs are skipped.
     */
    private Classification classifySharepointDocs(List<Collection> collections, RequestContext context) {
        Set<Integer> drifted = new LinkedHashSet<>();
        Map<Integer, ExcludedDoc> excluded = new LinkedHashMap<>();
        // Docs proven healthy by a fresh MATCH this pass; stamped below. Cache hits are not added, as they
        // prove nothing about current reachability.
        Set<Integer> matched = new LinkedHashSet<>();
        // Read once and used as the cache key for every doc in this pass.
        int workspaceUserId = context.getWorkspaceUserId();
        for (Collection c : collections) {
            for (RagDocument doc : c.getDocuments()) {
                classifyOneSharepointDoc(doc, context, workspaceUserId, drifted, excluded, matched);
            }
        }
        // Runs once after the whole loop, so every fresh MATCH is stamped in a single batch call
        // rather than one call per doc.
        stampLastProcessed(matched);
        return new Classification(drifted, excluded);
    }

    /**
     * Batch-stamps {@code last_processed} on every doc that proved healthy via a fresh MATCH this pass.
     * Best-effort: a stamp failure is logged and swallowed.
     */
    private void stampLastProcessed(Set<Integer> matchedIds) {
        // Skips the repository call entirely when no doc matched, for example when every
        // SharePoint doc was a cache hit.
        if (matchedIds.isEmpty()) {
            return;
        }
        try {
            // A failure here leaves the classification result untouched; drift and exclusion
            // decisions are already made.
            ragDocumentRepository.updateLastProcessedBatch(matchedIds);
        } catch (Exception e) {
            log.warn("Failed to stamp last_processed for {} document(s) — continuing", matchedIds.size(), e);
        }
    }

    /**
     * Classifies one SharePoint doc. A cached verified hash equal to the doc's hash short-circuits the check;
     * otherwise SharePoint is asked and the result is recorded into {@code drifted}, {@code excluded} or
     * {@code matched}.
     */
    private void classifyOneSharepointDoc(RagDocument doc, RequestContext context, int workspaceUserId,
            Set<Integer> drifted, Map<Integer, ExcludedDoc> excluded, Set<Integer> matched) {
        if (doc.getSource() != RagDocumentSource.SHAREPOINT) {
            return;
        }
        // A cached hash that differs from the stored hash counts as a miss. For example, cached a1
        // against a doc hash of b2 forces a remote check, so a doc re-indexed since its last
        // verification is checked again.
        Optional<String> cached = cache.getVerifiedHash(workspaceUserId, doc.getId());
        boolean cacheHit = cached.isPresent() && cached.get().equals(doc.getHash());
        // Counted before the short-circuit, so every SharePoint doc visited is counted exactly
        // once as either hit or miss.
        meterRegistry.counter("collection.sharepoint.hash_check.invoked",
                "cache", cacheHit ? "hit" : "miss").increment();
        if (cacheHit) {
            return;
        }
        // Remote checks run one at a time in collection order. A doc in two collections passes
        // through here once per collection, but drifted, matched and excluded are keyed by id, so
        // the repeats collapse.
        SharepointHashCheck check = collectionService.checkSharepointHash(doc, context);
        // The tag is the enum name in lower case, for example CHECK_FAILED becomes check_failed.
        meterRegistry.counter("collection.sharepoint.hash_check.result",
                "outcome", check.result().name().toLowerCase()).increment();
        applyHashCheckResult(doc, check, workspaceUserId, drifted, excluded, matched);
    }

    /**
     * Puts each doc into at most one of drifted, excluded or matched for this outcome. Only MATCH
     * writes to the cache, and only exclusions carry a user-facing message.
     */
    private void applyHashCheckResult(RagDocument doc, SharepointHashCheck check, int workspaceUserId,
            Set<Integer> drifted, Map<Integer, ExcludedDoc> excluded, Set<Integer> matched) {
        switch (check.result()) {
            case MATCH -> {
                matched.add(doc.getId());
                // Records the hash just confirmed remotely, so later passes can skip the remote
                // call for as long as the stored hash stays the same.
                cache.recordVerified(workspaceUserId, doc.getId(), doc.getHash());
            }
            // A drifted doc is neither excluded nor cached here; healDocument re-checks it under
            // the lock before re-indexing.
            case MISMATCH -> drifted.add(doc.getId());
            case NOT_FOUND -> {
                // Deleted from SharePoint — exclude rather than fail the whole request.
                excluded.put(doc.getId(), ExcludedDoc.of(doc, ExclusionReason.DELETED, check.reason()));
                // Deleted and forbidden exclusions carry the check's own reason as their message,
                // which may be null.
                meterRegistry.counter(METRIC_SHAREPOINT_EXCLUSION, TAG_REASON, "deleted").increment();
            }
            case FORBIDDEN -> {
                // No access for this user — exclude rather than fail the whole request.
                excluded.put(doc.getId(), ExcludedDoc.of(doc, ExclusionReason.FORBIDDEN, check.reason()));
                meterRegistry.counter(METRIC_SHAREPOINT_EXCLUSION, TAG_REASON, "forbidden").increment();
            }
            // Unverifiable: excluded from the prompt; the request continues.
            case CHECK_FAILED -> {
                // Uses the fixed MSG_CANNOT_VERIFY text instead of check.reason(), so skippedFiles
                // shows a stable message for unverifiable docs.
                excluded.put(doc.getId(), ExcludedDoc.of(doc, ExclusionReason.FAILED_CHECK, MSG_CANNOT_VERIFY));
                meterRegistry.counter(METRIC_SHAREPOINT_EXCLUSION, TAG_REASON, "failed_check").increment();
                log.warn("SharePoint hash check failed for document id={} — excluding from prompt", doc.getId());
            }
            // Any other outcome is treated as unverifiable: excluded from the prompt with a warning.
            default -> {
                // Mirrors CHECK_FAILED in the skipped-file entry, but does not increment the
                // exclusion counter.
                excluded.put(doc.getId(), ExcludedDoc.of(doc, ExclusionReason.FAILED_CHECK, MSG_CANNOT_VERIFY));
                log.warn("Unhandled SharepointHashCheckResult={} for document id={} — excluding", check.result(), doc.getId());
            }
        }
    }

    /**
     * Excludes docs that could never be converted and are missing from the index, so they do not reach the
     * prompt, and drops them from {@code missingIds} so the heal pass does not re-index them.
     */
    private void excludeUnconvertibleDocuments(List<Collection> collections, Set<Integer> driftedIds,
                                               Set<Integer> missingIds, Map<Integer, ExcludedDoc> excludedById) {
        // A doc listed in several collections is visited more than once. putIfAbsent and remove
        // make the repeat visits no-ops.
        for (Collection c : collections) {
            for (RagDocument doc : c.getDocuments()) {
                if (isUnconvertibleAndMissing(doc, driftedIds, missingIds)) {
                    // Ids already in excludedById were skipped by the presence check and so are
                    // never in missingIds. putIfAbsent therefore mainly guards against the same
                    // doc appearing in several collections.
                    excludedById.putIfAbsent(doc.getId(), ExcludedDoc.of(doc, ExclusionReason.NOT_SEARCHABLE, MSG_NOT_SEARCHABLE));
                    // Dropping the id keeps collectNeedsReindex from selecting it. A drifted
                    // unconvertible doc never reaches this line and is still re-indexed.
                    missingIds.remove(doc.getId());
                }
            }
        }
    }

    /**
     * True when the doc failed conversion, has status FAILED, is not a drift-heal target, and the presence
     * check classified it missing.
     */
    private static boolean isUnconvertibleAndMissing(RagDocument doc, Set<Integer> driftedIds, Set<Integer> missingIds) {
        // For example, a doc flagged conversion-failed with status FAILED that is missing but not
        // drifted is excluded as NOT_SEARCHABLE. If it had also drifted, it would be re-indexed,
        // and a successful heal would clear the flag in clearConversionFailure.
        return doc.isConversionFailed()
                && doc.getStatus() == RagDocumentStatusEnum.FAILED
                && !driftedIds.contains(doc.getId())
                && missingIds.contains(doc.getId());
    }

    /**
     * Asks the RAG engine which of the selected docs' hashes it still holds and returns the ids of the docs it
     * does not. Excluded docs and docs without a hash are skipped.
     *
     * <p>Fails open: if the engine call throws, no doc is treated as missing.
     */
    private Set<Integer> classifyMissingFromIndex(List<Collection> collections, Set<Integer> excludedIds) {
        // Null-hash docs are filtered out here, so they can never be classified as missing and are
        // never healed for presence.
        List<RagDocument> allDocs = collections.stream()
                .flatMap(c -> c.getDocuments().stream())
                .filter(d -> !excludedIds.contains(d.getId()))
                .filter(d -> {
                    if (d.getHash() == null) {
                        log.debug("Skipping presence check for document id={} — null hash", d.getId());
                        return false;
                    }
                    return true;
                })
                .toList();
        // Avoids calling the engine with an empty hash list when every doc was excluded or had no
        // hash.
        if (allDocs.isEmpty()) {
            return Set.of();
        }
        // Dedupe hashes so a hash shared by several docs is checked only once.
        List<String> allHashes = allDocs.stream().map(RagDocument::getHash).distinct().toList();

        meterRegistry.counter("collection.rag.presence_check.invoked").increment();
        List<String> presentHashes;
        try {
            // The engine receives each distinct hash once and returns the subset it still holds.
            presentHashes = ragApiService.indexedDocuments(allHashes);
            meterRegistry.counter("collection.rag.presence_check.outcome", "outcome", "success").increment();
        } catch (Exception e) {
            // Fail open: proceed with no missing-from-index docs.
            log.warn("RAG presence check failed — proceeding with no missing-from-index docs (fail-open): {}", e.getMessage());
            meterRegistry.counter("collection.rag.presence_check.outcome", "outcome", "check_failed").increment();
            // Failing open means only drifted docs can be healed in this pass, and the request
            // still goes on to the answer.
            return Set.of();
        }
        // A HashSet is used so each per-doc presence lookup is constant time.
        Set<String> presentSet = new HashSet<>(presentHashes);
        Set<Integer> missing = new LinkedHashSet<>();
        for (RagDocument doc : allDocs) {
            boolean present = presentSet.contains(doc.getHash());
            // Counted per doc rather than per hash, so two docs sharing a missing hash add two to
            // the missing count.
            meterRegistry.counter("collection.rag.presence_check.documents",
                    "presence", present ? "present" : "missing").increment();
            if (!present) {
                missing.add(doc.getId());
            }
        }
        return missing;
    }

    /** Distinct {@link RagDocument}s whose id is in either the drift or the missing-from-index set, in
     *  collection order (a doc present in several collections appears once). */
    private List<RagDocument> collectNeedsReindex(List<Collection> collections,
                                                  Set<Integer> driftedIds, Set<Integer> missingIds) {
        // A LinkedHashSet keeps the union free of duplicates for a doc that is both drifted and
        // missing.
        Set<Integer> all = new LinkedHashSet<>();
        all.addAll(driftedIds);
        all.addAll(missingIds);
        if (all.isEmpty()) {
            return List.of();
        }
        // Makes sure a doc present in several collections is healed once, using the RagDocument
        // object from its first occurrence.
        Set<Integer> seen = new HashSet<>();
        List<RagDocument> result = new ArrayList<>();
        for (Collection c : collections) {
            for (RagDocument doc : c.getDocuments()) {
                if (all.contains(doc.getId()) && seen.add(doc.getId())) {
                    result.add(doc);
                }
            }
        }
        return result;
    }

    /** Emits reindex-started, drives the per-doc reindex loop, and collects failures. The caller decides
     *  whether the whole request fails. */
    private HealResult healDocuments(List<RagDocument> needsReindex, Set<Integer> driftedIds,
                                     Set<Integer> missingIds, RequestContext context,
                                     List<Collection> collections, RequestSession<VisiChatEvent> session) {
        // The started event lists files in heal order, and the per-file progress events follow in
        // the same order.
        notify(session, EVENT_REINDEX_STARTED, startedPayload(needsReindex));

        List<CollectionRefreshFailedException.FailedFile> failures =
                runReindexLoop(needsReindex, driftedIds, missingIds, context, collections, session);

        // needsReindex holds distinct docs and healDocument adds at most one failure per doc, so
        // each failed id appears once.
        Set<Integer> failedIds = failures.stream()
                .map(CollectionRefreshFailedException.FailedFile::ragDocumentId)
                .collect(Collectors.toSet());
        return new HealResult(failedIds, failures);
    }

    private List<CollectionRefreshFailedException.FailedFile> runReindexLoop(List<RagDocument> needsReindex,
                                                                             Set<Integer> driftedIds, Set<Integer> missingIds,
                                                                             RequestContext context, List<Collection> collections,
                                                                             RequestSession<VisiChatEvent> session) {
        List<CollectionRefreshFailedException.FailedFile> failures = new ArrayList<>();
        for (RagDocument doc : needsReindex) {
            // For example, doc 7 in both sets gets DRIFT and MISSING_FROM_INDEX, and it is tagged
            // both in metrics.
            EnumSet<ReindexCause> causes = causesFor(doc.getId(), driftedIds, missingIds);
            // Docs are healed sequentially and each call releases its lock before returning, so
            // this thread never holds more than one stripe at a time.
            healDocument(doc, causes, context, collections, session, failures);
        }
        return failures;
    }

    private static EnumSet<ReindexCause> causesFor(int docId, Set<Integer> driftedIds, Set<Integer> missingIds) {
        // The set is never empty for docs from needsReindex, since every id there came from one of
        // the two sets.
        EnumSet<ReindexCause> causes = EnumSet.noneOf(ReindexCause.class);
        if (driftedIds.contains(docId)) {
            causes.add(ReindexCause.DRIFT);
        }
        if (missingIds.contains(docId)) {
            causes.add(ReindexCause.MISSING_FROM_INDEX);
        }
        return causes;
    }

    private static String causeTag(EnumSet<ReindexCause> causes) {
        boolean drift = causes.contains(ReindexCause.DRIFT);
        boolean missing = causes.contains(ReindexCause.MISSING_FROM_INDEX);
        // Examples: DRIFT alone gives drift, MISSING_FROM_INDEX alone gives missing_from_index,
        // and both together give both.
        if (drift && missing) {
            return "both";
        }
        return drift ? "drift" : "missing_from_index";
    }

    /**
     * Under the doc's lock, re-checks its hash (if the cause was drift) and/or its presence (if it was missing
     * from the index) and re-indexes it only when still needed. Emits a file-started frame before re-indexing
     * and a file-completed or file-failed frame at the end. Failures are collected, never thrown, so one bad
     * file does not abort the batch.
     */
    private void healDocument(RagDocument doc, EnumSet<ReindexCause> causes, RequestContext context,
                              List<Collection> collections, RequestSession<VisiChatEvent> session,
                              List<CollectionRefreshFailedException.FailedFile> failures) {
        // The lock is acquired before the try, so the finally block only unlocks a lock that is
        // actually held.
        Lock lock = documentLocks.get(doc.getId());
        lock.lock();
        // Computed outside the try so the failure counter can use it. sourceTag stays null until
        // the doc is reloaded, hence the unknown fallback below.
        String causeTag = causeTag(causes);
        String sourceTag = null;
        try {
            // Reloads under the lock so a hash or status written by another request that healed
            // this doc first is visible. A doc that has since disappeared becomes a per-file
            // failure.
            RagDocument fresh = ragDocumentRepository.getDocumentById(doc.getId())
                    .orElseThrow(() -> new IllegalStateException("RagDocument " + doc.getId() + " vanished between classification and lock-acquired"));
            sourceTag = fresh.getSource().name().toLowerCase();

            // Captured before verifyDriftStillPresent, which may overwrite fresh's hash with the
            // remote one.
            String oldHash = fresh.getHash();
            // The drift re-check is only attempted for SharePoint docs with a DRIFT cause. A
            // NOT_FOUND, FORBIDDEN or CHECK_FAILED re-check throws and lands in the catch as a
            // failed file.
            boolean stillNeedsDriftHeal = causes.contains(ReindexCause.DRIFT)
                    && fresh.getSource() == RagDocumentSource.SHAREPOINT
                    && verifyDriftStillPresent(fresh, context, collections);
            // Uses fresh's current hash, which for a doc with both causes is already the remote
            // hash taken over by the drift re-check.
            boolean stillNeedsPresenceHeal = causes.contains(ReindexCause.MISSING_FROM_INDEX)
                    && verifyStillMissing(fresh);
            // For example, if another chat re-indexed this doc while this thread waited, the
            // re-check returns MATCH or present and no second re-index runs.
            if (!stillNeedsDriftHeal && !stillNeedsPresenceHeal) {
                // Already healed (e.g. by another request while we waited for the lock) — skip the re-index
                // but still emit completed so the client resolves the file.
                notify(session, EVENT_REINDEX_PROGRESS, progressPayload(doc, "completed", null));
                return;
            }
            // Counted only when a re-index actually starts, not when the re-check short-circuits.
            meterRegistry.counter("collection.rag.reindex.triggered",
                    "cause", causeTag, "source", sourceTag).increment();
            notify(session, EVENT_REINDEX_PROGRESS, progressPayload(doc, "started", null));

            // Processing is synchronous, so the doc is indexed before the answer is built. Any
            // exception from processing is reported as this file's failure.
            switch (fresh.getSource()) {
                case SHAREPOINT -> ragDocumentProcessingService.processSharepointDocumentSync(
                        buildSharepointReindexEvent(fresh, context, collections));
                case LOCAL -> ragDocumentProcessingService.processLocalDocumentSync(
                        buildLocalReindexEvent(fresh, context, collections));
                // Other sources are not re-indexed here.
                default -> {
                }
            }

            // For example, an old hash of a1 with a re-checked remote hash of b2 persists b2. A
            // presence-only heal never changes the hash, so nothing is written.
            boolean hashChangedDuringDrift = !Objects.equals(oldHash, fresh.getHash());
            if (hashChangedDuringDrift) {
                // Persist the remote hash picked up by the drift re-check.
                ragDocumentRepository.updateHash(doc.getId(), fresh.getHash());
            }
            // Runs only after processing succeeded, so a doc that still fails conversion keeps its
            // FAILED state.
            clearConversionFailure(fresh);
            // Swaps the reloaded copy into every collection, so resolveSources grounds the answer
            // on the new hash.
            updateDocInCollections(collections, fresh);
            if (fresh.getSource() == RagDocumentSource.SHAREPOINT) {
                // Caching the post-heal hash lets the next pass skip the remote check for this
                // doc.
                cache.recordVerified(context.getWorkspaceUserId(), doc.getId(), fresh.getHash());
            }
            meterRegistry.counter("collection.rag.reindex.outcome",
                    "outcome", "success", "cause", causeTag, "source", sourceTag).increment();
            notify(session, EVENT_REINDEX_PROGRESS, progressPayload(doc, "completed", null));
        } catch (Exception e) {
            // The failure entry uses the originally classified doc's title and source, because
            // fresh may never have loaded.
            log.error("Re-index failed for document {} in chat flow: {}", doc.getId(), e.getMessage(), e);
            meterRegistry.counter("collection.rag.reindex.outcome",
                    "outcome", "failure", "cause", causeTag,
                    "source", sourceTag == null ? "unknown" : sourceTag).increment();
            // The reason is the exception message, which may be null.
            failures.add(new CollectionRefreshFailedException.FailedFile(
                    doc.getId(), doc.getTitle(), e.getMessage(), doc.getSource().name()));
            notify(session, EVENT_REINDEX_PROGRESS, progressPayload(doc, "failed", e.getMessage()));
        } finally {
            lock.unlock();
        }
    }

    /**
     * Re-checks {@code fresh}'s hash under the lock. Returns true if still drifted (taking over the remote
     * hash), false if it now matches. Throws on NOT_FOUND, FORBIDDEN or CHECK_FAILED.
     */
    private boolean verifyDriftStillPresent(RagDocument fresh, RequestContext context, List<Collection> collections) {
        // A second remote call made under the lock; the first result, from classification, may be
        // stale by now.
        SharepointHashCheck recheck = collectionService.checkSharepointHash(fresh, context);
        return switch (recheck.result()) {
            case MATCH -> {
                // MATCH here means the doc was healed elsewhere. The reloaded copy replaces the
                // in-memory one, so its stored hash is the one resolved.
                updateDocInCollections(collections, fresh);
                cache.recordVerified(context.getWorkspaceUserId(), fresh.getId(), fresh.getHash());
                yield false;
            }
            // Unlike classification, a doc that disappears or becomes forbidden at this stage
            // becomes a failed file, not a skipped one.
            case NOT_FOUND -> throw new SharepointReindexException(
                    recheck.reason() != null ? recheck.reason() : "File no longer exists in SharePoint");
            case FORBIDDEN -> throw new SharepointReindexException(
                    recheck.reason() != null ? recheck.reason() : "You no longer have access to this file");
            case CHECK_FAILED -> throw new SharepointReindexException(MSG_CANNOT_VERIFY);
            default -> {
                // Covers MISMATCH and any other result. Fresh takes the remote hash, so the
                // re-index and the later updateHash use it.
                fresh.setHash(recheck.remoteHash());
                yield true;
            }
        };
    }

    /**
     * Under-lock presence re-check: false if the engine now holds the doc's hash. Fails open: on any error it
     * logs a warning and assumes the doc is still missing.
     */
    private boolean verifyStillMissing(RagDocument fresh) {
        try {
            // Sends a single-hash request for just this doc.
            List<String> present = ragApiService.indexedDocuments(List.of(fresh.getHash()));
            return !present.contains(fresh.getHash());
        } catch (Exception e) {
            log.warn("Under-lock presence re-check failed for document {} — assuming still missing: {}",
                    fresh.getId(), e.getMessage());
            // Assuming the doc is still missing means a failed re-check costs an extra re-index
            // rather than leaving the doc out of the index.
            return true;
        }
    }

    /** Builds the SharePoint re-index event for {@code doc} from the request context and its owning
     *  collection. */
    private SharepointDocumentIndexEvent buildSharepointReindexEvent(RagDocument doc, RequestContext context, List<Collection> collections) {
        // The owning collection is the first collection in the request that holds this id,
        // matching the occurrence collectNeedsReindex kept.
        Collection owning = collections.stream()
                .filter(c -> c.getDocuments().stream().anyMatch(d -> d.getId() == doc.getId()))
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("No owning collection found for document id=" + doc.getId()));
        // Builds the Site from the doc's stored SharePoint site path and host.
        Site site = new Site(doc.getSharepointSitePath(), "", doc.getSharepointHost());
        // A null owning-collection title is passed as an empty string. The last argument is passed
        // as null.
        SharepointDocumentIndexEvent event = new SharepointDocumentIndexEvent(
                context.getUsername(),
                context.getWorkspaceId(),
                context.getWorkspaceUserId(),
                doc,
                context.getJobStore(),
                doc.getTitle(),
                owning.getTitle() == null ? "" : owning.getTitle(),
                owning.getId(),
                site,
                context.getAccessTokenResponse(),
                null);
        // The add-in token id is set after construction because the constructor does not take it.
        event.setAddinSharepointTokenId(context.getAddinSharepointTokenId());
        return event;
    }

    /** Builds the local re-index event for {@code doc} from the request context and its owning collection's
     *  title and id. */
    private RagDocumentReindexEvent buildLocalReindexEvent(RagDocument doc, RequestContext context, List<Collection> collections) {
        // Uses the same first-owning-collection lookup as the SharePoint builder.
        Collection owning = collections.stream()
                .filter(c -> c.getDocuments().stream().anyMatch(d -> d.getId() == doc.getId()))
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("No owning collection found for document id=" + doc.getId()));
        // Argument order differs from the SharePoint event: the collection title and id come
        // before the document title.
        return new RagDocumentReindexEvent(
                context.getUsername(),
                context.getWorkspaceUserId(),
                context.getJobStore(),
                doc,
                owning.getTitle() == null ? "" : owning.getTitle(),
                owning.getId(),
                doc.getTitle(),
                null);
    }

    /** After a successful re-index, marks a doc previously flagged as conversion-failed COMPLETED and clears
     *  the flag on the in-memory copy. */
    private void clearConversionFailure(RagDocument fresh) {
        // Docs without the conversion-failed flag keep their status unchanged.
        if (!fresh.isConversionFailed()) {
            return;
        }
        // Persisted before the in-memory update. If this call throws, the doc is reported as a
        // failed file even though processing already finished.
        ragDocumentRepository.updateDocumentStatus(fresh, RagDocumentStatusEnum.COMPLETED);
        fresh.setStatus(RagDocumentStatusEnum.COMPLETED);
        fresh.setConversionFailed(false);
    }

    /** Replaces the in-memory copy of {@code fresh} in every collection that still references it. */
    private void updateDocInCollections(List<Collection> collections, RagDocument fresh) {
        for (Collection c : collections) {
            // replaceAll needs mutable document lists and matches by id, so every collection
            // holding this doc sees the same reloaded object.
            c.getDocuments().replaceAll(d -> d.getId() == fresh.getId() ? fresh : d);
        }
    }

    // ─── SSE payload shapes ───────────────────────────────────────────────────

    private Map<String, Object> startedPayload(List<RagDocument> needsReindex) {
        // For example, two docs give fileCount 2 and two entries of ragDocumentId, title and
        // source. An empty list gives fileCount 0 and an empty files list.
        List<Map<String, Object>> items = new ArrayList<>(needsReindex.size());
        for (RagDocument d : needsReindex) {
            items.add(docItem(d));
        }
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("fileCount", needsReindex.size());
        root.put("files", items);
        return root;
    }

    private Map<String, Object> progressPayload(RagDocument doc, String status, String reason) {
        // docItem builds a new map each call, so adding status and reason changes no other
        // payload. The reason is null for started and completed.
        Map<String, Object> payload = docItem(doc);
        payload.put("status", status);
        payload.put("reason", reason);
        return payload;
    }

    private Map<String, Object> failedPayload(List<CollectionRefreshFailedException.FailedFile> failures,
                                              java.util.Collection<ExcludedDoc> excluded) {
        // The failed payload has no succeededFiles key, because it is only sent when nothing
        // usable remains.
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("failedFiles", failedItems(failures));
        root.put("skippedFiles", buildSkippedItems(excluded));
        return root;
    }

    private Map<String, Object> completedPayload(List<RagDocument> succeeded,
                                                 List<CollectionRefreshFailedException.FailedFile> failures,
                                                 java.util.Collection<ExcludedDoc> excluded) {
        List<Map<String, Object>> succeededItems = new ArrayList<>(succeeded.size());
        for (RagDocument d : succeeded) {
            succeededItems.add(docItem(d));
        }
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("succeededFiles", succeededItems);
        root.put("failedFiles", failedItems(failures));
        root.put("skippedFiles", buildSkippedItems(excluded));
        return root;
    }

    /**
     * The source is the enum name, for example SHAREPOINT, matching what ExcludedDoc stores.
     */
    private Map<String, Object> docItem(RagDocument d) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put(KEY_RAG_DOCUMENT_ID, d.getId());
        item.put(KEY_TITLE, d.getTitle());
        item.put("source", d.getSource().name());
        return item;
    }

    private List<Map<String, Object>> failedItems(List<CollectionRefreshFailedException.FailedFile> failures) {
        List<Map<String, Object>> items = new ArrayList<>(failures.size());
        for (CollectionRefreshFailedException.FailedFile f : failures) {
            Map<String, Object> item = new LinkedHashMap<>();
            // FailedFile already stores the source as an enum name string.
            item.put(KEY_RAG_DOCUMENT_ID, f.ragDocumentId());
            item.put(KEY_TITLE, f.title());
            item.put("source", f.source());
            item.put("reason", f.reason());
            items.add(item);
        }
        return items;
    }

    private List<Map<String, Object>> buildSkippedItems(java.util.Collection<ExcludedDoc> excluded) {
        List<Map<String, Object>> skippedItems = new ArrayList<>(excluded.size());
        for (ExcludedDoc x : excluded) {
            // ragDocumentId/title/source plus reason (the ExclusionReason name) and message.
            Map<String, Object> item = new LinkedHashMap<>();
            item.put(KEY_RAG_DOCUMENT_ID, x.docId());
            item.put(KEY_TITLE, x.title());
            item.put("source", x.source());
            // The reason is the ExclusionReason name, for example NOT_SEARCHABLE, while message
            // holds the user-facing text.
            item.put("reason", x.reason().name());
            item.put("message", x.message());
            skippedItems.add(item);
        }
        return skippedItems;
    }

    /** Emits a named SSE data event on the session. */
    private void notify(RequestSession<VisiChatEvent> session, String eventName, Object payload) {
        // Every SSE frame in this service goes through here, wrapped as a named data event.
        session.emit(VisiChatEvent.data(eventName, payload));
    }

    // ─── collection loading ───────────────────────────────────────────────────

    /**
     * Loads each selected collection viewable by the workspace user, loading its documents when they are not
     * already present. Collections that are not viewable are logged and left out of the answer, so one
     * unviewable id does not block the others.
     */
    private List<Collection> loadAuthorizedCollections(List<Integer> ids, RequestContext context) {
        // The viewer is built once and reused for every collection id.
        CollectionViewer viewer = collectionViewers.of(context.getWorkspaceUserId(), context.getWorkspaceId());
        List<Collection> result = new ArrayList<>(ids.size());
        for (Integer id : ids) {
            collectionRepository.getCollectionById(id, viewer).ifPresentOrElse(collection -> {
                // Documents are only fetched when the list is null; an already-present empty list
                // is kept as is.
                if (collection.getDocuments() == null) {
                    collection.setDocuments(ragDocumentRepository.getDocumentsForCollection(collection.getId()));
                }
                result.add(collection);
            }, () -> log.info("Collection {} is not viewable by workspace user {}; leaving it out of the answer",
                    id, context.getWorkspaceUserId()));
        }
        // The order follows the requested ids. A repeated id adds the collection twice, and later
        // id and hash dedup absorbs the repeat.
        return result;
    }

    /**
     * A doc can carry both causes at once, which is why causes are passed as an EnumSet.
     */
    private enum ReindexCause { DRIFT, MISSING_FROM_INDEX }

    /** Why a doc was left out of the prompt rather than re-indexed. */
    private enum ExclusionReason { DELETED, FORBIDDEN, FAILED_CHECK, NOT_SEARCHABLE }

    /** A doc left out of the prompt — deleted, forbidden, unverifiable, or unsearchable — with the metadata
     *  needed to report it in the skipped-files SSE. */
    private record ExcludedDoc(int docId, String title, String source, ExclusionReason reason, String message) {
        /**
         * The source is captured as a name string when the exclusion is recorded.
         */
        static ExcludedDoc of(RagDocument doc, ExclusionReason reason, String message) {
            return new ExcludedDoc(doc.getId(), doc.getTitle(), doc.getSource().name(), reason, message);
        }
    }

    /** Result of the SharePoint classification pass: docs whose remote hash drifted and docs excluded. */
    private record Classification(Set<Integer> driftedIds, Map<Integer, ExcludedDoc> excludedById) {}

    /** Outcome of the heal pass: ids that failed re-index plus the per-file failure details. */
    private record HealResult(Set<Integer> failedIds,
                              List<CollectionRefreshFailedException.FailedFile> failures) {
        /**
         * An empty result means no failures, so every filter on failedIds keeps everything.
         */
        static HealResult empty() {
            return new HealResult(Set.of(), List.of());
        }
    }
}
