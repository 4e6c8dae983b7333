/*
 * Reads and writes rows of a cross-run extraction cache keyed by document, workspace, paragraph
 * identity, frame hash, provider, model and prompt version. A caller looks an entry up with find,
 * reuses its stored batch outcomes and marks the entry with touch, or stores fresh outcomes with
 * save, which never overwrites an existing row. The document-level delete and the
 * earliest-extraction lookup filter only by a list of document ids and the workspace, so each
 * covers every key variant of those documents at once.
 */
package com.calvitra.proposaloutline.repository;

import com.calvitra.documentstore.db.Tables;
import com.calvitra.documentstore.db.tables.pojos.ProposalOutlineExtractionCache;
import com.calvitra.proposaloutline.service.OutlineExtractionCacheKey;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.jooq.DSLContext;
import org.jooq.JSONB;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

/** Persists the shared cross-run extraction cache. */
@Repository
@Slf4j
public class OutlineExtractionCacheRepository {

  /**
   * Shared jOOQ context; every method issues exactly one statement through it and opens no
   * transaction of its own.
   */
  private final DSLContext dslContext;

  public OutlineExtractionCacheRepository(DSLContext dslContext) {
    this.dslContext = dslContext;
  }

  /** Returns the cache row for exactly this key in this workspace, if one exists. */
  public Optional<ProposalOutlineExtractionCache> find(
      OutlineExtractionCacheKey key, Integer workspaceId) {
    // All seven key columns plus the workspace must match, so changing any one part of the key,
    // such as the prompt version, misses the older row; if more than one row matched, jOOQ's
    // fetchOneInto would throw rather than pick one.
    return Optional.ofNullable(
        dslContext
            .selectFrom(Tables.PROPOSAL_OUTLINE_EXTRACTION_CACHE)
            .where(Tables.PROPOSAL_OUTLINE_EXTRACTION_CACHE.NEXTGEN_DOCUMENT_ID
                .eq(key.documentId()))
            .and(Tables.PROPOSAL_OUTLINE_EXTRACTION_CACHE.WORKSPACE_ID.eq(workspaceId))
            .and(Tables.PROPOSAL_OUTLINE_EXTRACTION_CACHE.PARAGRAPH_IDENTITY
                .eq(key.paragraphIdentity()))
            .and(Tables.PROPOSAL_OUTLINE_EXTRACTION_CACHE.FRAME_HASH.eq(key.frameHash()))
            .and(Tables.PROPOSAL_OUTLINE_EXTRACTION_CACHE.PROVIDER.eq(key.provider()))
            .and(Tables.PROPOSAL_OUTLINE_EXTRACTION_CACHE.MODEL.eq(key.model()))
            .and(Tables.PROPOSAL_OUTLINE_EXTRACTION_CACHE.PROMPT_VERSION.eq(key.promptVersion()))
            .fetchOneInto(ProposalOutlineExtractionCache.class));
  }

  /**
   * Stores an entry. ON CONFLICT DO NOTHING keeps an already present entry, so its
   * first_extracted_date stays the date of the original extraction.
   */
  public void save(
      OutlineExtractionCacheKey key, Integer workspaceId, JSONB batchOutcomes, int totalBatches) {
    // inserted is the affected-row count: 1 for a new row, 0 when a conflict made the database
    // skip the insert, and that value picks the stored or already present wording in the log.
    int inserted =
        dslContext
            .insertInto(Tables.PROPOSAL_OUTLINE_EXTRACTION_CACHE)
            .set(Tables.PROPOSAL_OUTLINE_EXTRACTION_CACHE.NEXTGEN_DOCUMENT_ID,
                key.documentId())
            .set(Tables.PROPOSAL_OUTLINE_EXTRACTION_CACHE.WORKSPACE_ID, workspaceId)
            .set(Tables.PROPOSAL_OUTLINE_EXTRACTION_CACHE.PARAGRAPH_IDENTITY,
                key.paragraphIdentity())
            .set(Tables.PROPOSAL_OUTLINE_EXTRACTION_CACHE.FRAME_HASH, key.frameHash())
            .set(Tables.PROPOSAL_OUTLINE_EXTRACTION_CACHE.PROVIDER, key.provider())
            .set(Tables.PROPOSAL_OUTLINE_EXTRACTION_CACHE.MODEL, key.model())
            .set(Tables.PROPOSAL_OUTLINE_EXTRACTION_CACHE.PROMPT_VERSION,
                key.promptVersion())
            .set(Tables.PROPOSAL_OUTLINE_EXTRACTION_CACHE.BATCH_OUTCOMES, batchOutcomes)
            .set(Tables.PROPOSAL_OUTLINE_EXTRACTION_CACHE.TOTAL_BATCHES, totalBatches)
            .set(
                Tables.PROPOSAL_OUTLINE_EXTRACTION_CACHE.FIRST_EXTRACTED_DATE,
                OffsetDateTime.now())
            .onConflictDoNothing()
            .execute();
    log.info(
        "Extraction cache {} for documentId={} ({} batches)",
        inserted > 0 ? "stored" : "already present",
        key.documentId(),
        totalBatches);
  }

  /** Removes the cache entries of the given documents in this workspace. */
  public int deleteForDocuments(List<Integer> documentIds, Integer workspaceId) {
    // A null or empty list deletes nothing and returns 0 without a database round trip.
    if (documentIds == null || documentIds.isEmpty()) {
      return 0;
    }
    return dslContext
        .deleteFrom(Tables.PROPOSAL_OUTLINE_EXTRACTION_CACHE)
        .where(Tables.PROPOSAL_OUTLINE_EXTRACTION_CACHE.NEXTGEN_DOCUMENT_ID.in(documentIds))
        .and(Tables.PROPOSAL_OUTLINE_EXTRACTION_CACHE.WORKSPACE_ID.eq(workspaceId))
        .execute();
  }

  /** Marks an entry as used by setting its last_used_date. */
  public void touch(Integer cacheId) {
    // Targets the row by primary key alone, with no workspace filter; an unknown id updates
    // nothing and raises no error.
    dslContext
        .update(Tables.PROPOSAL_OUTLINE_EXTRACTION_CACHE)
        .set(Tables.PROPOSAL_OUTLINE_EXTRACTION_CACHE.LAST_USED_DATE, OffsetDateTime.now())
        .where(Tables.PROPOSAL_OUTLINE_EXTRACTION_CACHE.ID.eq(cacheId))
        .execute();
  }

  /** The earliest first_extracted_date among the given documents' cache entries. */
  public Optional<OffsetDateTime> findEarliestFirstExtracted(
      List<Integer> documentIds, Integer workspaceId) {
    // A null or empty list returns empty without querying, the same answer as when no cache rows
    // match.
    if (documentIds == null || documentIds.isEmpty()) {
      return Optional.empty();
    }
    // MIN over zero rows still yields one row holding NULL, which ofNullable turns into empty;
    // with entries first extracted one and three days ago, the one from three days ago is
    // returned.
    return Optional.ofNullable(
        dslContext
            .select(
                DSL.min(Tables.PROPOSAL_OUTLINE_EXTRACTION_CACHE.FIRST_EXTRACTED_DATE))
            .from(Tables.PROPOSAL_OUTLINE_EXTRACTION_CACHE)
            .where(
                Tables.PROPOSAL_OUTLINE_EXTRACTION_CACHE.NEXTGEN_DOCUMENT_ID.in(documentIds))
            .and(Tables.PROPOSAL_OUTLINE_EXTRACTION_CACHE.WORKSPACE_ID.eq(workspaceId))
            .fetchOne(0, OffsetDateTime.class));
  }

  /** Total entry count for one document, across all workspaces. */
  int countForDocument(Integer documentId) {
    // Package-private and filtered on document id alone, so rows from every workspace are counted.
    return dslContext.fetchCount(
        Tables.PROPOSAL_OUTLINE_EXTRACTION_CACHE,
        Tables.PROPOSAL_OUTLINE_EXTRACTION_CACHE.NEXTGEN_DOCUMENT_ID.eq(documentId));
  }
}
