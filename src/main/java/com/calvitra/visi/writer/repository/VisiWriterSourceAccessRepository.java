/*
 * Batch lookups about writer sources: the current processing hash of queued documents, which
 * collections a viewer may see, SharePoint RAG documents, and which RAG documents belong to which
 * collections. Each method takes a collection of ids and returns an empty result without querying
 * when it is empty. The methods share only the DSLContext and can be called in any order.
 */
package com.calvitra.visi.writer.repository;

import static com.calvitra.documentstore.db.tables.Collection.COLLECTION;
import static com.calvitra.documentstore.db.tables.CollectionDocuments.COLLECTION_DOCUMENTS;
import static com.calvitra.documentstore.db.tables.DocumentQueue.DOCUMENT_QUEUE;
import static com.calvitra.documentstore.db.tables.RagDocument.RAG_DOCUMENT;

import com.calvitra.collection.domain.CollectionViewer;
import com.calvitra.collection.domain.RagDocument;
import com.calvitra.collection.domain.RagDocumentSource;
import com.calvitra.collection.repository.CollectionAccessConditions;
import com.calvitra.queue.domain.enums.DocumentQueueProcessingStatusEnum;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
public class VisiWriterSourceAccessRepository {

    private final DSLContext dslContext;

    // Takes one queue entry per document, preferring completed and then newest; the hash is null unless it completed.
    public Map<Integer, String> liveDocumentHashes(final int workspaceId, final Collection<Integer> nextgenDocumentIds) {
        // The map stays mutable even on empty input. Ids with no undeleted queue row in the
        // workspace are absent, while ids whose chosen row isn't completed map to null.
        var result = new HashMap<Integer, String>();
        if (nextgenDocumentIds.isEmpty()) {
            return result;
        }
        final var completedPredicate = DOCUMENT_QUEUE.PROCESSING_STATUS.eq(DocumentQueueProcessingStatusEnum.COMPLETED.name());
        // DISTINCT ON keeps the first row per document id in ORDER BY order, so the ordering must
        // lead with that id. Sorting the completed flag descending puts true before false.
        // Example: document 7 has an older completed row and a newer pending row, so the completed
        // row wins.
        dslContext.select(DOCUMENT_QUEUE.NEXTGEN_DOCUMENT_ID, DOCUMENT_QUEUE.HASH, DSL.field(completedPredicate))
                .distinctOn(DOCUMENT_QUEUE.NEXTGEN_DOCUMENT_ID)
                .from(DOCUMENT_QUEUE)
                .where(DOCUMENT_QUEUE.NEXTGEN_DOCUMENT_ID.in(nextgenDocumentIds))
                .and(DOCUMENT_QUEUE.WORKSPACE_ID.eq(workspaceId))
                .and(DOCUMENT_QUEUE.DELETED_AT.isNull())
                .orderBy(DOCUMENT_QUEUE.NEXTGEN_DOCUMENT_ID,
                        DSL.field(completedPredicate).desc(),
                        DOCUMENT_QUEUE.CREATION_DATE.desc(),
                        DOCUMENT_QUEUE.ID.desc())
                .forEach(record -> result.put(record.value1(),
                        Boolean.TRUE.equals(record.value3()) && record.value2() != null ? record.value2().trim() : null));
        return result;
    }

    /**
     * Filters the requested ids down to those passing CollectionAccessConditions for the viewer.
     * Unknown or hidden ids are silently dropped, never reported.
     */
    public Set<Integer> accessibleCollections(final CollectionViewer viewer, final Collection<Integer> collectionIds) {
        if (collectionIds.isEmpty()) {
            return new HashSet<>();
        }
        return new HashSet<>(dslContext.select(COLLECTION.ID)
                .from(COLLECTION)
                .where(COLLECTION.ID.in(collectionIds))
                .and(CollectionAccessConditions.viewableBy(viewer))
                .fetch(COLLECTION.ID));
    }

    /**
     * Only rows whose source is SHAREPOINT come back; other ids are dropped. fetchInto maps the
     * selected columns onto RagDocument.
     */
    public List<RagDocument> sharepointDocuments(final Collection<Integer> ragDocumentIds) {
        if (ragDocumentIds.isEmpty()) {
            return List.of();
        }
        return dslContext.select(RAG_DOCUMENT.ID, RAG_DOCUMENT.HASH, RAG_DOCUMENT.SOURCE, RAG_DOCUMENT.TITLE,
                        RAG_DOCUMENT.SHAREPOINT_FILE_PATH_FROM_SITE, RAG_DOCUMENT.SHAREPOINT_HOST,
                        RAG_DOCUMENT.SHAREPOINT_SITE_PATH)
                .from(RAG_DOCUMENT)
                .where(RAG_DOCUMENT.ID.in(ragDocumentIds))
                .and(RAG_DOCUMENT.SOURCE.eq(RagDocumentSource.SHAREPOINT.name()))
                .fetchInto(RagDocument.class);
    }

    /**
     * Returns (collection, RAG document) pairs for the given collections. The set collapses
     * duplicate rows.
     */
    public Set<CollectionDocument> collectionMembership(final Collection<Integer> collectionIds) {
        if (collectionIds.isEmpty()) {
            return Set.of();
        }
        return new HashSet<>(dslContext.select(COLLECTION_DOCUMENTS.COLLECTION_ID, COLLECTION_DOCUMENTS.RAG_DOCUMENT_ID)
                .from(COLLECTION_DOCUMENTS)
                .where(COLLECTION_DOCUMENTS.COLLECTION_ID.in(collectionIds))
                .fetch(record -> new CollectionDocument(record.value1(), record.value2())));
    }

    public record CollectionDocument(int collectionId, int ragDocumentId) { }
}
