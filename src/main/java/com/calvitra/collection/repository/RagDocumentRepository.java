/*
 * Stores and reads rag_document rows through jOOQ for a document ingestion flow. An upload inserts
 * a row in UPLOADING state, and later calls move it through statuses, assign a flow id, store the
 * file bytes and stamp last_processed. Reads fetch single rows by id or hash, batch the newest
 * state per hash, or join through collection_documents, collection and workspace_users to tie
 * documents to collections and workspaces. The only shared state is the injected DSLContext, and
 * each method runs one SQL statement.
 */
package com.calvitra.collection.repository;

import static com.calvitra.documentstore.db.Tables.COLLECTION;
import static com.calvitra.documentstore.db.Tables.RAG_DOCUMENT;
import static com.calvitra.documentstore.db.tables.CollectionDocuments.COLLECTION_DOCUMENTS;
import static com.calvitra.documentstore.db.tables.RagDocumentStatus.RAG_DOCUMENT_STATUS;
import static com.calvitra.documentstore.db.tables.WorkspaceUsers.WORKSPACE_USERS;
import static org.jooq.impl.DSL.currentOffsetDateTime;

import com.calvitra.collection.domain.CollectionViewer;
import com.calvitra.collection.domain.RagDocument;
import com.calvitra.collection.domain.RagDocumentState;
import com.calvitra.collection.domain.RagDocumentStatusEnum;
import com.calvitra.collection.domain.RagDocumentWithWorkspace;
import com.calvitra.queue.domain.FileUploadDTO;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
public class RagDocumentRepository {

  /**
   * Injected jOOQ context; Lombok generates the constructor that sets this final field.
   */
  private final DSLContext dslContext;

  /**
   * The status always starts as UPLOADING whatever the DTO holds, and the source is stored as the
   * enum constant's name; returning() brings back generated columns such as the id.
   */
  public RagDocument insertNewDocument(FileUploadDTO fileUploadDTO) {
    // Inserts a new document record and returns the inserted row.
    return dslContext.insertInto(RAG_DOCUMENT)
      .set(RAG_DOCUMENT.TITLE, fileUploadDTO.getFileName())
      .set(RAG_DOCUMENT.SOURCE, fileUploadDTO.getFileSourceEnum().name())
      .set(RAG_DOCUMENT.HASH, fileUploadDTO.getHash())
      .set(RAG_DOCUMENT.STATUS, RagDocumentStatusEnum.UPLOADING.name())
      .set(RAG_DOCUMENT.SHAREPOINT_FILE_PATH_FROM_SITE,
           fileUploadDTO.getSharepointFilePathFromSite())
      .set(RAG_DOCUMENT.SHAREPOINT_HOST, fileUploadDTO.getSharepointHost())
      .set(RAG_DOCUMENT.SHAREPOINT_SITE_PATH, fileUploadDTO.getSharepointSitePath())
      .returning()
      .fetchOne()
      .into(RagDocument.class);

  }

  /**
   * Matches FAILED rows in rag_document_status, not the rag_document.status column that
   * markConversionFailed writes.
   */
  public void deleteFailedDocuments() {
    dslContext.deleteFrom(RAG_DOCUMENT)
      .where(RAG_DOCUMENT.ID.in(dslContext.select(RAG_DOCUMENT_STATUS.RAG_DOCUMENT_ID)
                                  .from(RAG_DOCUMENT_STATUS)
                                  .where(RAG_DOCUMENT_STATUS.STATUS.eq(
                                    RagDocumentStatusEnum.FAILED.name()))))
      .execute();
  }

  public Optional<RagDocument> getDocumentById(int id) {
    var ragDocumentRecord = dslContext.select(RAG_DOCUMENT.fields())
                              .from(RAG_DOCUMENT)
                              .where(RAG_DOCUMENT.ID.eq(id))
                              .fetchOne();

    // Yields an empty Optional when no row has this id.
    return Optional.ofNullable(ragDocumentRecord).map(r -> r.into(RagDocument.class));
  }

  /**
   * Several rows may share a hash; ordering by id descending with limit 1 keeps the one with the
   * highest id. The match is exact, with no trimming as findLatestStates applies.
   */
  public Optional<RagDocument> findByHash(String hash) {
    var queryResult = dslContext.select(RAG_DOCUMENT.fields())
                        .from(RAG_DOCUMENT)
                        .where(RAG_DOCUMENT.HASH.eq(hash))
                        .orderBy(RAG_DOCUMENT.ID.desc())
                        .limit(1)
                        .fetchOne();
    return Optional.ofNullable(queryResult).map(r -> r.into(RagDocument.class));
  }

  public void updateDocumentStatus(RagDocument document, RagDocumentStatusEnum status) {
    // Only COMPLETED also clears conversion_failed and stamps last_processed. Any other status
    // leaves both columns untouched, so a flag set by markConversionFailed stays true until a
    // later COMPLETED update.
    if (status == RagDocumentStatusEnum.COMPLETED) {
      dslContext.update(RAG_DOCUMENT)
        .set(RAG_DOCUMENT.STATUS, status.name())
        .set(RAG_DOCUMENT.CONVERSION_FAILED, false)
        .set(RAG_DOCUMENT.LAST_PROCESSED, currentOffsetDateTime())
        .where(RAG_DOCUMENT.ID.eq(document.getId()))
        .execute();
    } else {
      dslContext.update(RAG_DOCUMENT)
        .set(RAG_DOCUMENT.STATUS, status.name())
        .where(RAG_DOCUMENT.ID.eq(document.getId()))
        .execute();
    }
  }

  /**
   * Sets status and the flag together; last_processed is left unchanged.
   */
  public void markConversionFailed(RagDocument document) {
    dslContext.update(RAG_DOCUMENT)
      .set(RAG_DOCUMENT.STATUS, RagDocumentStatusEnum.FAILED.name())
      .set(RAG_DOCUMENT.CONVERSION_FAILED, true)
      .where(RAG_DOCUMENT.ID.eq(document.getId()))
      .execute();
  }

  // Batched read: returns the latest-ID row's state (plus boolean flags) keyed by trimmed hash.
  // Only id, hash, status and the conversion flag are selected, so rag_document.content isn't loaded.
  public Map<String, RagDocumentState> findLatestStates(Collection<String> hashes) {
    // Returns early so no query is built for null or empty input; the result is an immutable empty
    // map.
    if (hashes == null || hashes.isEmpty()) {
      return Map.of();
    }
    // Drops nulls, trims and de-duplicates, so " abc" and "abc " collapse into one "abc" key.
    var trimmed =
      hashes.stream().filter(Objects::nonNull).map(String::trim).distinct().toList();

    var newestIdByHash = new java.util.HashMap<String, Integer>();
    var states = new java.util.HashMap<String, RagDocumentState>();

    // Compares the trimmed column, so stored hashes with surrounding whitespace still match the
    // trimmed inputs.
    dslContext
      .select(
        RAG_DOCUMENT.ID,
        RAG_DOCUMENT.HASH,
        RAG_DOCUMENT.STATUS,
        RAG_DOCUMENT.CONVERSION_FAILED)
      .from(RAG_DOCUMENT)
      .where(DSL.trim(RAG_DOCUMENT.HASH).in(trimmed))
      .forEach(
        row -> {
          // Trimmed so the map key equals the trimmed input value.
          var hash = row.get(RAG_DOCUMENT.HASH).trim();
          var id = row.get(RAG_DOCUMENT.ID);
          // Rows arrive unordered, so the highest id is tracked per hash. For example, with id 9
          // FAILED and id 5 COMPLETED for one hash, id 9 wins in either order; the MIN_VALUE
          // default lets the first row always be stored.
          if (id > newestIdByHash.getOrDefault(hash, Integer.MIN_VALUE)) {
            newestIdByHash.put(hash, id);
            // valueOf throws IllegalArgumentException if the stored status text is not an enum
            // constant; a null conversion_failed counts as false.
            states.put(
              hash,
              new RagDocumentState(
                RagDocumentStatusEnum.valueOf(row.get(RAG_DOCUMENT.STATUS)),
                Boolean.TRUE.equals(row.get(RAG_DOCUMENT.CONVERSION_FAILED))));
          }
        });

    // Hands back an unmodifiable copy of the working map.
    return Map.copyOf(states);
  }

  public void updateHash(int ragDocumentId, String newHash) {
    dslContext
      .update(RAG_DOCUMENT)
      .set(RAG_DOCUMENT.HASH, newHash)
      .where(RAG_DOCUMENT.ID.eq(ragDocumentId))
      .execute();
  }

  // Stamps rag_document.last_processed without changing status.
  public void updateLastProcessed(int ragDocumentId) {
    // currentOffsetDateTime is rendered into the SQL, so the timestamp comes from the database
    // clock.
    dslContext
      .update(RAG_DOCUMENT)
      .set(RAG_DOCUMENT.LAST_PROCESSED, currentOffsetDateTime())
      .where(RAG_DOCUMENT.ID.eq(ragDocumentId))
      .execute();
  }

  // Batch variant — one UPDATE for a set of ids instead of one per doc. Same semantics
  // as updateLastProcessed for each id.
  public void updateLastProcessedBatch(Set<Integer> ids) {
    // An empty set returns before any statement runs.
    if (ids.isEmpty()) {
      return;
    }
    dslContext
      .update(RAG_DOCUMENT)
      .set(RAG_DOCUMENT.LAST_PROCESSED, currentOffsetDateTime())
      .where(RAG_DOCUMENT.ID.in(ids))
      .execute();
  }

  public List<RagDocument> findByFlowIdAndStatus(
    String flowId, RagDocumentStatusEnum status, Integer workspaceId) {
    // Left joins keep documents with no collection link, and the list holds one entry per matching
    // join row.
    return dslContext
      .select(RAG_DOCUMENT.fields())
      .select(COLLECTION_DOCUMENTS.COLLECTION_ID)
      .from(RAG_DOCUMENT)
      .leftJoin(COLLECTION_DOCUMENTS)
      .on(RAG_DOCUMENT.ID.eq(COLLECTION_DOCUMENTS.RAG_DOCUMENT_ID))
      .leftJoin(COLLECTION)
      .on(COLLECTION_DOCUMENTS.COLLECTION_ID.eq(COLLECTION.ID))
      .leftJoin(WORKSPACE_USERS)
      .on(COLLECTION.WORKSPACE_USER_ID.eq(WORKSPACE_USERS.ID))
      .where(RAG_DOCUMENT.FLOW_ID.eq(flowId))
      .and(RAG_DOCUMENT.STATUS.eq(status.name()))
      // Return documents with no collection association (workspace_id IS NULL) as well as
      // those whose collection belongs to the requested workspace.
      .and(
        WORKSPACE_USERS.WORKSPACE_ID.isNull().or(
          WORKSPACE_USERS.WORKSPACE_ID.eq(workspaceId)))
      .fetchInto(RagDocument.class);
  }

  public List<RagDocumentWithWorkspace> findProcessingDocumentsWithWorkspace() {
    // Inner joins limit results to PROCESSING documents linked through a collection to a workspace
    // user, ordered by ascending id. A document in several collections yields one entry per
    // collection, each pairing the mapped document with that row's workspace id and user name.
    return dslContext
      .select(RAG_DOCUMENT.fields())
      .select(
        COLLECTION_DOCUMENTS.COLLECTION_ID,
        WORKSPACE_USERS.WORKSPACE_ID,
        WORKSPACE_USERS.USER_NAME)
      .from(RAG_DOCUMENT)
      .join(COLLECTION_DOCUMENTS)
      .on(RAG_DOCUMENT.ID.eq(COLLECTION_DOCUMENTS.RAG_DOCUMENT_ID))
      .join(COLLECTION)
      .on(COLLECTION_DOCUMENTS.COLLECTION_ID.eq(COLLECTION.ID))
      .join(WORKSPACE_USERS)
      .on(COLLECTION.WORKSPACE_USER_ID.eq(WORKSPACE_USERS.ID))
      .where(RAG_DOCUMENT.STATUS.eq(RagDocumentStatusEnum.PROCESSING.name()))
      .orderBy(RAG_DOCUMENT.ID.asc())
      .fetch(
        r ->
          new RagDocumentWithWorkspace(
            r.into(RagDocument.class),
            r.get(WORKSPACE_USERS.WORKSPACE_ID),
            r.get(WORKSPACE_USERS.USER_NAME)));
  }

  public void updateFlowIdAndStatus(
    List<Integer> ragDocumentIds, String flowId, RagDocumentStatusEnum status) {
    // An empty id list returns before any statement runs.
    if (ragDocumentIds.isEmpty()) {
      return;
    }
    dslContext
      .update(RAG_DOCUMENT)
      .set(RAG_DOCUMENT.FLOW_ID, flowId)
      .set(RAG_DOCUMENT.STATUS, status.name())
      .where(RAG_DOCUMENT.ID.in(ragDocumentIds))
      .execute();
  }

  public List<RagDocument> getDocumentsForCollection(int collectionId) {
    // The explicit column list leaves out content and flow_id, so the blob is never read and those
    // fields keep their default in the mapped objects.
    return dslContext
      .select(
        RAG_DOCUMENT.ID,
        RAG_DOCUMENT.TITLE,
        RAG_DOCUMENT.SOURCE,
        RAG_DOCUMENT.HASH,
        RAG_DOCUMENT.STATUS,
        RAG_DOCUMENT.CREATION_DATE,
        RAG_DOCUMENT.SHAREPOINT_FILE_PATH_FROM_SITE,
        RAG_DOCUMENT.SHAREPOINT_HOST,
        RAG_DOCUMENT.SHAREPOINT_SITE_PATH,
        RAG_DOCUMENT.CONVERSION_FAILED,
        RAG_DOCUMENT.LAST_PROCESSED)
      .from(RAG_DOCUMENT)
      .join(COLLECTION_DOCUMENTS)
      .on(RAG_DOCUMENT.ID.eq(COLLECTION_DOCUMENTS.RAG_DOCUMENT_ID))
      .where(COLLECTION_DOCUMENTS.COLLECTION_ID.eq(collectionId))
      .orderBy(RAG_DOCUMENT.ID.asc())
      .fetchInto(RagDocument.class);
  }

  public byte[] getDocumentFileContent(int ragDocumentId) {
    // Returns null when no row has this id, and also when the stored content is null.
    return dslContext
      .select(RAG_DOCUMENT.CONTENT)
      .from(RAG_DOCUMENT)
      .where(RAG_DOCUMENT.ID.eq(ragDocumentId))
      .fetchOne(RAG_DOCUMENT.CONTENT);
  }

  public void setDocumentFileContent(byte[] content, int ragDocumentId) {
    // Overwrites any existing bytes; an unknown id updates no row.
    dslContext.update(RAG_DOCUMENT)
      .set(RAG_DOCUMENT.CONTENT, content)
      .where(RAG_DOCUMENT.ID.eq(ragDocumentId))
      .execute();
  }

  public void deleteDocument(int ragDocumentId) {
    dslContext.deleteFrom(RAG_DOCUMENT)
      .where(RAG_DOCUMENT.ID.eq(ragDocumentId))
      .execute();
  }

  public void deleteDocumentsForCollection(int collectionId) {
    // Removes every document linked to the collection, including documents that are also linked to
    // other collections.
    dslContext.deleteFrom(RAG_DOCUMENT)
      .where(RAG_DOCUMENT.ID.in(dslContext.select(COLLECTION_DOCUMENTS.RAG_DOCUMENT_ID)
                                  .from(COLLECTION_DOCUMENTS)
                                  .where(COLLECTION_DOCUMENTS.COLLECTION_ID.eq(collectionId))))
      .execute();
  }

  // True if the document belongs to at least one collection the viewer may see.
  public boolean isDocumentAccessibleByWorkspaceUser(int ragDocumentId, CollectionViewer viewer) {
    // fetchExists wraps the query in EXISTS, so it is true as soon as one visible collection
    // matches. A document linked to no collection gives false.
    return dslContext.fetchExists(dslContext
      .selectOne()
      .from(COLLECTION_DOCUMENTS)
      .join(COLLECTION)
      .on(COLLECTION_DOCUMENTS.COLLECTION_ID.eq(COLLECTION.ID))
      .where(COLLECTION_DOCUMENTS.RAG_DOCUMENT_ID.eq(ragDocumentId))
      .and(CollectionAccessConditions.viewableBy(viewer)));
  }

  public void deleteRagDocumentsForWorkspaceUsersCollections(List<Integer> workspaceUserIds) {
    // Removes every document in any collection owned by one of the listed workspace users,
    // including documents that are also linked to other users' collections.
    dslContext.deleteFrom(RAG_DOCUMENT)
      .where(RAG_DOCUMENT.ID.in(
        dslContext.select(COLLECTION_DOCUMENTS.RAG_DOCUMENT_ID)
          .from(COLLECTION_DOCUMENTS)
          .join(COLLECTION)
          .on(COLLECTION_DOCUMENTS.COLLECTION_ID.eq(COLLECTION.ID))
          .where(COLLECTION.WORKSPACE_USER_ID.in(workspaceUserIds))))
      .execute();
  }
}
