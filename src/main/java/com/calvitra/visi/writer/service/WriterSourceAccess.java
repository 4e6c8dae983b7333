/*
 * Computes a per-chat Granted snapshot that answers which cited and selected sources may still be
 * used. check gathers document and collection ids from every turn's items and from the saved
 * selection. It then asks the repository which collections the user can view, what those
 * collections hold, and the current hashes of the gathered documents. Finally it has
 * WriterSharepointAccess rule out cited collection documents that SharePoint no longer produces.
 * The projection code then queries Granted item by item. Any id not gathered here is unknown to it
 * and comes out as unusable, and a database failure makes everything unusable.
 */
package com.calvitra.visi.writer.service;

import com.calvitra.collection.domain.RagDocument;
import com.calvitra.collection.service.CollectionViewers;
import com.calvitra.visi.dto.CitationSource;
import com.calvitra.visi.writer.dto.WriterSourceSelection;
import com.calvitra.visi.writer.dto.WriterTurnSources;
import com.calvitra.visi.writer.repository.VisiWriterSourceAccessRepository;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jooq.exception.DataAccessException;
import org.springframework.stereotype.Component;

/**
 * Decides which of a chat's sources can still be read, as of now.
 *
 * <p>Access is loaded once for a whole chat and handed in. SharePoint sources are additionally
 * checked against SharePoint itself through {@link WriterSharepointAccess}.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class WriterSourceAccess {

    private final VisiWriterSourceAccessRepository repository;
    private final WriterSharepointAccess sharepointAccess;
    private final CollectionViewers collectionViewers;

    /**
     * @param liveDocumentHashes document id → the hash it carries now; absent means the document
     *                           is no longer available
     */
    public record Granted(
            Map<Integer, String> liveDocumentHashes,
            Set<Integer> accessibleCollections,
            Set<VisiWriterSourceAccessRepository.CollectionDocument> collectionMembership,
            Set<Integer> unreadableDocuments) {

        /**
         * All sets and the map are empty, so every canUse answers false and every currentHash
         * answers null.
         */
        public static final Granted NOTHING = new Granted(
                Collections.emptyMap(), Collections.emptySet(), Collections.emptySet(), Collections.emptySet());

        /**
         * Kinds are compared against the enum names as strings; any other kind, including null,
         * falls through to false.
         */
        public boolean canUse(WriterTurnSources.Item item) {
            if (CitationSource.SourceKind.ATTACHED.name().equals(item.kind())) {
                // An attached source is usable while its document is still held.
                return liveDocumentHashes.containsKey(item.documentId());
            }
            if (CitationSource.SourceKind.COLLECTION.name().equals(item.kind())) {
                // Usable only while the collection is accessible, still holds the document,
                // and SharePoint has not reported the document unreadable.
                return item.collectionId() != null
                        && item.documentId() != null
                        && accessibleCollections.contains(item.collectionId())
                        && collectionMembership.contains(new VisiWriterSourceAccessRepository.CollectionDocument(
                                item.collectionId(), item.documentId()))
                        && !unreadableDocuments.contains(item.documentId());
            }
            return false;
        }

        /** The hash to send a source for, or null if it is no longer held. */
        public String currentHash(WriterSourceSelection.Document document) {
            // The returned hash is the current one, which may differ from the hash recorded when
            // the source was selected.
            return liveDocumentHashes.get(document.documentId());
        }

        public boolean canUse(WriterSourceSelection.Collection collection) {
            // Unlike a cited collection item, a selected collection needs only access, not any
            // particular membership or SharePoint result.
            return accessibleCollections.contains(collection.collectionId());
        }

        /** How many of a collection's files are actually held now. */
        public int documentCountIn(int collectionId) {
            // Linear scan over all membership pairs; for example, pairs (4,10), (4,11) and (5,10)
            // give 2 for collection 4.
            return (int) collectionMembership.stream().filter(m -> m.collectionId() == collectionId).count();
        }
    }

    public Granted check(
            int workspaceId,
            int workspaceUserId,
            Collection<WriterTurnSources> turnSources,
            WriterSourceSelection selection) {
        // Ids of attached and selected documents, the only ones whose live hashes are loaded.
        Set<Integer> documentIds = new HashSet<>();
        // Every collection id seen in any item or in the selection, narrowed later to the
        // accessible ones.
        Set<Integer> collectionIds = new HashSet<>();
        // Documents cited through a collection; they feed only the SharePoint check, not the hash
        // lookup.
        Set<Integer> collectionDocumentIds = new HashSet<>();
        // Documents cited through a collection are gathered separately for the SharePoint check.
        turnSources.stream()
                .flatMap(turn -> turn.items().stream())
                .forEach(item -> {
                    if (CitationSource.SourceKind.ATTACHED.name().equals(item.kind())
                            && item.documentId() != null) {
                        documentIds.add(item.documentId());
                    }
                    // Any item carrying a collection id contributes it, whatever its kind.
                    if (item.collectionId() != null) {
                        collectionIds.add(item.collectionId());
                        if (item.documentId() != null) {
                            collectionDocumentIds.add(item.documentId());
                        }
                    }
                });
        // Selected documents are included so that restore can find their current hash.
        selection.documents().stream()
                .map(WriterSourceSelection.Document::documentId)
                .filter(Objects::nonNull)
                .forEach(documentIds::add);
        selection.collections().stream()
                .map(WriterSourceSelection.Collection::collectionId)
                .filter(Objects::nonNull)
                .forEach(collectionIds::add);

        try {
            // Access is re-derived for the caller in this workspace.
            Set<Integer> accessible = repository.accessibleCollections(
                    collectionViewers.of(workspaceUserId, workspaceId), collectionIds);
            Set<VisiWriterSourceAccessRepository.CollectionDocument> membership =
                    repository.collectionMembership(accessible);
            return new Granted(
                    repository.liveDocumentHashes(workspaceId, documentIds),
                    accessible,
                    membership,
                    unreadableSharepointDocuments(workspaceId, workspaceUserId, collectionDocumentIds, membership));
        } catch (DataAccessException | org.springframework.dao.DataAccessException e) {
            // Hide every source instead of failing the whole chat.
            log.warn("Could not check access to a Visi Writer chat's sources; treating them as unavailable", e);
            // Every canUse answers false, so all sources show as unavailable rather than the
            // request failing.
            return Granted.NOTHING;
        }
    }

    /**
     * The SharePoint files, cited in this chat and still held by a collection, that SharePoint
     * can no longer produce.
     */
    private Set<Integer> unreadableSharepointDocuments(
            int workspaceId,
            int workspaceUserId,
            Set<Integer> citedDocumentIds,
            Set<VisiWriterSourceAccessRepository.CollectionDocument> membership) {
        // Only cited documents still held by an accessible collection are probed; cited {1,2,3}
        // with members {2,3,4} leaves {2,3}.
        Set<Integer> members = new HashSet<>();
        membership.forEach(m -> members.add(m.ragDocumentId()));
        members.retainAll(citedDocumentIds);
        // Narrows those candidates to the repository's SharePoint documents; the others are never
        // marked unreadable here.
        List<RagDocument> sharepointSources = repository.sharepointDocuments(members);
        Set<Integer> unreadable = new HashSet<>();
        sharepointSources.forEach(doc -> unreadable.add(doc.getId()));
        // Starts from every SharePoint candidate and removes those reported readable, so one
        // skipped by the live-check cap or for lack of sign-in stays unreadable.
        unreadable.removeAll(sharepointAccess.readable(workspaceId, workspaceUserId, sharepointSources));
        return unreadable;
    }
}
