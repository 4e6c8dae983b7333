/*
 * Builds the single document scope a retrieval request searches from two inputs: conversation
 * collections, which the freshness service refreshes and resolves to hashes and document refs, and
 * attachment ids, which are first filtered to those visible in the workspace and then looked up as
 * referenced documents. The two hash lists are merged without duplicates. A per-hash citation map
 * is built from both document lists, with collection entries written last so they win for shared
 * hashes.
 */
package com.calvitra.visi.service;

import com.calvitra.collection.domain.CollectionDocumentRef;
import com.calvitra.collection.domain.RequestContext;
import com.calvitra.collection.domain.ResolvedCollectionSources;
import com.calvitra.collection.service.CollectionFreshnessService;
import com.calvitra.sse.transientstream.RequestSession;
import com.calvitra.visi.dto.CitationSource;
import com.calvitra.visi.repository.VisiDocumentRepository;
import com.calvitra.visi.sse.VisiChatEvent;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Resolves the document scope a RAG request searches. Collection sources and
 * workspace attachments are both resolved and collapsed into a single scope.
 *
 * <p>Callers get one {@link ResolvedRetrievalSources} carrying the merged,
 * de-duplicated hashes, the attachment hashes, whether the sources were mixed,
 * the per-hash citation sources, the resolved collection sources and the
 * attached documents.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class RetrievalSourceResolver {

    private final CollectionFreshnessService collectionFreshnessService;
    private final VisiDocumentRepository visiDocumentRepository;

    /**
     * Resolve the combined RAG scope.
     *
     * <p><b>Collections</b> are resolved and their source documents refreshed.
     * <b>Attachments</b> are the requested {@code documentIds}, kept only when
     * visible in the given workspace. When both are present their hashes are
     * merged (de-duplicated).
     *
     * @param documentIds   requested attachment ids (may be null/empty)
     * @param collectionIds conversation collection ids (may be null/empty)
     * @param ctx           request context
     * @param workspaceId   workspace scope for the attachment lookup
     * @param session       request session, or {@code null}
     */
    public ResolvedRetrievalSources resolve(
            List<String> documentIds,
            List<Integer> collectionIds,
            RequestContext ctx,
            Integer workspaceId,
            RequestSession<VisiChatEvent> session) {

        // Null and empty lists are treated alike, so a caller may pass either to mean that none
        // were requested.
        boolean hasCollections = collectionIds != null && !collectionIds.isEmpty();
        boolean hasAttachments = documentIds != null && !documentIds.isEmpty();
        // With nothing requested, the shared EMPTY result is returned and neither the freshness
        // service nor the repository is called.
        if (!hasCollections && !hasAttachments) {
            return ResolvedRetrievalSources.EMPTY;
        }

        // The freshness service is only invoked when collections were requested; otherwise the
        // EMPTY sources supply an empty hash list and no documents.
        ResolvedCollectionSources collectionSources = hasCollections
                ? collectionFreshnessService.refreshAndResolveSources(collectionIds, ctx, session)
                : ResolvedCollectionSources.EMPTY;
        List<String> collectionHashes = collectionSources.hashes();

        // Only attachments visible in the workspace are kept.
        List<String> attachmentHashes = hasAttachments
                ? authorizedInWorkspace(documentIds, workspaceId)
                : List.of();

        // Mixed is judged on the hashes that survived resolution, not on what was requested: if
        // every requested attachment is filtered out of the workspace, the result is not mixed
        // even though documentIds was non-empty.
        boolean mixed = !attachmentHashes.isEmpty() && !collectionHashes.isEmpty();
        if (mixed) {
            log.info("RAG pipeline: mixed-source retrieval, {} document hash(es) + {} collection hash(es)",
                    attachmentHashes.size(), collectionHashes.size());
        }

        // De-duplicate: a doc can be both a collection member and
        // individually attached.
        LinkedHashSet<String> all = new LinkedHashSet<>(attachmentHashes);
        // Insertion order is kept, so attachments come first and new collection hashes follow; for
        // example, attachments [a, b] and collection [b, c] give [a, b, c].
        all.addAll(collectionHashes);

        // Only the workspace-filtered hashes are looked up, so the attached documents and their
        // citation entries never include a hash dropped above; the lookup is skipped entirely when
        // none remain.
        List<VisiDocumentRepository.ReferencedDocument> attachedDocuments = attachmentHashes.isEmpty()
                ? List.of()
                : visiDocumentRepository.resolveReferencedDocuments(attachmentHashes, workspaceId);
        return new ResolvedRetrievalSources(
                List.copyOf(all),
                attachmentHashes,
                mixed,
                buildSourcesByHash(collectionSources, attachedDocuments),
                collectionSources,
                attachedDocuments);
    }

    /**
     * The requested attachments visible in the workspace. Logs how many
     * requested hashes were dropped.
     */
    private List<String> authorizedInWorkspace(List<String> documentIds, Integer workspaceId) {
        List<String> authorized = visiDocumentRepository.filterHashesInWorkspace(documentIds, workspaceId);
        // The warning fires only when the filtered list is shorter, and the dropped count is the
        // plain size difference.
        if (authorized.size() < documentIds.size()) {
            log.warn("Dropped {} of {} requested document hashes not visible in workspace {}",
                    documentIds.size() - authorized.size(), documentIds.size(), workspaceId);
        }
        return authorized;
    }

    /**
     * Per-document provenance for citation grouping, keyed by source hash.
     * Attachments are inserted first so a collection document that is also
     * individually attached overrides with the collection label.
     */
    private static Map<String, CitationSource> buildSourcesByHash(
            ResolvedCollectionSources collectionSources,
            List<VisiDocumentRepository.ReferencedDocument> attachedDocuments) {
        // A plain HashMap is enough because entries are read by hash and iteration order is not
        // relied on; callers receive the immutable copy made below.
        Map<String, CitationSource> byHash = new HashMap<>();
        for (VisiDocumentRepository.ReferencedDocument doc : attachedDocuments) {
            byHash.put(doc.hash(), CitationSource.fromAttached(doc));
        }
        for (CollectionDocumentRef doc : collectionSources.documents()) {
            byHash.put(doc.hash(), CitationSource.fromCollection(doc));
        }
        return Map.copyOf(byHash);
    }
}
