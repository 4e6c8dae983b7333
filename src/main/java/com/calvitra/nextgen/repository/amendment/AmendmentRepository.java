/*
 * Stores and reads comparison reports in the AMENDMENT_REPORT table. Each report is reached only
 * through a link table that ties it to an opportunity, a proposal, a misc analysis or a contract
 * within a workspace. Reads join through that link table, filter by entity and workspace, and pass
 * the rows to fetchParagraphResults, which turns the stored compare_results JSON into Excel or
 * document comparison objects and adds lock details for the asking user. Full updates go through
 * updateReport and are then read back, while renames and lock changes are guarded by an EXISTS
 * over the link table. The lock columns LOCKED, UPDATED_BY and LAST_UPDATED are shared by every
 * entity kind, and the bulk lock methods select reports by the user stored in UPDATED_BY.
 */
package com.calvitra.nextgen.repository.amendment;

import static com.calvitra.documentstore.db.Tables.AMENDMENT_REPORT;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY;
import static com.calvitra.documentstore.db.tables.Contract.CONTRACT;
import static com.calvitra.documentstore.db.tables.ContractAmendment.CONTRACT_AMENDMENT;
import static com.calvitra.documentstore.db.tables.MiscAnalysis.MISC_ANALYSIS;
import static com.calvitra.documentstore.db.tables.MiscAnalysisAmendment.MISC_ANALYSIS_AMENDMENT;
import static com.calvitra.documentstore.db.tables.OpportunityAmendment.OPPORTUNITY_AMENDMENT;
import static com.calvitra.documentstore.db.tables.Proposal.PROPOSAL;
import static com.calvitra.documentstore.db.tables.ProposalAmendment.PROPOSAL_AMENDMENT;
import static com.calvitra.nextgen.domain.enums.ReportStatus.fromString;
import static com.calvitra.utils.FileTypeUtils.DocType.Excel;
import static com.calvitra.utils.FileTypeUtils.docTypeFromString;
import static java.lang.Boolean.TRUE;
import static java.time.LocalDateTime.now;
import static org.jooq.impl.DSL.noCondition;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.common.ContextManagerService;
import com.calvitra.documentstore.db.tables.pojos.AmendmentReport;
import com.calvitra.nextgen.dto.CompareReport;
import com.calvitra.report.excel.impl.compare.CompareDocs;
import com.calvitra.report.excel.impl.compare.CompareExcel;
import com.calvitra.utils.FileTypeUtils.DocType;

import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jooq.DSLContext;
import org.jooq.JSONB;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring registers this as a repository bean, and Lombok builds a constructor over the three final
 * fields and supplies the log used when a stored report can't be read.
 */
@Repository
@Slf4j
@RequiredArgsConstructor
public class AmendmentRepository {

    /**
     * Message prefixes for the SQLExceptions and log lines below, with the ids appended by the
     * caller: NO_REPORT_FOUND with id 12 reads "No CompareReport found with id 12", and with a
     * null id it ends in "null".
     */
    public static String NO_REPORT_FOUND = "No CompareReport found with id ";
    public static String FAILED_TO_SERIALIZE = "Failed to serialize compareResults";
    public static String FAILED_TO_DESERIALIZE = "Can't deserialise report ";
    public static String FAILED_TO_UPDATE = "Failed to update amendment report ";
    /**
     * Checked in updateReport before any serialization or SQL runs, so a DTO whose compare data
     * could not be read is never written back over the stored JSON.
     */
    public static final String REFUSING_NULL_RESULTS =
            "Refusing to write a null compare_results for amendment report ";

    /**
     * Shared jOOQ context used to build and run every statement in this class, including the
     * subqueries nested in the guarded updates.
     */
    private final DSLContext dslContext;
    /**
     * Reads compare_results into CompareExcel or CompareDocs in fetchParagraphResults and writes
     * the DTO's compare object back to JSON in updateReport, so one set of mapper settings governs
     * both directions.
     */
    private final ObjectMapper mapper;
    /**
     * Supplies the username stored as CREATED_BY when a report row is created.
     */
    private final ContextManagerService contextManagerService;

    /**
     * Inserts one report row and returns the id the database assigned, read back through
     * RETURNING. fileType is stored as its toString() text, and fetchParagraphResults reads it
     * back with docTypeFromString, so the two conversions must stay in step. No link row is
     * written here. The get, rename and lock methods only find the new report once a link row for
     * an opportunity, proposal, misc analysis or contract holds its id.
     */
    public int createReport(String name, String status, DocType fileType, JSONB compareResults) {
        return dslContext.insertInto(AMENDMENT_REPORT)
                .set(AMENDMENT_REPORT.NAME, name)
                .set(AMENDMENT_REPORT.STATUS, status)
                .set(AMENDMENT_REPORT.COMPARE_RESULTS, compareResults)
                .set(AMENDMENT_REPORT.FILE_TYPE, fileType.toString())
                .set(AMENDMENT_REPORT.CREATED_BY, contextManagerService.getContext().getUsername())
                .returning(AMENDMENT_REPORT.ID)
                .fetchOne()
                .getId();
    }

    /**
     * Lists the reports linked to one opportunity in the given workspace, newest id first. id
     * narrows the list to one report, and a null id applies no filter: with linked reports 3, 7
     * and 5, a null id gives [7, 5, 3] and id 5 gives [5]. A report id that exists but hangs off
     * another opportunity or workspace gives an empty list. username is only passed on to work out
     * isLockedByAnotherUser.
     */
    public List<CompareReport> getOpportunityReports(
        Integer nextgenEntityId, Integer id, Integer workspaceId, String username) {
        // asterisk() selects only the report's own columns, so fetchInto maps each joined row onto
        // the AmendmentReport POJO without the link or opportunity columns getting in the way.
        List<AmendmentReport> rows = dslContext
            .select(AMENDMENT_REPORT.asterisk())
            .from(AMENDMENT_REPORT)
            .join(OPPORTUNITY_AMENDMENT)
            .on(AMENDMENT_REPORT.ID.eq(OPPORTUNITY_AMENDMENT.AMENDMENT_REPORT_ID))
            .join(OPPORTUNITY)
            .on(OPPORTUNITY_AMENDMENT.OPPORTUNITY_ID.eq(OPPORTUNITY.ID))
            .where(id == null ? noCondition() : AMENDMENT_REPORT.ID.eq(id))
            .and(OPPORTUNITY.ID.eq(nextgenEntityId))
            .and(OPPORTUNITY.WORKSPACE_ID.eq(workspaceId))
            .orderBy(AMENDMENT_REPORT.ID.desc())
            .fetchInto(AmendmentReport.class);

        // The early return skips the stream for the empty case; the result is the same empty list
        // either way.
        if (rows.isEmpty()) {
            return List.of();
        }

        // convert to CompareReports
        return fetchParagraphResults(rows, nextgenEntityId, username);
    }

    /**
     * Same lookup as getOpportunityReports, but through PROPOSAL_AMENDMENT and PROPOSAL. Proposal
     * and workspace must both match, a null id returns every linked report, and rows come in
     * descending id order so the first element is the newest.
     */
    public List<CompareReport> getProposalReports(
        Integer nextgenEntityId, Integer id, Integer workspaceId, String username) {
        // Only report columns are selected so the rows map straight onto AmendmentReport; the
        // ordering here is what getProposalReport relies on when id is null.
        List<AmendmentReport> rows = dslContext
            .select(AMENDMENT_REPORT.asterisk())
            .from(AMENDMENT_REPORT)
            .join(PROPOSAL_AMENDMENT)
            .on(AMENDMENT_REPORT.ID.eq(PROPOSAL_AMENDMENT.AMENDMENT_REPORT_ID))
            .join(PROPOSAL)
            .on(PROPOSAL_AMENDMENT.PROPOSAL_ID.eq(PROPOSAL.ID))
            .where(id == null ? noCondition() : AMENDMENT_REPORT.ID.eq(id))
            .and(PROPOSAL.ID.eq(nextgenEntityId))
            .and(PROPOSAL.WORKSPACE_ID.eq(workspaceId))
            .orderBy(AMENDMENT_REPORT.ID.desc())
            .fetchInto(AmendmentReport.class);

        if (rows.isEmpty()) {
            return List.of();
        }

        // convert to CompareReports
        return fetchParagraphResults(rows, nextgenEntityId, username);
    }


    /**
     * Turns raw report rows into CompareReport DTOs one for one, keeping the query's order. The
     * FILE_TYPE text picks the JSON target type: Excel reads into CompareExcel and every other
     * value into CompareDocs. A row whose JSON can't be read still yields a DTO, because the error
     * is logged and compareReport stays null. In that case compareResults, compareReport,
     * oldFilename, newFilename, changeSummary and criticalitySummary come back null, while id,
     * name, status, file type and lock fields are still filled from the row.
     */
    private List<CompareReport> fetchParagraphResults(
            List<AmendmentReport> rows, Integer nextgenEntityId, String username) {
        return rows.stream()
                .map(
                        report -> {
                            // Deserialize JSONB paragraph results

                            com.calvitra.report.excel.impl.compare.CompareReport compareReport = null;
                            try {
                                // docTypeFromString is applied here and again for the DTO's
                                // fileType, so whatever it maps to Excel is read as a spreadsheet
                                // comparison and everything else as a document comparison.
                                if (docTypeFromString(report.getFileType()) == Excel) {
                                    // Both branches assign to the shared CompareReport base type,
                                    // whose getters later feed the paragraph list, filenames and
                                    // summaries into the DTO.
                                    var compareReportExcel =
                                            mapper.readValue(
                                                    report.getCompareResults().data(), CompareExcel.class);
                                    compareReport = compareReportExcel;

                                } else {
                                    // Any file type other than Excel lands here, so a Word-style
                                    // report and an unrecognised type are both parsed as
                                    // CompareDocs.
                                    var compareReportDocs =
                                            mapper.readValue(
                                                    report.getCompareResults().data(), CompareDocs.class);
                                    compareReport = compareReportDocs;
                                }
                            } catch (
                                    Exception e) { // something here is not possible to parse to either Word/Excel paragraph compareResults
                                // The log line carries the entity id and then the report id, for
                                // example "Can't deserialise report 42, 9". A null COMPARE_RESULTS
                                // column also ends up here, because calling data() on it throws
                                // inside the try.
                                log.error(
                                        FAILED_TO_DESERIALIZE + nextgenEntityId + ", " + report.getId(), e);
                            }

                            // isLockedByAnotherUser is true only when LOCKED is TRUE, UPDATED_BY
                            // is set, and UPDATED_BY differs from username. A report locked by
                            // "u1" gives true when "u2" reads it and false when "u1" reads it, and
                            // an unlocked report gives false for every reader. TRUE.equals treats
                            // a null LOCKED as unlocked. isLockedBy is UPDATED_BY exactly as
                            // stored, so it can name a user on an unlocked report, since the lock
                            // updates write the username when unlocking too.
                            return CompareReport.builder()
                                    .reportId(report.getId())
                                    .createdAt(report.getCreatedDate())
                                    .createdBy(report.getCreatedBy())
                                    .nextgenEntityId(nextgenEntityId)
                                    .name(report.getName())
                                    .status(fromString(
                                            report.getStatus(),
                                            "Invalid amendment report status type: "))
                                    .compareResults(
                                            compareReport == null ? null : compareReport.getComparedParagraphInfos())
                                    .fileType(docTypeFromString(report.getFileType()))
                                    .compareReport(compareReport)
                                    .oldFilename(compareReport == null ? null : compareReport.getOldFilename())
                                    .newFilename(compareReport == null ? null : compareReport.getNewFilename())
                                    .changeSummary(compareReport == null ? null : compareReport.getChangeSummary())
                                    .criticalitySummary(compareReport == null ? null : compareReport.getCriticalitySummary())
                                    .isLocked(report.getLocked())
                                    .isLockedBy(report.getUpdatedBy())
                                    .isLockedByAnotherUser(
                                            TRUE.equals(report.getLocked())
                                                    && report.getUpdatedBy() != null
                                                    && !report.getUpdatedBy().equals(username))
                                    .build();
                        })
                .toList();
    }

    /**
     * Returns the first element of getOpportunityReports: the report with the given id, or the
     * newest report on the opportunity when id is null. An empty result becomes a SQLException
     * carrying NO_REPORT_FOUND and the id. This covers an unknown id, a report linked elsewhere,
     * and a report in another workspace.
     */
    public CompareReport getOpportunityReport(
        Integer nextgenEntityId, Integer id, Integer workspaceId, String username)
        throws SQLException {
        // findFirst depends on the descending id order of the list query for the null-id case.
        return getOpportunityReports(nextgenEntityId, id, workspaceId, username).stream()
            .findFirst()
            .orElseThrow(() -> new SQLException(NO_REPORT_FOUND + id));
    }

    /**
     * Proposal counterpart of getOpportunityReport, with the same first-element choice and the
     * same not-found exception.
     */
    public CompareReport getProposalReport(
        Integer nextgenEntityId, Integer id, Integer workspaceId, String username)
        throws SQLException {
        return getProposalReports(nextgenEntityId, id, workspaceId, username).stream()
            .findFirst()
            .orElseThrow(() -> new SQLException(NO_REPORT_FOUND + id));
    }

    /**
     * Removes the opportunity link row that matches both ids, then the report row itself through
     * deleteReport. The link delete alone never throws. The SQLException comes only from
     * deleteReport when no AMENDMENT_REPORT row had that id.
     */
    public void deleteOpportunityReport(Integer nextgenEntityId, Integer id) throws SQLException {
        dslContext
            .deleteFrom(OPPORTUNITY_AMENDMENT)
            .where(OPPORTUNITY_AMENDMENT.AMENDMENT_REPORT_ID.eq(id))
            .and(OPPORTUNITY_AMENDMENT.OPPORTUNITY_ID.eq(nextgenEntityId))
            .execute();
        deleteReport(id);
    }

    /**
     * Proposal counterpart of deleteOpportunityReport: the link row for this proposal and report
     * goes first, then the report row by id.
     */
    public void deleteProposalReport(Integer nextgenEntityId, Integer id) throws SQLException {
        dslContext
            .deleteFrom(PROPOSAL_AMENDMENT)
            .where(PROPOSAL_AMENDMENT.AMENDMENT_REPORT_ID.eq(id))
            .and(PROPOSAL_AMENDMENT.PROPOSAL_ID.eq(nextgenEntityId))
            .execute();
        deleteReport(id);
    }

    /**
     * Deletes by report id alone and turns a zero row count into NO_REPORT_FOUND, so deleting an
     * id that is already gone fails instead of passing silently.
     */
    private void deleteReport(Integer id) throws SQLException {
        var removedCount =
            dslContext.deleteFrom(AMENDMENT_REPORT).where(AMENDMENT_REPORT.ID.eq(id)).execute();
        if (removedCount == 0) {
            throw new SQLException(NO_REPORT_FOUND + id);
        }
    }

    /**
     * Runs both deletes in one Spring transaction, so a failure in the second delete also rolls
     * back the first.
     */
    @Transactional
    public void deleteAllAmendmentReportsByOpportunity(int workspaceId, int  opportunityId) {
      // The select reaches reports through the link table and checks the workspace on the
      // opportunity row, so an opportunity id paired with a different workspace matches nothing.
      var amendmentReportsAssociatedToOpportunity =
          dslContext
              .select(AMENDMENT_REPORT.ID)
              .from(AMENDMENT_REPORT)
              .join(OPPORTUNITY_AMENDMENT)
              .on(OPPORTUNITY_AMENDMENT.AMENDMENT_REPORT_ID.eq(AMENDMENT_REPORT.ID))
              .join(OPPORTUNITY)
              .on(OPPORTUNITY.ID.eq(OPPORTUNITY_AMENDMENT.OPPORTUNITY_ID))
              .where(OPPORTUNITY.ID.eq(opportunityId))
              .and(OPPORTUNITY.WORKSPACE_ID.eq(workspaceId))
              .fetch(AMENDMENT_REPORT.ID);
        // Delete opportunity->amendment reports associations
        dslContext.deleteFrom(OPPORTUNITY_AMENDMENT)
            .where(OPPORTUNITY_AMENDMENT.AMENDMENT_REPORT_ID.in(amendmentReportsAssociatedToOpportunity))
            .execute();

        // Then delete amendment reports
        dslContext.deleteFrom(AMENDMENT_REPORT)
            .where(AMENDMENT_REPORT.ID.in(amendmentReportsAssociatedToOpportunity))
            .execute();

    }

    /**
     * Writes name, status and compare data through updateReport, then reads the report back with
     * the opportunity and workspace filters. The caller therefore gets the stored state rebuilt by
     * fetchParagraphResults, with lock flags worked out for username.
     */
    public CompareReport updateOpportunityReport(
        CompareReport report, Integer workspaceId, String username) throws SQLException {
        updateReport(report);
        return getOpportunityReport(
            report.getNextgenEntityId(), report.getReportId(), workspaceId, username);
    }

    /**
     * Renames a report only when it is linked to the given opportunity in the given workspace,
     * checked by the EXISTS subquery inside the same statement. The return value is the changed
     * row count: 1 on success, and 0 when the id is unknown or the link or workspace does not
     * match. Name uniqueness is not checked here; existsOpportunityReportName answers that
     * separately.
     */
    public int updateOpportunityReportName(Integer opportunityId, Integer reportId, Integer workspaceId, String newName) {
      return dslContext
          .update(AMENDMENT_REPORT)
          .set(AMENDMENT_REPORT.NAME, newName)
          .where(AMENDMENT_REPORT.ID.eq(reportId))
          .andExists(
              dslContext
                  .selectOne()
                  .from(OPPORTUNITY_AMENDMENT)
                  .join(OPPORTUNITY)
                  .on(OPPORTUNITY.ID.eq(OPPORTUNITY_AMENDMENT.OPPORTUNITY_ID))
                  .where(OPPORTUNITY_AMENDMENT.AMENDMENT_REPORT_ID.eq(reportId))
                  .and(OPPORTUNITY.ID.eq(opportunityId))
                  .and(OPPORTUNITY.WORKSPACE_ID.eq(workspaceId)))
          .execute();
    }

    /**
     * Tells whether a report on the same opportunity and workspace already carries name.
     * excludeReportId leaves one report out, so a report being renamed doesn't clash with itself.
     * With report 4 named "Draft" and report 6 named "Final", checking "Draft" gives false with
     * exclude 4, true with exclude 6, and true with null. Matching is plain SQL equality, so case
     * and trailing spaces follow the database's comparison rules.
     */
    public boolean existsOpportunityReportName(
        Integer opportunityId, Integer workspaceId, String name, Integer excludeReportId) {
        return dslContext.fetchExists(
            dslContext
                .selectOne()
                .from(AMENDMENT_REPORT)
                .join(OPPORTUNITY_AMENDMENT)
                .on(OPPORTUNITY_AMENDMENT.AMENDMENT_REPORT_ID.eq(AMENDMENT_REPORT.ID))
                .join(OPPORTUNITY)
                .on(OPPORTUNITY.ID.eq(OPPORTUNITY_AMENDMENT.OPPORTUNITY_ID))
                .where(OPPORTUNITY.ID.eq(opportunityId))
                .and(OPPORTUNITY.WORKSPACE_ID.eq(workspaceId))
                .and(AMENDMENT_REPORT.NAME.eq(name))
                .and(excludeReportId == null ? noCondition() : AMENDMENT_REPORT.ID.ne(excludeReportId)));
    }

    /**
     * Proposal version of the guarded rename, returning 1 when the report is linked to that
     * proposal in that workspace and 0 otherwise.
     */
    public int updateProposalReportName(Integer proposalId, Integer reportId, Integer workspaceId, String newName) {
        return dslContext
            .update(AMENDMENT_REPORT)
            .set(AMENDMENT_REPORT.NAME, newName)
            .where(AMENDMENT_REPORT.ID.eq(reportId))
            .andExists(
                dslContext
                    .selectOne()
                    .from(PROPOSAL_AMENDMENT)
                    .join(PROPOSAL)
                    .on(PROPOSAL_AMENDMENT.PROPOSAL_ID.eq(PROPOSAL.ID))
                    .where(PROPOSAL_AMENDMENT.AMENDMENT_REPORT_ID.eq(reportId))
                    .and(PROPOSAL.ID.eq(proposalId))
                    .and(PROPOSAL.WORKSPACE_ID.eq(workspaceId)))
            .execute();
    }

    /**
     * Proposal version of the duplicate-name check, with the same excludeReportId rule and the
     * same workspace scoping through the proposal row.
     */
    public boolean existsProposalReportName(
        Integer proposalId, Integer workspaceId, String name, Integer excludeReportId) {
        return dslContext.fetchExists(
            dslContext
                .selectOne()
                .from(AMENDMENT_REPORT)
                .join(PROPOSAL_AMENDMENT)
                .on(PROPOSAL_AMENDMENT.AMENDMENT_REPORT_ID.eq(AMENDMENT_REPORT.ID))
                .join(PROPOSAL)
                .on(PROPOSAL_AMENDMENT.PROPOSAL_ID.eq(PROPOSAL.ID))
                .where(PROPOSAL.ID.eq(proposalId))
                .and(PROPOSAL.WORKSPACE_ID.eq(workspaceId))
                .and(AMENDMENT_REPORT.NAME.eq(name))
                .and(excludeReportId == null ? noCondition() : AMENDMENT_REPORT.ID.ne(excludeReportId)));
    }

    /**
     * Misc analysis version of the guarded rename. Besides the link and workspace, the analysis
     * must have DELETED false, so a report of a flagged analysis returns 0 and keeps its name.
     */
    public int updateMiscAnalysisReportName(Integer miscAnalysisId, Integer reportId, Integer workspaceId, String newName) {
        return dslContext
            .update(AMENDMENT_REPORT)
            .set(AMENDMENT_REPORT.NAME, newName)
            .where(AMENDMENT_REPORT.ID.eq(reportId))
            .andExists(
                dslContext
                    .selectOne()
                    .from(MISC_ANALYSIS_AMENDMENT)
                    .join(MISC_ANALYSIS)
                    .on(MISC_ANALYSIS_AMENDMENT.MISC_ANALYSIS_ID.eq(MISC_ANALYSIS.ID))
                    .where(MISC_ANALYSIS_AMENDMENT.AMENDMENT_REPORT_ID.eq(reportId))
                    .and(MISC_ANALYSIS.ID.eq(miscAnalysisId))
                    .and(MISC_ANALYSIS.WORKSPACE_ID.eq(workspaceId))
                    .and(MISC_ANALYSIS.DELETED.eq(false)))
            .execute();
    }

    /**
     * Duplicate-name check for misc analyses; reports under an analysis flagged DELETED are never
     * counted as clashes.
     */
    public boolean existsMiscAnalysisReportName(
        Integer miscAnalysisId, Integer workspaceId, String name, Integer excludeReportId) {
        return dslContext.fetchExists(
            dslContext
                .selectOne()
                .from(AMENDMENT_REPORT)
                .join(MISC_ANALYSIS_AMENDMENT)
                .on(MISC_ANALYSIS_AMENDMENT.AMENDMENT_REPORT_ID.eq(AMENDMENT_REPORT.ID))
                .join(MISC_ANALYSIS)
                .on(MISC_ANALYSIS_AMENDMENT.MISC_ANALYSIS_ID.eq(MISC_ANALYSIS.ID))
                .where(MISC_ANALYSIS.ID.eq(miscAnalysisId))
                .and(MISC_ANALYSIS.WORKSPACE_ID.eq(workspaceId))
                .and(MISC_ANALYSIS.DELETED.eq(false))
                .and(AMENDMENT_REPORT.NAME.eq(name))
                .and(excludeReportId == null ? noCondition() : AMENDMENT_REPORT.ID.ne(excludeReportId)));
    }

    /**
     * Proposal counterpart of updateOpportunityReport: it writes through updateReport, then reads
     * back through getProposalReport with the workspace check and lock flags for username.
     */
    public CompareReport updateProposalReport(
        CompareReport report, Integer workspaceId, String username) throws SQLException {
        updateReport(report);
        return getProposalReport(
            report.getNextgenEntityId(), report.getReportId(), workspaceId, username);
    }

    /**
     * Overwrites NAME, STATUS and COMPARE_RESULTS of one report, matched by id alone; FILE_TYPE,
     * CREATED_BY and the lock columns are left as they are. The compare object is serialized
     * before the UPDATE runs, so a serialization failure leaves the row unchanged and surfaces as
     * a SQLException with the cause attached. Status is stored as its toString() text. Zero
     * updated rows means no row had that id, which is reported as FAILED_TO_UPDATE followed by
     * entity id and report id.
     */
    private void updateReport(CompareReport report) throws SQLException {
        // Guard against silently wiping compare_results when the caller's read failed
        // (e.g. JSONB deserialization error). Better to fail loudly than corrupt data.
        if (report.getCompareReport() == null) {
            throw new SQLException(REFUSING_NULL_RESULTS + report.getReportId());
        }
        JSONB compareResults;
        try {
            compareResults =
                JSONB.jsonb(mapper.writeValueAsString(report.getCompareReport()));
        } catch (Exception e) {
            throw new SQLException(FAILED_TO_SERIALIZE, e);
        }
        var updated =
            dslContext
                .update(AMENDMENT_REPORT)
                .set(AMENDMENT_REPORT.NAME, report.getName())
                .set(AMENDMENT_REPORT.STATUS, report.getStatus().toString())
                .set(AMENDMENT_REPORT.COMPARE_RESULTS, compareResults)
                .where(AMENDMENT_REPORT.ID.eq(report.getReportId()))
                .execute();
        if (updated == 0) {
            throw new SQLException(FAILED_TO_UPDATE + report.getNextgenEntityId() + ", " + report.getReportId());
        }
    }

    /**
     * Sets the lock flag, the acting user and the current time on one report, provided it is
     * linked to some opportunity in the workspace; the opportunity id itself is not part of the
     * guard. Unlocking also writes username into UPDATED_BY, which is how isLockedBy can be set on
     * an unlocked report. Nothing is returned, so a report outside the workspace is simply left
     * untouched.
     */
    public void updateOpportunityAmendmentLock(
            int reportId, boolean locked, String username, Integer workspaceId) {
        dslContext
                .update(AMENDMENT_REPORT)
                .set(AMENDMENT_REPORT.LOCKED, locked)
                .set(AMENDMENT_REPORT.UPDATED_BY, username)
                .set(AMENDMENT_REPORT.LAST_UPDATED, now())
                .where(AMENDMENT_REPORT.ID.eq(reportId))
                .andExists(
                        dslContext
                                .selectOne()
                                .from(OPPORTUNITY_AMENDMENT)
                                .join(OPPORTUNITY)
                                .on(OPPORTUNITY.ID.eq(OPPORTUNITY_AMENDMENT.OPPORTUNITY_ID))
                                .where(OPPORTUNITY_AMENDMENT.AMENDMENT_REPORT_ID.eq(reportId))
                                .and(OPPORTUNITY.WORKSPACE_ID.eq(workspaceId)))
                .execute();
    }

    /**
     * Proposal counterpart of updateOpportunityAmendmentLock. It has the same workspace-only guard
     * through any linked proposal, stamps LAST_UPDATED with now(), and gives no signal when
     * nothing matches.
     */
    public void updateProposalAmendmentLock(
        int reportId, boolean locked, String username, Integer workspaceId) {
        dslContext
            .update(AMENDMENT_REPORT)
            .set(AMENDMENT_REPORT.LOCKED, locked)
            .set(AMENDMENT_REPORT.UPDATED_BY, username)
            .set(AMENDMENT_REPORT.LAST_UPDATED, now())
            .where(AMENDMENT_REPORT.ID.eq(reportId))
            .andExists(
                dslContext
                    .selectOne()
                    .from(PROPOSAL_AMENDMENT)
                    .join(PROPOSAL)
                    .on(PROPOSAL.ID.eq(PROPOSAL_AMENDMENT.PROPOSAL_ID))
                    .where(PROPOSAL_AMENDMENT.AMENDMENT_REPORT_ID.eq(reportId))
                    .and(PROPOSAL.WORKSPACE_ID.eq(workspaceId)))
            .execute();
    }

    /**
     * Sets LOCKED on every opportunity-linked report whose UPDATED_BY equals lockedBy, refreshing
     * LAST_UPDATED and writing the same user back. The correlated EXISTS ties each row to its own
     * link rows, so any opportunity in any workspace qualifies. With locked false, this releases
     * all opportunity locks last touched by that user in one statement and returns how many rows
     * changed.
     */
    public int updateAllOpportunityAmendmentLocks(String lockedBy, boolean locked) {
        return dslContext
                .update(AMENDMENT_REPORT)
                .set(AMENDMENT_REPORT.LOCKED, locked)
                .set(AMENDMENT_REPORT.UPDATED_BY, lockedBy)
                .set(AMENDMENT_REPORT.LAST_UPDATED, now())
                .where(AMENDMENT_REPORT.UPDATED_BY.eq(lockedBy))
                .andExists(
                        dslContext
                                .selectOne()
                                .from(OPPORTUNITY_AMENDMENT)
                                .join(OPPORTUNITY)
                                .on(OPPORTUNITY.ID.eq(OPPORTUNITY_AMENDMENT.OPPORTUNITY_ID))
                                .where(OPPORTUNITY_AMENDMENT.AMENDMENT_REPORT_ID.eq(AMENDMENT_REPORT.ID)))
                .execute();
    }
    /**
     * Clears every held lock on opportunity-linked reports across all workspaces. LOCKED becomes
     * false and UPDATED_BY and LAST_UPDATED become NULL, so isLockedBy reads null afterwards. The
     * casts pick the typed set overloads for the null values. Only rows with LOCKED true are
     * touched; unlocked rows keep their last user and time.
     */
    public void resetAllOpportunityAmendmentLocks() {
        dslContext
                .update(AMENDMENT_REPORT)
                .set(AMENDMENT_REPORT.LOCKED, false)
                .set(AMENDMENT_REPORT.UPDATED_BY, (String) null)
                .set(AMENDMENT_REPORT.LAST_UPDATED, (LocalDateTime) null)
                .where(AMENDMENT_REPORT.LOCKED.eq(true))
                .andExists(
                        dslContext
                                .selectOne()
                                .from(OPPORTUNITY_AMENDMENT)
                                .join(OPPORTUNITY)
                                .on(OPPORTUNITY.ID.eq(OPPORTUNITY_AMENDMENT.OPPORTUNITY_ID))
                                .where(OPPORTUNITY_AMENDMENT.AMENDMENT_REPORT_ID.eq(AMENDMENT_REPORT.ID)))
                .execute();
    }

    /**
     * Proposal version of the bulk lock change by user: every proposal-linked report last updated
     * by lockedBy gets the new flag, and the count of changed rows is returned.
     */
    public int updateAllProposalAmendmentLocks(String lockedBy, boolean locked) {
        return dslContext
            .update(AMENDMENT_REPORT)
            .set(AMENDMENT_REPORT.LOCKED, locked)
            .set(AMENDMENT_REPORT.UPDATED_BY, lockedBy)
            .set(AMENDMENT_REPORT.LAST_UPDATED, now())
            .where(AMENDMENT_REPORT.UPDATED_BY.eq(lockedBy))
            .andExists(
                dslContext
                    .selectOne()
                    .from(PROPOSAL_AMENDMENT)
                    .join(PROPOSAL)
                    .on(PROPOSAL.ID.eq(PROPOSAL_AMENDMENT.PROPOSAL_ID))
                    .where(PROPOSAL_AMENDMENT.AMENDMENT_REPORT_ID.eq(AMENDMENT_REPORT.ID)))
            .execute();
    }

    /**
     * Proposal version of the full lock reset, clearing flag, user and time on every locked
     * proposal-linked report regardless of workspace.
     */
    public void resetAllProposalAmendmentLocks() {
        dslContext
            .update(AMENDMENT_REPORT)
            .set(AMENDMENT_REPORT.LOCKED, false)
            .set(AMENDMENT_REPORT.UPDATED_BY, (String) null)
            .set(AMENDMENT_REPORT.LAST_UPDATED, (LocalDateTime) null)
            .where(AMENDMENT_REPORT.LOCKED.eq(true))
            .andExists(
                dslContext
                    .selectOne()
                    .from(PROPOSAL_AMENDMENT)
                    .join(PROPOSAL)
                    .on(PROPOSAL.ID.eq(PROPOSAL_AMENDMENT.PROPOSAL_ID))
                    .where(PROPOSAL_AMENDMENT.AMENDMENT_REPORT_ID.eq(AMENDMENT_REPORT.ID)))
            .execute();
    }

    /**
     * Misc analysis listing, built like getOpportunityReports but also requiring DELETED false on
     * the analysis. Reports of a flagged analysis therefore come back as an empty list, and
     * getMiscAnalysisReport turns that into NO_REPORT_FOUND.
     */
    public List<CompareReport> getMiscAnalysisReports(
        Integer nextgenEntityId, Integer id, Integer workspaceId, String username) {
        List<AmendmentReport> rows = dslContext
            .select(AMENDMENT_REPORT.asterisk())
            .from(AMENDMENT_REPORT)
            .join(MISC_ANALYSIS_AMENDMENT)
            .on(AMENDMENT_REPORT.ID.eq(MISC_ANALYSIS_AMENDMENT.AMENDMENT_REPORT_ID))
            .join(MISC_ANALYSIS)
            .on(MISC_ANALYSIS_AMENDMENT.MISC_ANALYSIS_ID.eq(MISC_ANALYSIS.ID))
            .where(id == null ? noCondition() : AMENDMENT_REPORT.ID.eq(id))
            .and(MISC_ANALYSIS.ID.eq(nextgenEntityId))
            .and(MISC_ANALYSIS.WORKSPACE_ID.eq(workspaceId))
            .and(MISC_ANALYSIS.DELETED.eq(false))
            .orderBy(AMENDMENT_REPORT.ID.desc())
            .fetchInto(AmendmentReport.class);

        if (rows.isEmpty()) {
            return List.of();
        }

        return fetchParagraphResults(rows, nextgenEntityId, username);
    }

    /**
     * Picks the first misc analysis report, either by id or the newest when id is null, and throws
     * NO_REPORT_FOUND on an empty list.
     */
    public CompareReport getMiscAnalysisReport(
        Integer nextgenEntityId, Integer id, Integer workspaceId, String username)
        throws SQLException {
        return getMiscAnalysisReports(nextgenEntityId, id, workspaceId, username).stream()
            .findFirst()
            .orElseThrow(() -> new SQLException(NO_REPORT_FOUND + id));
    }

    /**
     * Removes the link row for this analysis and report, then the report row by id through
     * deleteReport. The DELETED flag plays no part here, unlike in the reads.
     */
    public void deleteMiscAnalysisReport(Integer nextgenEntityId, Integer id) throws SQLException {
        dslContext
            .deleteFrom(MISC_ANALYSIS_AMENDMENT)
            .where(MISC_ANALYSIS_AMENDMENT.AMENDMENT_REPORT_ID.eq(id))
            .and(MISC_ANALYSIS_AMENDMENT.MISC_ANALYSIS_ID.eq(nextgenEntityId))
            .execute();
        deleteReport(id);
    }

    /**
     * Both deletes share one Spring transaction. The select does not look at DELETED, so it also
     * matches reports of an analysis already flagged deleted.
     */
    @Transactional
    public void deleteAllAmendmentReportsByMiscAnalysis(int workspaceId, int miscAnalysisId) {
        var amendmentReportsAssociatedToMiscAnalysis =
            dslContext
                .select(AMENDMENT_REPORT.ID)
                .from(AMENDMENT_REPORT)
                .join(MISC_ANALYSIS_AMENDMENT)
                .on(MISC_ANALYSIS_AMENDMENT.AMENDMENT_REPORT_ID.eq(AMENDMENT_REPORT.ID))
                .join(MISC_ANALYSIS)
                .on(MISC_ANALYSIS.ID.eq(MISC_ANALYSIS_AMENDMENT.MISC_ANALYSIS_ID))
                .where(MISC_ANALYSIS.ID.eq(miscAnalysisId))
                .and(MISC_ANALYSIS.WORKSPACE_ID.eq(workspaceId))
                .fetch(AMENDMENT_REPORT.ID);
        // Delete misc analysis->amendment reports associations
        dslContext.deleteFrom(MISC_ANALYSIS_AMENDMENT)
            .where(MISC_ANALYSIS_AMENDMENT.AMENDMENT_REPORT_ID.in(amendmentReportsAssociatedToMiscAnalysis))
            .execute();

        // Then delete amendment reports
        dslContext.deleteFrom(AMENDMENT_REPORT)
            .where(AMENDMENT_REPORT.ID.in(amendmentReportsAssociatedToMiscAnalysis))
            .execute();
    }

    /**
     * Writes through updateReport and reads back through getMiscAnalysisReport. A report whose
     * analysis is flagged DELETED is still written, but the read-back then throws NO_REPORT_FOUND.
     */
    public CompareReport updateMiscAnalysisReport(
        CompareReport report, Integer workspaceId, String username) throws SQLException {
        updateReport(report);
        return getMiscAnalysisReport(
            report.getNextgenEntityId(), report.getReportId(), workspaceId, username);
    }

    /**
     * Misc analysis lock change. The guard needs a link to an analysis in the workspace that is
     * not flagged DELETED, and unlocking still records username in UPDATED_BY.
     */
    public void updateMiscAnalysisAmendmentLock(
        int reportId, boolean locked, String username, Integer workspaceId) {
        dslContext
            .update(AMENDMENT_REPORT)
            .set(AMENDMENT_REPORT.LOCKED, locked)
            .set(AMENDMENT_REPORT.UPDATED_BY, username)
            .set(AMENDMENT_REPORT.LAST_UPDATED, now())
            .where(AMENDMENT_REPORT.ID.eq(reportId))
            .andExists(
                dslContext
                    .selectOne()
                    .from(MISC_ANALYSIS_AMENDMENT)
                    .join(MISC_ANALYSIS)
                    .on(MISC_ANALYSIS.ID.eq(MISC_ANALYSIS_AMENDMENT.MISC_ANALYSIS_ID))
                    .where(MISC_ANALYSIS_AMENDMENT.AMENDMENT_REPORT_ID.eq(reportId))
                    .and(MISC_ANALYSIS.WORKSPACE_ID.eq(workspaceId))
                    .and(MISC_ANALYSIS.DELETED.eq(false)))
            .execute();
    }

    /**
     * Bulk lock change by user for misc analysis reports, limited to reports linked to at least
     * one analysis with DELETED false. Returns the number of rows changed.
     */
    public int updateAllMiscAnalysisAmendmentLocks(String lockedBy, boolean locked) {
        return dslContext
            .update(AMENDMENT_REPORT)
            .set(AMENDMENT_REPORT.LOCKED, locked)
            .set(AMENDMENT_REPORT.UPDATED_BY, lockedBy)
            .set(AMENDMENT_REPORT.LAST_UPDATED, now())
            .where(AMENDMENT_REPORT.UPDATED_BY.eq(lockedBy))
            .andExists(
                dslContext
                    .selectOne()
                    .from(MISC_ANALYSIS_AMENDMENT)
                    .join(MISC_ANALYSIS)
                    .on(MISC_ANALYSIS.ID.eq(MISC_ANALYSIS_AMENDMENT.MISC_ANALYSIS_ID))
                    .where(MISC_ANALYSIS_AMENDMENT.AMENDMENT_REPORT_ID.eq(AMENDMENT_REPORT.ID))
                    .and(MISC_ANALYSIS.DELETED.eq(false)))
            .execute();
    }

    /**
     * Contract version of the guarded rename: 1 when the report is linked to that contract in that
     * workspace, otherwise 0 and the name stays as it was.
     */
    public int updateContractReportName(Integer contractId, Integer reportId, Integer workspaceId, String newName) {
        return dslContext
            .update(AMENDMENT_REPORT)
            .set(AMENDMENT_REPORT.NAME, newName)
            .where(AMENDMENT_REPORT.ID.eq(reportId))
            .andExists(
                dslContext
                    .selectOne()
                    .from(CONTRACT_AMENDMENT)
                    .join(CONTRACT)
                    .on(CONTRACT_AMENDMENT.CONTRACT_ID.eq(CONTRACT.ID))
                    .where(CONTRACT_AMENDMENT.AMENDMENT_REPORT_ID.eq(reportId))
                    .and(CONTRACT.ID.eq(contractId))
                    .and(CONTRACT.WORKSPACE_ID.eq(workspaceId)))
            .execute();
    }

    /**
     * Contract version of the duplicate-name check; excludeReportId leaves out the report being
     * renamed, and a null value checks every report on the contract.
     */
    public boolean existsContractReportName(
        Integer contractId, Integer workspaceId, String name, Integer excludeReportId) {
        return dslContext.fetchExists(
            dslContext
                .selectOne()
                .from(AMENDMENT_REPORT)
                .join(CONTRACT_AMENDMENT)
                .on(CONTRACT_AMENDMENT.AMENDMENT_REPORT_ID.eq(AMENDMENT_REPORT.ID))
                .join(CONTRACT)
                .on(CONTRACT_AMENDMENT.CONTRACT_ID.eq(CONTRACT.ID))
                .where(CONTRACT.ID.eq(contractId))
                .and(CONTRACT.WORKSPACE_ID.eq(workspaceId))
                .and(AMENDMENT_REPORT.NAME.eq(name))
                .and(excludeReportId == null ? noCondition() : AMENDMENT_REPORT.ID.ne(excludeReportId)));
    }

    /**
     * Contract listing, built like getOpportunityReports: the contract and workspace must match, a
     * null id returns all linked reports newest first, and unreadable JSON still yields a DTO with
     * null compare fields.
     */
    public List<CompareReport> getContractReports(
        Integer nextgenEntityId, Integer id, Integer workspaceId, String username) {
        List<AmendmentReport> rows =
            dslContext
                .select(AMENDMENT_REPORT.asterisk())
                .from(AMENDMENT_REPORT)
                .join(CONTRACT_AMENDMENT)
                .on(AMENDMENT_REPORT.ID.eq(CONTRACT_AMENDMENT.AMENDMENT_REPORT_ID))
                .join(CONTRACT)
                .on(CONTRACT_AMENDMENT.CONTRACT_ID.eq(CONTRACT.ID))
                .where(id == null ? noCondition() : AMENDMENT_REPORT.ID.eq(id))
                .and(CONTRACT.ID.eq(nextgenEntityId))
                .and(CONTRACT.WORKSPACE_ID.eq(workspaceId))
                .orderBy(AMENDMENT_REPORT.ID.desc())
                .fetchInto(AmendmentReport.class);

        if (rows.isEmpty()) {
            return List.of();
        }

        return fetchParagraphResults(rows, nextgenEntityId, username);
    }

    /**
     * Returns the contract report with the given id, or the newest one when id is null, and throws
     * NO_REPORT_FOUND on an empty list.
     */
    public CompareReport getContractReport(
        Integer nextgenEntityId, Integer id, Integer workspaceId, String username)
        throws SQLException {
        return getContractReports(nextgenEntityId, id, workspaceId, username).stream()
            .findFirst()
            .orElseThrow(() -> new SQLException(NO_REPORT_FOUND + id));
    }

    /**
     * Removes the contract link row matching both ids, then the report row by id through
     * deleteReport, which throws when no such report row existed.
     */
    public void deleteContractReport(Integer nextgenEntityId, Integer id) throws SQLException {
        dslContext
            .deleteFrom(CONTRACT_AMENDMENT)
            .where(CONTRACT_AMENDMENT.AMENDMENT_REPORT_ID.eq(id))
            .and(CONTRACT_AMENDMENT.CONTRACT_ID.eq(nextgenEntityId))
            .execute();
        deleteReport(id);
    }

    /**
     * Both deletes share one Spring transaction; the select scopes reports by contract and by the
     * contract's workspace.
     */
    @Transactional
    public void deleteAllAmendmentReportsByContract(int workspaceId, int contractId) {
        var amendmentReportsAssociatedToContract =
            dslContext
                .select(AMENDMENT_REPORT.ID)
                .from(AMENDMENT_REPORT)
                .join(CONTRACT_AMENDMENT)
                .on(CONTRACT_AMENDMENT.AMENDMENT_REPORT_ID.eq(AMENDMENT_REPORT.ID))
                .join(CONTRACT)
                .on(CONTRACT.ID.eq(CONTRACT_AMENDMENT.CONTRACT_ID))
                .where(CONTRACT.ID.eq(contractId))
                .and(CONTRACT.WORKSPACE_ID.eq(workspaceId))
                .fetch(AMENDMENT_REPORT.ID);
        dslContext.deleteFrom(CONTRACT_AMENDMENT)
            .where(CONTRACT_AMENDMENT.AMENDMENT_REPORT_ID.in(amendmentReportsAssociatedToContract))
            .execute();

        dslContext.deleteFrom(AMENDMENT_REPORT)
            .where(AMENDMENT_REPORT.ID.in(amendmentReportsAssociatedToContract))
            .execute();
    }

    /**
     * Writes name, status and compare data through updateReport, then returns the report as
     * re-read through getContractReport with lock flags for username.
     */
    public CompareReport updateContractReport(
        CompareReport report, Integer workspaceId, String username) throws SQLException {
        updateReport(report);
        return getContractReport(
            report.getNextgenEntityId(), report.getReportId(), workspaceId, username);
    }

    /**
     * Contract lock change, guarded by a link to any contract in the workspace. It stamps
     * UPDATED_BY and LAST_UPDATED whether locking or unlocking, and returns nothing.
     */
    public void updateContractAmendmentLock(
        int reportId, boolean locked, String username, Integer workspaceId) {
        dslContext
            .update(AMENDMENT_REPORT)
            .set(AMENDMENT_REPORT.LOCKED, locked)
            .set(AMENDMENT_REPORT.UPDATED_BY, username)
            .set(AMENDMENT_REPORT.LAST_UPDATED, now())
            .where(AMENDMENT_REPORT.ID.eq(reportId))
            .andExists(
                dslContext
                    .selectOne()
                    .from(CONTRACT_AMENDMENT)
                    .join(CONTRACT)
                    .on(CONTRACT.ID.eq(CONTRACT_AMENDMENT.CONTRACT_ID))
                    .where(CONTRACT_AMENDMENT.AMENDMENT_REPORT_ID.eq(reportId))
                    .and(CONTRACT.WORKSPACE_ID.eq(workspaceId)))
            .execute();
    }

    /**
     * Bulk lock change by user for contract-linked reports in every workspace. It rewrites
     * LAST_UPDATED with now() and returns the number of rows changed.
     */
    public int updateAllContractAmendmentLocks(String lockedBy, boolean locked) {
        return dslContext
            .update(AMENDMENT_REPORT)
            .set(AMENDMENT_REPORT.LOCKED, locked)
            .set(AMENDMENT_REPORT.UPDATED_BY, lockedBy)
            .set(AMENDMENT_REPORT.LAST_UPDATED, now())
            .where(AMENDMENT_REPORT.UPDATED_BY.eq(lockedBy))
            .andExists(
                dslContext
                    .selectOne()
                    .from(CONTRACT_AMENDMENT)
                    .join(CONTRACT)
                    .on(CONTRACT.ID.eq(CONTRACT_AMENDMENT.CONTRACT_ID))
                    .where(CONTRACT_AMENDMENT.AMENDMENT_REPORT_ID.eq(AMENDMENT_REPORT.ID)))
            .execute();
    }
}
