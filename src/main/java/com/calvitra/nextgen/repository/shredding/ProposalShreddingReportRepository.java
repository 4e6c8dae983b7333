/*
 * Reads and writes shredding reports that belong to proposals, running jOOQ queries through one
 * injected DSLContext against the SHREDDING_REPORT table. A report counts as a proposal's only
 * through a PROPOSAL_SHREDDING link row. Nearly every query joins that link to PROPOSAL and
 * filters on PROPOSAL.WORKSPACE_ID, so a caller can neither see nor change reports outside the
 * workspace it names. Read methods return ID lists or sets, the generated ShreddingReport pojo, or
 * ShredReport DTOs built from joins with the document, dictionary and optional template rows, and
 * the two ID lookups by document or dictionary share one private helper. The two bulk lock methods
 * are the exception to workspace scoping: they act on every report that has a proposal link.
 */
package com.calvitra.nextgen.repository.shredding;

import static com.calvitra.documentstore.db.Tables.DICTIONARY;
import static com.calvitra.documentstore.db.Tables.PROPOSAL;
import static com.calvitra.documentstore.db.Tables.PROPOSAL_SHREDDING;
import static com.calvitra.documentstore.db.Tables.SHREDDING_REPORT;
import static com.calvitra.documentstore.db.Tables.SHREDDING_REPORT_TEMPLATE;
import static com.calvitra.documentstore.db.tables.NextgenDocument.NEXTGEN_DOCUMENT;
import static org.jooq.impl.DSL.exists;
import static org.jooq.impl.DSL.noCondition;

import com.calvitra.documentstore.db.Tables;
import com.calvitra.documentstore.db.tables.pojos.ShreddingReport;
import com.calvitra.nextgen.domain.enums.EntityTypeEnum;
import com.calvitra.nextgen.domain.enums.ReportStatus;
import com.calvitra.nextgen.dto.ShredReport;
import com.calvitra.nextgen.exception.ReportNotFoundException;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jooq.DSLContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * The workspace check has two forms. Reads join SHREDDING_REPORT to PROPOSAL_SHREDDING and
 * PROPOSAL. Updates and the delete add an EXISTS or IN subquery over the same two tables, so that
 * only SHREDDING_REPORT itself is the target. Any new method should keep one of these shapes;
 * otherwise a report ID from another workspace would be accepted.
 */
@Repository
public class ProposalShreddingReportRepository {
  /**
   * The only state in the bean. It is set once by the constructor and used by every query, so the
   * methods carry no shared data between calls.
   */
  private final DSLContext dslContext;
  /**
   * Alias given to NEXTGEN_DOCUMENT.ID in the select lists and read back by name in the row
   * mappers. Both places must use this same constant, or the lookup by name finds no field.
   */
  private static final String DOCUMENT_ID = "documentId";
  /**
   * Alias for NEXTGEN_DOCUMENT.NAME. It keeps the document's NAME column apart from
   * SHREDDING_REPORT.NAME, which the same row also selects and maps to the report name.
   */
  private static final String DOCUMENT_NAME = "documentName";
  /**
   * Alias for DICTIONARY.NAME, needed for the same reason: a third NAME column in one row must be
   * read back by a distinct name.
   */
  private static final String DICTIONARY_NAME = "dictionaryName";
  /**
   * Message prefix shared by the IllegalArgumentException and the ReportNotFoundException. The
   * requested report ID is appended, for example "...shredReportId: 42".
   */
  private static final String ERROR_MESSAGE = "No shredding report found for shredReportId: ";

  /**
   * Constructor injection: Spring supplies the DSLContext, and the field stays final.
   */
  @Autowired
  public ProposalShreddingReportRepository(DSLContext dslContext) {
    this.dslContext = dslContext;
  }

  /**
   * Fetches the list of proposal and shredding report name pairs for the specified shredding report IDs
   * within the given workspace.
   * This method retrieves details such as the proposal ID, proposal title, shredding report ID, and
   * shredding report name, mapping them to a list of {@link ProposalShredReportName} objects.
   *
   * @param workspaceId The ID of the workspace to filter the shredding reports by.
   * @param shredReportIds The collection of shredding report IDs to fetch name pairs for.
   * @return A list of {@link ProposalShredReportName} objects. Returns an empty list if the
   * {@code shredReportIds} collection is empty.
   */
  public List<ProposalShredReportName> fetchProposalShredReportNames(Integer workspaceId,
                                                                     Collection<Integer> shredReportIds) {
    // An empty collection returns at once, so no query with an empty IN list is sent to the
    // database.
    if (shredReportIds.isEmpty()) {
      // List.of() is immutable, so a caller that adds to the result gets an exception.
      return List.of();
    }
    // Rows come from the link table, so a report linked to two proposals in the workspace yields
    // two pairs, one per proposal. Requested IDs with no link in this workspace produce no pair,
    // and there is no error, so the result can be shorter than the input.
    return dslContext.select(
            Tables.PROPOSAL.ID,
            Tables.PROPOSAL.TITLE,
            Tables.SHREDDING_REPORT.ID,
            Tables.SHREDDING_REPORT.NAME)
        .from(Tables.SHREDDING_REPORT)
        .join(Tables.PROPOSAL_SHREDDING)
        .on(Tables.SHREDDING_REPORT.ID.eq(Tables.PROPOSAL_SHREDDING.SHREDDING_REPORT_ID))
        .join(Tables.PROPOSAL).on(Tables.PROPOSAL.ID.eq(Tables.PROPOSAL_SHREDDING.PROPOSAL_ID))
        .where(Tables.PROPOSAL.WORKSPACE_ID.eq(workspaceId))
        .and(Tables.SHREDDING_REPORT.ID.in(shredReportIds))
        .fetch(r -> new ProposalShredReportName(r.get(Tables.PROPOSAL.ID), r.get(Tables.PROPOSAL.TITLE),
            r.get(Tables.SHREDDING_REPORT.ID), r.get(Tables.SHREDDING_REPORT.NAME)));
  }

  /**
   * Fetches a ShreddingReport pojo for a given workspace, proposal, and shredding report ID.
   * This method retrieves a shredding report that is associated with a specific proposal and workspace.
   * The query joins multiple tables to ensure the report, proposal, and workspace are all linked correctly.
   *
   * @param workspaceId The ID of the workspace.
   * @param proposalId The ID of the proposal associated with the shredding report.
   * @param shredReportId The ID of the shredding report.
   * @return The ShreddingReport object.
   * @throws IllegalArgumentException if no shredding report is found for the specified criteria.
   */
  public ShreddingReport fetchProposalShreddingReport(Integer workspaceId, Integer proposalId,
                                                      Integer shredReportId) {
    // Inner joins with NEXTGEN_DOCUMENT and DICTIONARY mean a report whose document or dictionary
    // row is missing is treated as not found, and the method throws. Only SHREDDING_REPORT columns
    // are selected, so fetchInto maps them onto the pojo without clashing with the joined tables'
    // columns. findFirst keeps one pojo if the joins produce several rows.
    return dslContext.select(SHREDDING_REPORT.asterisk())
        .from(SHREDDING_REPORT)
        .join(NEXTGEN_DOCUMENT)
        .on(NEXTGEN_DOCUMENT.ID.eq(SHREDDING_REPORT.NEXTGEN_DOCUMENT_ID))
        .join(DICTIONARY)
        .on(DICTIONARY.ID.eq(SHREDDING_REPORT.DICTIONARY_ID))
        .join(PROPOSAL_SHREDDING)
        .on(SHREDDING_REPORT.ID.eq(PROPOSAL_SHREDDING.SHREDDING_REPORT_ID))
        .join(PROPOSAL)
        .on(PROPOSAL.ID.eq(PROPOSAL_SHREDDING.PROPOSAL_ID))
        .where(PROPOSAL.WORKSPACE_ID.eq(workspaceId)
            .and(PROPOSAL.ID.eq(proposalId)
                .and(SHREDDING_REPORT.ID.eq(shredReportId))))
        .fetchInto(ShreddingReport.class).stream()
        .findFirst()
        .orElseThrow(() -> new IllegalArgumentException(ERROR_MESSAGE +
            shredReportId));
  }

  /**
   * Fetches a {@link ShredReport} DTO for a given workspace, proposal, and shredding report ID.
   * This method retrieves a shredding report and maps it to a {@code ShredReport} DTO. It includes
   * details such as the document name and ID, dictionary name, template name, locking status, and other
   * metadata.
   *
   * @param workspaceId The ID of the workspace.
   * @param proposalId The ID of the proposal.
   * @param shredReportId The ID of the shredding report.
   * @return The {@link ShredReport} object.
   * @throws ReportNotFoundException if no shredding report is found for the specified criteria.
   */
  public ShredReport fetchProposalShredReport(Integer workspaceId,
                                              Integer proposalId,
                                              Integer shredReportId) throws ReportNotFoundException {
    // Same joins as the single-pojo lookup, plus a left join to SHREDDING_REPORT_TEMPLATE, so
    // templateName is null when no template row exists. If several template rows match, the query
    // returns one row per template, and findFirst keeps the first. entityId echoes the proposalId
    // argument and entityType is fixed to PROPOSAL. The STATUS string is read back through jOOQ as
    // a ReportStatus, and createdAt holds the timestamp's toString form.
    return dslContext.select(
            SHREDDING_REPORT.ID, SHREDDING_REPORT.NAME, SHREDDING_REPORT.STATUS,
            SHREDDING_REPORT.CREATED_BY, SHREDDING_REPORT.CREATED_DATE,
            SHREDDING_REPORT.LOCKED, SHREDDING_REPORT.UPDATED_BY,
            SHREDDING_REPORT.IS_BY_PARAGRAPH,
            SHREDDING_REPORT.ANALYSIS,
            NEXTGEN_DOCUMENT.NAME.as(DOCUMENT_NAME),
            NEXTGEN_DOCUMENT.ID.as(DOCUMENT_ID),
            DICTIONARY.NAME.as(DICTIONARY_NAME),
            SHREDDING_REPORT_TEMPLATE.TEMPLATE_NAME
        )
        .from(SHREDDING_REPORT)
        .join(NEXTGEN_DOCUMENT)
        .on(NEXTGEN_DOCUMENT.ID.eq(SHREDDING_REPORT.NEXTGEN_DOCUMENT_ID))
        .join(DICTIONARY)
        .on(DICTIONARY.ID.eq(SHREDDING_REPORT.DICTIONARY_ID))
        .leftJoin(SHREDDING_REPORT_TEMPLATE)
        .on(SHREDDING_REPORT_TEMPLATE.SHREDDING_REPORT_ID.eq(SHREDDING_REPORT.ID))
        .join(PROPOSAL_SHREDDING)
        .on(SHREDDING_REPORT.ID.eq(PROPOSAL_SHREDDING.SHREDDING_REPORT_ID))
        .join(PROPOSAL)
        .on(PROPOSAL.ID.eq(PROPOSAL_SHREDDING.PROPOSAL_ID))
        .where(PROPOSAL.WORKSPACE_ID.eq(workspaceId)
            .and(PROPOSAL.ID.eq(proposalId)
                .and(SHREDDING_REPORT.ID.eq(shredReportId))))
        .orderBy(SHREDDING_REPORT.CREATED_DATE.asc())
        .fetch(r -> ShredReport.builder()
            .reportId(r.get(SHREDDING_REPORT.ID))
            .entityId(proposalId)
            .entityType(EntityTypeEnum.PROPOSAL)
            .name(r.get(SHREDDING_REPORT.NAME))
            .documentName(r.get(DOCUMENT_NAME, String.class))
            .documentId(r.get(DOCUMENT_ID, Integer.class))
            .dictionaryName(r.get(DICTIONARY_NAME, String.class))
            .templateName(r.get(SHREDDING_REPORT_TEMPLATE.TEMPLATE_NAME))
            .status(r.get(SHREDDING_REPORT.STATUS, ReportStatus.class))
            .createdBy(r.get(SHREDDING_REPORT.CREATED_BY))
            .createdAt(r.get(SHREDDING_REPORT.CREATED_DATE).toString())
            .locked(r.get(SHREDDING_REPORT.LOCKED))
            .updatedBy(r.get(SHREDDING_REPORT.UPDATED_BY))
            .isByParagraph(r.get(SHREDDING_REPORT.IS_BY_PARAGRAPH))
            .analysis(r.get(SHREDDING_REPORT.ANALYSIS))
            .build())
        .stream().findFirst()
        .orElseThrow(() -> new ReportNotFoundException(ERROR_MESSAGE +
            shredReportId));
  }

  /**
   * Fetches a list of {@link ShredReport} DTOs for a given workspace and proposal.
   * This method retrieves a summary of all shredding reports associated with a specific proposal,
   * ordered by creation date in ascending order. It includes fields like document name and ID,
   * dictionary name, template name, locking status, and other metadata.
   *
   * @param workspaceId The ID of the workspace.
   * @param proposalId The ID of the proposal.
   * @return A list of {@link ShredReport} DTOs.
   */
  public List<ShredReport> fetchProposalShredReports(Integer workspaceId, Integer proposalId) {
    // Same row shape and mapping as the single-report query, but without the report ID filter, so
    // all of the proposal's reports in the workspace come back, oldest CREATED_DATE first. Because
    // of the left join, a report with several template rows appears once per row. If the proposal
    // has no reports, or is not in the workspace, the result is an empty list.
    return dslContext.select(
            SHREDDING_REPORT.ID, SHREDDING_REPORT.NAME, SHREDDING_REPORT.STATUS,
            SHREDDING_REPORT.CREATED_BY, SHREDDING_REPORT.CREATED_DATE,
            SHREDDING_REPORT.LOCKED, SHREDDING_REPORT.UPDATED_BY,
            SHREDDING_REPORT.IS_BY_PARAGRAPH,
            SHREDDING_REPORT.ANALYSIS,
            NEXTGEN_DOCUMENT.NAME.as(DOCUMENT_NAME),
            NEXTGEN_DOCUMENT.ID.as(DOCUMENT_ID),
            DICTIONARY.NAME.as(DICTIONARY_NAME),
            SHREDDING_REPORT_TEMPLATE.TEMPLATE_NAME
        )
        .from(SHREDDING_REPORT)
        .join(NEXTGEN_DOCUMENT)
        .on(NEXTGEN_DOCUMENT.ID.eq(SHREDDING_REPORT.NEXTGEN_DOCUMENT_ID))
        .join(DICTIONARY)
        .on(DICTIONARY.ID.eq(SHREDDING_REPORT.DICTIONARY_ID))
        .leftJoin(SHREDDING_REPORT_TEMPLATE)
        .on(SHREDDING_REPORT_TEMPLATE.SHREDDING_REPORT_ID.eq(SHREDDING_REPORT.ID))
        .join(PROPOSAL_SHREDDING)
        .on(SHREDDING_REPORT.ID.eq(PROPOSAL_SHREDDING.SHREDDING_REPORT_ID))
        .join(PROPOSAL)
        .on(PROPOSAL.ID.eq(PROPOSAL_SHREDDING.PROPOSAL_ID))
        .where(PROPOSAL.WORKSPACE_ID.eq(workspaceId)
            .and(PROPOSAL.ID.eq(proposalId)))
        .orderBy(SHREDDING_REPORT.CREATED_DATE.asc())
        .fetch(r -> ShredReport.builder()
            .reportId(r.get(SHREDDING_REPORT.ID))
            .entityId(proposalId)
            .entityType(EntityTypeEnum.PROPOSAL)
            .name(r.get(SHREDDING_REPORT.NAME))
            .documentId(r.get(DOCUMENT_ID, Integer.class))
            .documentName(r.get(DOCUMENT_NAME, String.class))
            .dictionaryName(r.get(DICTIONARY_NAME, String.class))
            .templateName(r.get(SHREDDING_REPORT_TEMPLATE.TEMPLATE_NAME))
            .status(r.get(SHREDDING_REPORT.STATUS, ReportStatus.class))
            .createdBy(r.get(SHREDDING_REPORT.CREATED_BY))
            .createdAt(r.get(SHREDDING_REPORT.CREATED_DATE).toString())
            .locked(r.get(SHREDDING_REPORT.LOCKED))
            .updatedBy(r.get(SHREDDING_REPORT.UPDATED_BY))
            .isByParagraph(r.get(SHREDDING_REPORT.IS_BY_PARAGRAPH))
            .analysis(r.get(SHREDDING_REPORT.ANALYSIS))
            .build());
  }

  /**
   * Fetches all shredding report IDs associated with a given workspace ID and proposal ID.
   * This method performs a join with the {@link com.calvitra.documentstore.db.Tables#PROPOSAL}
   * table to enforce workspace ownership before returning the shredding report IDs.
   *
   * @param workspaceId The ID of the workspace.
   * @param proposalId The ID of the proposal.
   * @return A list of shredding report IDs.
   */
  public List<Integer> fetchShreddingReportIdsByProposal(int workspaceId, int proposalId) {
    // IDs are read from the link rows themselves. SHREDDING_REPORT is never joined, and PROPOSAL
    // is joined only for the workspace check. If the proposal belongs to another workspace, the
    // result is an empty list.
    return dslContext.select(PROPOSAL_SHREDDING.SHREDDING_REPORT_ID)
        .from(PROPOSAL_SHREDDING)
        .join(PROPOSAL).on(PROPOSAL.ID.eq(PROPOSAL_SHREDDING.PROPOSAL_ID))
        .where(PROPOSAL_SHREDDING.PROPOSAL_ID.eq(proposalId)
            .and(PROPOSAL.WORKSPACE_ID.eq(workspaceId)))
        .fetchInto(Integer.class);
  }

  /**
   * Fetches a set of shredding report IDs that exist for a given collection of IDs and a specific
   * workspace ID.
   * This method performs a join with the {@link com.calvitra.documentstore.db.Tables#PROPOSAL}
   * table to enforce workspace ownership.
   *
   * @param workspaceId The ID of the workspace to filter by.
   * @param shreddingReportIds The collection of shredding report IDs to check for existence.
   * @return A {@link Set} of shredding report IDs that were found. Returns an empty set if
   * {@code shreddingReportIds} is null or empty.
   */
  public Set<Integer> fetchExistingShreddingReportIds(int workspaceId, Collection<Integer> shreddingReportIds) {
    // Unlike fetchProposalShredReportNames, this method also accepts a null collection and treats
    // it as empty.
    if (shreddingReportIds == null || shreddingReportIds.isEmpty()) {
      // Set.of() is immutable.
      return Set.of();
    }
    // The join yields one row per link. fetchSet collapses a report linked to several workspace
    // proposals into one ID. For example, with input {3, 8, 9}, where report 8 belongs to another
    // workspace and report 9 does not exist, the result is {3}.
    return dslContext.select(SHREDDING_REPORT.ID)
        .from(SHREDDING_REPORT)
        .join(PROPOSAL_SHREDDING).on(PROPOSAL_SHREDDING.SHREDDING_REPORT_ID.eq(SHREDDING_REPORT.ID))
        .join(PROPOSAL).on(PROPOSAL.ID.eq(PROPOSAL_SHREDDING.PROPOSAL_ID))
        .where(SHREDDING_REPORT.ID.in(shreddingReportIds)
            .and(PROPOSAL.WORKSPACE_ID.eq(workspaceId)))
        .fetchSet(SHREDDING_REPORT.ID);
  }

  /**
   * Fetches a set of shredding report IDs associated with a given nextgen document ID and workspace ID.
   * This method performs a join with the {@link com.calvitra.documentstore.db.Tables#PROPOSAL}
   * table to enforce workspace ownership.
   *
   * @param workspaceId The ID of the workspace to filter by.
   * @param nextgenDocumentId The ID of the nextgen document to find associated shredding reports for.
   * @return A {@link Set} of shredding report IDs that were found.
   */
  public Set<Integer> fetchShreddingReportIdsByNextgenDocumentId(int workspaceId, int nextgenDocumentId) {
    // Delegates to the shared helper, passing the document filter as the condition.
    return fetchShreddingReportIdsWhere(workspaceId, SHREDDING_REPORT.NEXTGEN_DOCUMENT_ID.eq(nextgenDocumentId));
  }

  /**
   * Fetches a set of shredding report IDs associated with a given dictionary ID and workspace ID.
   * This method performs a join with the {@link com.calvitra.documentstore.db.Tables#PROPOSAL}
   * table to enforce workspace ownership.
   *
   * @param workspaceId The ID of the workspace to filter by.
   * @param dictionaryId The ID of the dictionary to find associated shredding reports for.
   * @return A {@link Set} of shredding report IDs that were found.
   */
  public Set<Integer> fetchShreddingReportIdsByDictionaryId(int workspaceId, int dictionaryId) {
    // Delegates to the shared helper, passing the dictionary filter as the condition.
    return fetchShreddingReportIdsWhere(workspaceId, SHREDDING_REPORT.DICTIONARY_ID.eq(dictionaryId));
  }

  /**
   * Combines the caller's condition with the workspace filter. For example, a dictionary condition
   * for ID 5 in workspace 3 returns the reports that use dictionary 5 and are linked to a proposal
   * in workspace 3. A report using dictionary 5 that is linked only to proposals in workspace 4 is
   * left out. The condition may reference SHREDDING_REPORT, PROPOSAL_SHREDDING or PROPOSAL, the
   * three tables joined here.
   */
  private Set<Integer> fetchShreddingReportIdsWhere(int workspaceId,
                                                    org.jooq.Condition cascadeSource) {
    // fetchSet removes the duplicate rows that a report with several proposal links would produce.
    return dslContext.select(SHREDDING_REPORT.ID)
        .from(SHREDDING_REPORT)
        .join(PROPOSAL_SHREDDING).on(PROPOSAL_SHREDDING.SHREDDING_REPORT_ID.eq(SHREDDING_REPORT.ID))
        .join(PROPOSAL).on(PROPOSAL.ID.eq(PROPOSAL_SHREDDING.PROPOSAL_ID))
        .where(cascadeSource.and(PROPOSAL.WORKSPACE_ID.eq(workspaceId)))
        .fetchSet(SHREDDING_REPORT.ID);
  }

  /**
   * Deletes shredding reports by their IDs, scoped to a specific workspace.
   * This method deletes shredding reports whose IDs are in the provided collection
   * AND which exist in the workspace specified by {@code workspaceId}.
   *
   * @param workspaceId The ID of the workspace to scope the deletion to.
   * @param shreddingReportIds The collection of shredding report IDs to delete.
   */
  public void deleteShreddingReportsByIds(int workspaceId, Collection<Integer> shreddingReportIds) {
    // A null or empty collection returns without touching the database.
    if (shreddingReportIds == null || shreddingReportIds.isEmpty()) {
      return;
    }
    // The EXISTS subquery is correlated on SHREDDING_REPORT.ID, so each candidate row is deleted
    // only if it has a link to a proposal in this workspace. Listed IDs from other workspaces, or
    // IDs that do not exist, are skipped silently. The deleted count from execute is discarded, so
    // the caller cannot tell how many rows were removed.
    dslContext.deleteFrom(SHREDDING_REPORT)
        .where(SHREDDING_REPORT.ID.in(shreddingReportIds)
            .andExists(dslContext.selectOne()
                .from(PROPOSAL_SHREDDING)
                .join(PROPOSAL).on(PROPOSAL.ID.eq(PROPOSAL_SHREDDING.PROPOSAL_ID))
                .where(PROPOSAL_SHREDDING.SHREDDING_REPORT_ID.eq(SHREDDING_REPORT.ID)
                    .and(PROPOSAL.WORKSPACE_ID.eq(workspaceId)))))
        .execute();
  }

  /**
   * Updates the locked status of a proposal shred report within a specific workspace.
   * This method updates the {@code shredding_report} table.
   *
   * @param reportId The ID of the shredding report to update.
   * @param locked The new locked status (true to lock, false to unlock).
   * @param lockedBy The user performing the locking.
   * @param workspaceId The ID of the workspace where the resource is/was located.
   */
  public void updateProposalShreddingLock(int reportId, boolean locked, String lockedBy, int workspaceId) {
    // UPDATED_BY is overwritten with lockedBy on both lock and unlock. LAST_UPDATED takes the
    // application server's local time, not the database clock. The subquery matches on the
    // reportId argument, which picks the same row as the outer WHERE. Nothing is returned, so a
    // report outside the workspace leaves the table unchanged with no signal to the caller.
    dslContext.update(SHREDDING_REPORT)
        .set(SHREDDING_REPORT.LOCKED, locked)
        .set(SHREDDING_REPORT.UPDATED_BY, lockedBy)
        .set(SHREDDING_REPORT.LAST_UPDATED, java.time.LocalDateTime.now())
        .where(SHREDDING_REPORT.ID.eq(reportId))
        .andExists(dslContext.selectOne()
            .from(PROPOSAL_SHREDDING)
            .join(PROPOSAL).on(PROPOSAL.ID.eq(PROPOSAL_SHREDDING.PROPOSAL_ID))
            .where(PROPOSAL_SHREDDING.SHREDDING_REPORT_ID.eq(reportId)
                .and(PROPOSAL.WORKSPACE_ID.eq(workspaceId))))
        .execute();
  }

  /**
   * Sets the locked status of all proposal shredding reports last updated by a specific user.
   *
   * @param lockedBy The user whose reports should be updated.
   * @param locked The new locked status (true to lock, false to unlock).
   * @return The number of rows updated.
   */
  public int updateAllProposalShreddingLocks(String lockedBy, boolean locked) {
    // No workspace filter is applied. Every report whose UPDATED_BY equals lockedBy and that has
    // at least one proposal link is changed, across all workspaces. The correlated EXISTS leaves
    // out reports with no PROPOSAL_SHREDDING row. UPDATED_BY is rewritten to the same value, and
    // LAST_UPDATED moves to now.
    return dslContext.update(SHREDDING_REPORT)
        .set(SHREDDING_REPORT.LOCKED, locked)
        .set(SHREDDING_REPORT.UPDATED_BY, lockedBy)
        .set(SHREDDING_REPORT.LAST_UPDATED, java.time.LocalDateTime.now())
        .where(SHREDDING_REPORT.UPDATED_BY.eq(lockedBy))
        .and(exists(dslContext.selectOne()
            .from(PROPOSAL_SHREDDING)
            .join(PROPOSAL).on(PROPOSAL.ID.eq(PROPOSAL_SHREDDING.PROPOSAL_ID))
            .where(PROPOSAL_SHREDDING.SHREDDING_REPORT_ID.eq(SHREDDING_REPORT.ID))))
        .execute();
  }

  /**
   * Resets all shredding report locks across all proposals.
   */
  public void resetAllProposalShreddingLocks() {
    // Only rows that are currently locked are touched, so unlocked reports keep their UPDATED_BY
    // and LAST_UPDATED values. Locked rows get all three columns reset, with both audit columns
    // set to null rather than to a timestamp. As in the bulk lock update, reports without a
    // proposal link are left unchanged.
    dslContext.update(SHREDDING_REPORT)
        .set(SHREDDING_REPORT.LOCKED, false)
        .setNull(SHREDDING_REPORT.UPDATED_BY)
        .setNull(SHREDDING_REPORT.LAST_UPDATED)
        .where(SHREDDING_REPORT.LOCKED.eq(true))
        .and(exists(dslContext.selectOne()
            .from(PROPOSAL_SHREDDING)
            .join(PROPOSAL).on(PROPOSAL.ID.eq(PROPOSAL_SHREDDING.PROPOSAL_ID))
            .where(PROPOSAL_SHREDDING.SHREDDING_REPORT_ID.eq(SHREDDING_REPORT.ID))))
        .execute();
  }

  /**
   * Updates the status of a shredding report within a specific workspace.
   * This method updates the {@code shredding_report} table.
   *
   * @param reportId The ID of the shredding report to update.
   * @param status The new {@link ReportStatus}.
   * @param workspaceId The workspace ID for ownership enforcement.
   */
  public void updateProposalShreddingStatus(int reportId, ReportStatus status, int workspaceId) {
    // The enum is stored by its name() string, which is the same form the read queries convert
    // back into ReportStatus. A null status throws before any SQL runs. UPDATED_BY is not written
    // here, only STATUS and LAST_UPDATED.
    dslContext.update(SHREDDING_REPORT)
        .set(SHREDDING_REPORT.STATUS, status.name())
        .set(SHREDDING_REPORT.LAST_UPDATED, java.time.LocalDateTime.now())
        .where(SHREDDING_REPORT.ID.eq(reportId))
        .andExists(dslContext.selectOne()
            .from(PROPOSAL_SHREDDING)
            .join(PROPOSAL).on(PROPOSAL.ID.eq(PROPOSAL_SHREDDING.PROPOSAL_ID))
            .where(PROPOSAL_SHREDDING.SHREDDING_REPORT_ID.eq(reportId)
                .and(PROPOSAL.WORKSPACE_ID.eq(workspaceId))))
        .execute();
  }

  /**
   * Updates the name of a proposal shredding report.
   * This method updates the {@code shredding_report} table.
   *
   * @param proposalId The ID of the proposal.
   * @param reportId The ID of the shredding report to update.
   * @param workspaceId The workspace ID for ownership enforcement.
   * @param newName The new reportName for the shredding report.
   * @param updatedBy The user updating the report.
   * @return The number of rows updated (1 if successful, 0 otherwise).
   */
  public int updateProposalShreddingReportName(Integer proposalId, Integer reportId,
                                               Integer workspaceId, String newName, String updatedBy) {
    // This is stricter than the other single-report updates: the link must point to the given
    // proposal, not just any proposal in the workspace. The returned count tells the caller
    // whether anything matched, for example 0 when report 12 belongs to a different proposal.
    return dslContext.update(SHREDDING_REPORT)
        .set(SHREDDING_REPORT.NAME, newName)
        .set(SHREDDING_REPORT.UPDATED_BY, updatedBy)
        .set(SHREDDING_REPORT.LAST_UPDATED, java.time.LocalDateTime.now())
        .where(SHREDDING_REPORT.ID.eq(reportId))
        .andExists(dslContext.selectOne()
            .from(PROPOSAL_SHREDDING)
            .join(PROPOSAL).on(PROPOSAL.ID.eq(PROPOSAL_SHREDDING.PROPOSAL_ID))
            .where(PROPOSAL_SHREDDING.SHREDDING_REPORT_ID.eq(reportId)
                .and(PROPOSAL.ID.eq(proposalId))
                .and(PROPOSAL.WORKSPACE_ID.eq(workspaceId))))
        .execute();
  }

  /**
   * Checks if a proposal shredding report with the given name already exists within the specified
   * proposal and workspace.
   *
   * @param proposalId The ID of the proposal to check within.
   * @param workspaceId The ID of the workspace to check within.
   * @param name The name of the shredding report to check for.
   * @param excludeReportId Optional ID of a report to exclude from the check.
   * @return true if a shredding report with the given name exists, false otherwise.
   */
  public boolean existsProposalShreddingReportName(Integer proposalId, Integer workspaceId,
                                                   String name, Integer excludeReportId) {
    // When excludeReportId is null, noCondition() adds nothing to the WHERE clause, and any report
    // in the proposal with that name counts. Passing the report being renamed lets it keep its own
    // name. For example, renaming report 7 to "Draft" with excludeReportId 7 returns false when
    // report 7 is the only one named "Draft".
    return dslContext.fetchExists(
        dslContext.selectOne()
            .from(SHREDDING_REPORT)
            .join(PROPOSAL_SHREDDING).on(PROPOSAL_SHREDDING.SHREDDING_REPORT_ID.eq(SHREDDING_REPORT.ID))
            .join(PROPOSAL).on(PROPOSAL.ID.eq(PROPOSAL_SHREDDING.PROPOSAL_ID))
        .where(PROPOSAL.ID.eq(proposalId))
        .and(PROPOSAL.WORKSPACE_ID.eq(workspaceId))
            .and(SHREDDING_REPORT.NAME.eq(name))
            .and(excludeReportId == null ? noCondition() : SHREDDING_REPORT.ID.ne(excludeReportId))
    );
  }

  /**
   * Updates the isByParagraph flag of a proposal shredding report.
   * This method updates the {@code shredding_report} table.
   *
   * @param reportId The ID of the shredding report to update.
   * @param isByParagraph The new isByParagraph status (true to enable, false to disable).
   * @param workspaceId The workspace ID for ownership enforcement.
   */
  public void updateProposalShreddingIsByParagraph(int reportId, boolean isByParagraph, int workspaceId) {
    // Here the workspace check is an IN over every report ID linked to a workspace proposal,
    // rather than a correlated EXISTS, with the same effect. Only IS_BY_PARAGRAPH is written;
    // UPDATED_BY and LAST_UPDATED keep their values. Nothing is returned, so a miss gives no
    // signal to the caller.
    dslContext.update(SHREDDING_REPORT)
        .set(SHREDDING_REPORT.IS_BY_PARAGRAPH, isByParagraph)
        .where(SHREDDING_REPORT.ID.eq(reportId))
        .and(SHREDDING_REPORT.ID.in(dslContext.select(PROPOSAL_SHREDDING.SHREDDING_REPORT_ID)
            .from(PROPOSAL_SHREDDING)
            .join(PROPOSAL).on(PROPOSAL.ID.eq(PROPOSAL_SHREDDING.PROPOSAL_ID))
            .where(PROPOSAL.WORKSPACE_ID.eq(workspaceId))))
        .execute();
  }

  /**
   * Retrieves the isByParagraph flag for a proposal shredding report within a specific workspace.
   *
   * @param reportId The ID of the shredding report to retrieve.
   * @param workspaceId The workspace ID for ownership enforcement.
   * @return The isByParagraph status of the shredding report, or null if not found or boolean value is not set.
   */
  public Boolean getProposalShreddingIsByParagraph(int reportId, int workspaceId) {
    // fetchOne yields null both when no row matches and when the column itself is null, so the
    // caller cannot tell those two cases apart. It uses the same IN-subquery workspace check as
    // the matching setter.
    return dslContext.select(SHREDDING_REPORT.IS_BY_PARAGRAPH)
        .from(SHREDDING_REPORT)
        .where(SHREDDING_REPORT.ID.eq(reportId))
        .and(SHREDDING_REPORT.ID.in(dslContext.select(PROPOSAL_SHREDDING.SHREDDING_REPORT_ID)
            .from(PROPOSAL_SHREDDING)
            .join(PROPOSAL).on(PROPOSAL.ID.eq(PROPOSAL_SHREDDING.PROPOSAL_ID))
            .where(PROPOSAL.WORKSPACE_ID.eq(workspaceId))))
        .fetchOne(SHREDDING_REPORT.IS_BY_PARAGRAPH);
  }

  /**
   * Represents the names of a proposal and its associated shredding report.
   *
   * @param proposalId The ID of the proposal.
   * @param proposalTitle The title of the proposal.
   * @param reportId The ID of the shredding report.
   * @param reportName The name of the shredding report.
   */
  public record ProposalShredReportName(Integer proposalId,
                                        String proposalTitle,
                                        Integer reportId,
                                        String reportName) {
  }
}
