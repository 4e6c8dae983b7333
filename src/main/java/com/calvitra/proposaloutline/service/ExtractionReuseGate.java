/*
 * Decides whether a proposal-outline extraction can be replayed from the cache, and records new
 * extractions. find and store build the same key from document id, paragraph identity, frame and
 * the resolved provider's framework key and model, and both skip the cache when no provider can be
 * named. find deserializes stored batch outcomes from JSONB and rejects any entry with null parts.
 * store writes only complete, non-lossy runs, and only after re-reading the document's current
 * paragraph identity through the injected lookup function. Every repository or serialization
 * failure is logged and swallowed, so the pipeline runs as if no cache existed.
 */
package com.calvitra.proposaloutline.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.documentstore.db.tables.pojos.ProposalOutlineExtractionCache;
import com.calvitra.nextgen.repository.NextgenDocumentParagraphRepository;
import com.calvitra.paragraphs.ParagraphReadResult;
import com.calvitra.proposaloutline.dto.ProvenancedRequiredPoint;
import com.calvitra.proposaloutline.frame.DocumentFrame;
import com.calvitra.proposaloutline.repository.OutlineExtractionCacheRepository;
import com.calvitra.proposaloutline.source.SourceIdentityResolver;
import com.calvitra.systemaisettings.dto.ResolvedProviderSettings;
import com.calvitra.systemaisettings.dto.SystemAiSettingsResolvedDto;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import org.jooq.JSONB;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Re-reads a proposal-outline extraction from the cache, or stores one after a run.
 *
 * <p><b>Only a complete result is stored.</b> Nothing lossy or partial ever enters the cache.
 *
 * <p>A cache entry is an optimisation; failing to write one leaves the caller's outcome untouched.
 * {@link #find} follows the same rule in the other direction — an unusable entry is a cache miss
 * that leaves the pipeline exactly as it would run with no cache at all.
 */
@Slf4j
@Service
public class ExtractionReuseGate {

    private final OutlineExtractionCacheRepository cacheRepository;
    private final ObjectMapper objectMapper;

    /**
     * Looks up a document's current paragraph identity, checked just before a store.
     */
    private final Function<Integer, String> currentSourceIdentity;

    @Autowired
    public ExtractionReuseGate(OutlineExtractionCacheRepository cacheRepository,
                               ObjectMapper objectMapper,
                               SourceIdentityResolver sourceIdentityResolver) {
        // The cast fixes the method reference's target type as the Function the private
        // constructor takes, so this call can only bind there.
        this(cacheRepository, objectMapper, (Function<Integer, String>) sourceIdentityResolver::identityOf);
    }

    /**
     * Reads the current paragraph identity straight from the paragraph repository.
     */
    public ExtractionReuseGate(OutlineExtractionCacheRepository cacheRepository,
                               ObjectMapper objectMapper,
                               NextgenDocumentParagraphRepository paragraphRepository) {
        // With this wiring, store compares against whatever findParagraphIdentity returns for the
        // document id.
        this(cacheRepository, objectMapper, paragraphRepository::findParagraphIdentity);
    }

    /**
     * All construction lands here. Only the identity function varies between the public
     * constructors, and store calls it once per store attempt.
     */
    private ExtractionReuseGate(OutlineExtractionCacheRepository cacheRepository,
                                ObjectMapper objectMapper,
                                Function<Integer, String> currentSourceIdentity) {
        this.cacheRepository = cacheRepository;
        this.objectMapper = objectMapper;
        this.currentSourceIdentity = currentSourceIdentity;
    }

    /**
     * A reused extraction.
     *
     * @param outcomes the stored batch outcomes
     * @param totalBatches the batch count the extraction was stored with
     * @param firstExtractedDate when the extraction this reuse replays was first made
     */
    public record ReusedExtraction(List<ProvenancedDocumentOrganizerService.BatchOutcome> outcomes,
                                   int totalBatches,
                                   OffsetDateTime firstExtractedDate) {
    }

    /**
     * The entry for this document and reading strategy, or empty when there
     * is none or one that cannot be trusted.
     *
     * <p>An entry with null outcomes, points or verifications is not trusted,
     * and corrupt bytes are not an error. Neither fails the caller — the run
     * simply extracts afresh.
     *
     * @param workspaceId the caller's workspace, passed to the cache lookup
     */
    public Optional<ReusedExtraction> find(Integer documentId,
                                           DocumentFrame frame,
                                           Integer workspaceId,
                                           String paragraphIdentity,
                                           SystemAiSettingsResolvedDto aiSettings) {
        // A null key means the settings name no provider. That counts as a miss, and the
        // repository is never called.
        OutlineExtractionCacheKey key = keyFor(documentId, paragraphIdentity, frame, aiSettings);
        if (key == null) {
            return Optional.empty();
        }
        try {
            // The lookup is scoped by workspaceId as well as the key.
            Optional<ProposalOutlineExtractionCache> found = cacheRepository.find(key, workspaceId);
            if (found.isEmpty()) {
                return Optional.empty();
            }
            ProposalOutlineExtractionCache entry = found.get();
            // The stored JSONB text is read as a List of BatchOutcome through a constructed
            // collection type, so Jackson builds typed elements rather than maps. A parse error
            // falls to the catch below and counts as a miss.
            List<ProvenancedDocumentOrganizerService.BatchOutcome> outcomes =
                    objectMapper.readValue(entry.getBatchOutcomes().data(),
                            objectMapper.getTypeFactory().constructCollectionType(
                                    List.class, ProvenancedDocumentOrganizerService.BatchOutcome.class));
            // This check runs before the touch, so a rejected entry never has its last-used date
            // bumped.
            if (!isUsable(outcomes)) {
                // A half-written entry is a cache miss, not a failed run.
                log.warn("Ignoring unusable extraction cache entry for documentId={}: "
                        + "a batch outcome, its points, or a point's verification was null", documentId);
                return Optional.empty();
            }
            // totalBatches and firstExtractedDate come from the stored row, not from
            // outcomes.size(). A reused extraction therefore always reports the date it was first
            // made.
            ReusedExtraction reused =
                    new ReusedExtraction(outcomes, entry.getTotalBatches(), entry.getFirstExtractedDate());
            log.info("Reusing cached extraction for documentId={} ({} batch(es), first extracted {})",
                    documentId, outcomes.size(), entry.getFirstExtractedDate());
            // The touch runs after the reuse is built and logged and swallows its own errors, so
            // the outer catch can never turn an accepted entry into a miss.
            touchQuietly(entry.getId());
            return Optional.of(reused);
        } catch (Exception e) {
            log.warn("Ignoring unusable extraction cache entry for documentId={}: {}",
                    documentId, e.getMessage());
            // Catching Exception covers both the repository call and Jackson's checked
            // IOException. Only the message is logged, and the caller extracts afresh.
            return Optional.empty();
        }
    }

    private void touchQuietly(Integer cacheId) {
        // A liveness bump, not the read. A failure here must not turn a reuse the pipeline has
        // already decided to take into a miss — or worse, an exception.
        try {
            cacheRepository.touch(cacheId);
        } catch (Exception e) {
            log.warn("Could not update last_used_date for cache entry {}: {}", cacheId, e.getMessage());
        }
    }

    /**
     * Stores the batch outcomes of a run with their batch count, but only when the read was complete,
     * no outcome is null or lossy, and the document's paragraph identity has not moved meanwhile.
     */
    public void store(Integer documentId,
                      DocumentFrame frame,
                      Integer workspaceId,
                      String paragraphIdentity,
                      SystemAiSettingsResolvedDto aiSettings,
                      List<ProvenancedDocumentOrganizerService.BatchOutcome> outcomes,
                      int batchCount,
                      ParagraphReadResult read) {
        // The guards run in order: the paragraph read must be complete, at least one outcome must
        // exist, and none may be null or lossy. An empty list is refused, so a run that produced
        // no batches never creates an entry.
        if (!read.complete()
                || outcomes.isEmpty()
                || outcomes.stream().anyMatch(java.util.Objects::isNull)
                || outcomes.stream().anyMatch(ProvenancedDocumentOrganizerService.BatchOutcome::lossy)) {
            // Only a complete, non-lossy extraction is cached.
            log.info("Not caching extraction for documentId={} — incomplete", documentId);
            return;
        }
        // The key is built the same way as in find, so a stored entry is found again only under
        // the same document, identity, frame, framework and model.
        OutlineExtractionCacheKey key = keyFor(documentId, paragraphIdentity, frame, aiSettings);
        if (key == null) {
            return;
        }
        try {
            // The live identity is read after extraction. If the read saw identity "a" and the
            // document now reports "b", Objects.equals fails and nothing is written. Two nulls
            // compare equal, so that store proceeds.
            String currentIdentity = currentSourceIdentity.apply(documentId);
            if (!java.util.Objects.equals(paragraphIdentity, currentIdentity)) {
                log.info("Skipping cache store for documentId={}: paragraph identity moved "
                        + "from {} to {} while this run was reading it — caching it now would "
                        + "key a stale extraction under the document's current rows",
                        documentId, paragraphIdentity, currentIdentity);
                return;
            }
            // The outcomes are serialized to a JSON string and wrapped as JSONB alongside the
            // caller's batchCount, which find later returns as totalBatches.
            cacheRepository.save(key, workspaceId,
                    JSONB.valueOf(objectMapper.writeValueAsString(outcomes)), batchCount);
        } catch (Exception e) {
            // Failures in the identity lookup, in serialization and in the save all end here; the
            // run's own result is unaffected.
            log.warn("Could not cache extraction for documentId={}: {}", documentId, e.getMessage());
        }
    }

    /**
     * Drops every cached extraction for a document after a content change, so the next run
     * re-extracts from the document's new content instead of replaying the old one's extraction.
     *
     * <p>Runs in its own transaction. A failure here is logged and leaves the cache stale rather
     * than failing the caller.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void invalidateForDocument(Integer documentId, Integer workspaceId) {
        try {
            // The single id is wrapped in a list for the batch delete. The returned row count,
            // which may be zero, is only logged.
            int deleted = cacheRepository.deleteForDocuments(List.of(documentId), workspaceId);
            log.info("Invalidated {} cached extraction(s) for documentId={} after a content change",
                    deleted, documentId);
        } catch (Exception e) {
            log.warn("Could not invalidate cached extractions for documentId={}: {}", documentId, e.getMessage());
        }
    }

    /**
     * allMatch is true on an empty stream, so an empty outcomes list, or an outcome with an empty
     * points list, passes this check. store never writes an empty list.
     */
    private boolean isUsable(List<ProvenancedDocumentOrganizerService.BatchOutcome> outcomes) {
        // Every outcome, its points list, each point and each point's verification must be present.
        return outcomes.stream().allMatch(outcome ->
                outcome != null
                        && outcome.points() != null
                        && outcome.points().stream().allMatch(point -> point != null && point.verification() != null));
    }

    private OutlineExtractionCacheKey keyFor(Integer documentId,
                                             String paragraphIdentity,
                                             DocumentFrame frame,
                                             SystemAiSettingsResolvedDto aiSettings) {
        // The key needs a provider to name. Without one there is no cache to read or write, so this
        // degrades to no cache access rather than a failed run.
        if (!ResolvedProviderSettings.isNameable(aiSettings)) {
            // Callers treat null as having no cache: find returns empty and store returns without
            // writing.
            return null;
        }
        // The framework's property key and the model are part of the key. Switching either one
        // produces a different key, so older entries are no longer found.
        return OutlineExtractionCacheKey.of(
                documentId,
                paragraphIdentity,
                frame,
                aiSettings.getFramework().getPropertyKey(),
                aiSettings.getSettings().getModel(),
                3);
    }
}
