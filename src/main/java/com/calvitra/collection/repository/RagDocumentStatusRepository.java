package com.calvitra.collection.repository;

import static com.calvitra.documentstore.db.Tables.RAG_DOCUMENT;
import static com.calvitra.documentstore.db.tables.RagDocumentStatus.RAG_DOCUMENT_STATUS;
import static org.jooq.impl.DSL.select;
import static org.jooq.impl.DSL.selectOne;
import static org.jooq.impl.DSL.val;

import com.calvitra.collection.domain.RagDocument;
import com.calvitra.collection.domain.RagDocumentStatus;
import com.calvitra.collection.domain.RagDocumentStatusEnum;

import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

/**
 * The current status of each collection document ({@code rag_document_status}, one row per
 * document): every write replaces the document's row.
 */
@Repository
@RequiredArgsConstructor
public class RagDocumentStatusRepository {

  private final DSLContext dslContext;

  public void createStatusForDocument(RagDocument document, RagDocumentStatusEnum status) {
    upsert(document.getId(), status);
  }

  /** Writes the status; a status for a document that no longer exists is dropped. */
  public void saveDocumentQueueStatus(RagDocumentStatus status) {
    if (status.getRagDocumentId() == null || status.getStatus() == null) {
      return;
    }
    upsert(status.getRagDocumentId(), status.getStatus());
  }

  public Optional<RagDocumentStatus> findMostRecentByRagDocumentId(Integer ragDocumentId) {
    return dslContext.selectFrom(RAG_DOCUMENT_STATUS)
        .where(RAG_DOCUMENT_STATUS.RAG_DOCUMENT_ID.eq(ragDocumentId))
        .fetchOptional()
        .map(row -> RagDocumentStatus.builder()
            .ragDocumentId(row.getRagDocumentId())
            .status(RagDocumentStatusEnum.valueOf(row.getStatus()))
            .build());
  }

  /** The status of each of the documents that has one. */
  public List<RagDocumentStatus> getLatestStatusOfAllDocumentsFromCollection(List<RagDocument> documents) {
    return documents.stream()
        .map(document -> findMostRecentByRagDocumentId(document.getId()))
        .flatMap(Optional::stream)
        .toList();
  }

  private void upsert(int ragDocumentId, RagDocumentStatusEnum status) {
    // Inserted only while the document exists, so a late status of a deleted document is dropped.
    dslContext.insertInto(RAG_DOCUMENT_STATUS, RAG_DOCUMENT_STATUS.RAG_DOCUMENT_ID, RAG_DOCUMENT_STATUS.STATUS)
        .select(select(val(ragDocumentId, RAG_DOCUMENT_STATUS.RAG_DOCUMENT_ID), val(status.name(), RAG_DOCUMENT_STATUS.STATUS))
            .whereExists(selectOne().from(RAG_DOCUMENT).where(RAG_DOCUMENT.ID.eq(ragDocumentId))))
        .onConflict(RAG_DOCUMENT_STATUS.RAG_DOCUMENT_ID)
        .doUpdate()
        .set(RAG_DOCUMENT_STATUS.STATUS, status.name())
        .execute();
  }
}
