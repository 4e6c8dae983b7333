/*
 * Loads, inserts, updates and deletes the documents attached to a proposal outline, with every
 * query scoped by workspace. Updates stamp modifiedDate and write every pojo column except id,
 * outline id and workspace id, so a document cannot be moved to another outline or workspace
 * through them. updateIfOutlineOwned also checks the parent proposal_outline row, so a write
 * succeeds only while the outline still names the given attempt run; a stale attempt gets 0 rows
 * back.
 */
package com.calvitra.proposaloutline.repository;

import static com.calvitra.documentstore.db.Tables.PROPOSAL_OUTLINE;
import static com.calvitra.documentstore.db.Tables.PROPOSAL_OUTLINE_DOCUMENT;

import com.calvitra.documentstore.db.tables.daos.ProposalOutlineDocumentDao;
import com.calvitra.documentstore.db.tables.pojos.ProposalOutlineDocument;
import com.calvitra.documentstore.db.tables.records.ProposalOutlineDocumentRecord;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

/** Repository for ProposalOutlineDocument database access. */
@Repository
@Slf4j
public class ProposalOutlineDocumentRepository {

  private final DSLContext dslContext;
  private final ProposalOutlineDocumentDao proposalOutlineDocumentDao;

  public ProposalOutlineDocumentRepository(DSLContext dslContext) {
    this.dslContext = dslContext;
    this.proposalOutlineDocumentDao =
        new ProposalOutlineDocumentDao(this.dslContext.configuration());
  }

  public List<ProposalOutlineDocument> findByOutlineId(
      Integer proposalOutlineId, Integer workspaceId) {
    // Ordered by id so callers see the same order on every call.
    return dslContext
        .selectFrom(PROPOSAL_OUTLINE_DOCUMENT)
        .where(PROPOSAL_OUTLINE_DOCUMENT.PROPOSAL_OUTLINE_ID.eq(proposalOutlineId))
        .and(PROPOSAL_OUTLINE_DOCUMENT.WORKSPACE_ID.eq(workspaceId))
        .orderBy(PROPOSAL_OUTLINE_DOCUMENT.ID)
        .fetchInto(ProposalOutlineDocument.class);
  }

  public void batchInsert(List<ProposalOutlineDocument> documents) {
    // Null or empty input returns early, before the log line that reads the first element.
    if (documents == null || documents.isEmpty()) {
      return;
    }
    // One timestamp serves the whole batch, so documents inserted together share the same
    // createdDate; documents that already carry a createdDate keep it. The pojos in the caller's
    // list are changed in place.
    OffsetDateTime now = OffsetDateTime.now();
    documents.forEach(
        doc -> {
          if (doc.getCreatedDate() == null) doc.setCreatedDate(now);
        });
    proposalOutlineDocumentDao.insert(documents);
    // Only the first document's outline id is logged, even if the list mixes outlines.
    log.info(
        "Inserted {} outline documents for outline {}",
        documents.size(),
        documents.get(0).getProposalOutlineId());
  }

  public int update(ProposalOutlineDocument document, Integer workspaceId) {
    // Mutates the caller's pojo, so its modifiedDate matches the value written to the row.
    document.setModifiedDate(OffsetDateTime.now());
    // newRecord marks every column copied from the pojo as changed, so the SET clause also writes
    // null fields and clears those columns.
    ProposalOutlineDocumentRecord record =
        dslContext.newRecord(PROPOSAL_OUTLINE_DOCUMENT, document);
    // Exclude immutable fields from UPDATE SET clause
    record.changed(PROPOSAL_OUTLINE_DOCUMENT.ID, false);
    record.changed(PROPOSAL_OUTLINE_DOCUMENT.PROPOSAL_OUTLINE_ID, false);
    record.changed(PROPOSAL_OUTLINE_DOCUMENT.WORKSPACE_ID, false);
    // Returns 0 when no row has this id in this workspace, which lets the caller detect a missing
    // or foreign document.
    return dslContext
        .update(PROPOSAL_OUTLINE_DOCUMENT)
        .set(record)
        .where(PROPOSAL_OUTLINE_DOCUMENT.ID.eq(document.getId()))
        .and(PROPOSAL_OUTLINE_DOCUMENT.WORKSPACE_ID.eq(workspaceId))
        .execute();
  }

  /**
   * Same as {@link #update} plus an ownership EXISTS subquery: the row is only updated while the
   * owning proposal_outline's current_attempt_run_id equals the given attempt run id.
   */
  public int updateIfOutlineOwned(
      ProposalOutlineDocument document, Integer workspaceId, UUID attemptRunId) {
    document.setModifiedDate(OffsetDateTime.now());
    ProposalOutlineDocumentRecord record =
        dslContext.newRecord(PROPOSAL_OUTLINE_DOCUMENT, document);
    record.changed(PROPOSAL_OUTLINE_DOCUMENT.ID, false);
    record.changed(PROPOSAL_OUTLINE_DOCUMENT.PROPOSAL_OUTLINE_ID, false);
    record.changed(PROPOSAL_OUTLINE_DOCUMENT.WORKSPACE_ID, false);
    // The EXISTS subquery is correlated on the updated row's proposal_outline_id; 0 rows means
    // either the document is missing or the outline's current attempt is a different run, and the
    // caller cannot tell these cases apart.
    return dslContext
        .update(PROPOSAL_OUTLINE_DOCUMENT)
        .set(record)
        .where(PROPOSAL_OUTLINE_DOCUMENT.ID.eq(document.getId()))
        .and(PROPOSAL_OUTLINE_DOCUMENT.WORKSPACE_ID.eq(workspaceId))
        .andExists(
            dslContext
                .selectOne()
                .from(PROPOSAL_OUTLINE)
                .where(PROPOSAL_OUTLINE.ID.eq(PROPOSAL_OUTLINE_DOCUMENT.PROPOSAL_OUTLINE_ID))
                .and(PROPOSAL_OUTLINE.WORKSPACE_ID.eq(workspaceId))
                .and(PROPOSAL_OUTLINE.CURRENT_ATTEMPT_RUN_ID.eq(attemptRunId)))
        .execute();
  }

  public void deleteByOutlineId(Integer proposalOutlineId, Integer workspaceId) {
    // Removes all documents of the outline in one statement; the deleted count is only logged at
    // debug level.
    int deleted =
        dslContext
            .deleteFrom(PROPOSAL_OUTLINE_DOCUMENT)
            .where(PROPOSAL_OUTLINE_DOCUMENT.PROPOSAL_OUTLINE_ID.eq(proposalOutlineId))
            .and(PROPOSAL_OUTLINE_DOCUMENT.WORKSPACE_ID.eq(workspaceId))
            .execute();
    log.debug("Deleted {} outline documents for outline {}", deleted, proposalOutlineId);
  }
}
