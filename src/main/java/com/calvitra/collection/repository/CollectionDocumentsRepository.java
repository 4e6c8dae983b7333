/*
 * Reads and writes the COLLECTION_DOCUMENTS link rows that tie RAG documents to collections, all
 * through the injected jOOQ context. belongsTo and countDocuments only read.
 */
package com.calvitra.collection.repository;

import static com.calvitra.documentstore.db.tables.CollectionDocuments.COLLECTION_DOCUMENTS;
import static org.jooq.impl.DSL.count;

import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
public class CollectionDocumentsRepository {

  private final DSLContext dslContext;

  /**
   * Adds one link row without checking for an existing one. belongsTo reports whether the pair is
   * already linked.
   */
  public void insertNewCollectionDocument(int collectionId, int ragDocumentId) {
    dslContext
        .insertInto(COLLECTION_DOCUMENTS)
        .set(COLLECTION_DOCUMENTS.COLLECTION_ID, collectionId)
        .set(COLLECTION_DOCUMENTS.RAG_DOCUMENT_ID, ragDocumentId)
        .execute();
  }

  public boolean belongsTo(int ragDocumentId, int collectionId) {
    return dslContext.fetchExists(
        COLLECTION_DOCUMENTS,
        COLLECTION_DOCUMENTS.RAG_DOCUMENT_ID.eq(ragDocumentId)
            .and(COLLECTION_DOCUMENTS.COLLECTION_ID.eq(collectionId)));
  }

  /** How many documents each given collection holds, by collection id. A collection with none is absent from the map. */
  public Map<Integer, Integer> countDocuments(Set<Integer> collectionIds) {
    // An empty set returns at once and never sends a query with an empty IN list.
    if (collectionIds.isEmpty()) {
      return Map.of();
    }
    // For example, ids {1, 2}, where 1 has three links and 2 has none, give {1=3}.
    return dslContext
        .select(COLLECTION_DOCUMENTS.COLLECTION_ID, count())
        .from(COLLECTION_DOCUMENTS)
        .where(COLLECTION_DOCUMENTS.COLLECTION_ID.in(collectionIds))
        .groupBy(COLLECTION_DOCUMENTS.COLLECTION_ID)
        .fetchMap(COLLECTION_DOCUMENTS.COLLECTION_ID, count());
  }

  /**
   * Removes the document from every collection that holds it, not from a single one.
   */
  public void deleteCollectionDocument(int ragDocumentId) {
    dslContext
        .deleteFrom(COLLECTION_DOCUMENTS)
        .where(COLLECTION_DOCUMENTS.RAG_DOCUMENT_ID.eq(ragDocumentId))
        .execute();
  }
}
