/*
 * Reads and writes acronym report rows with jOOQ, scoping almost every query by joining each
 * report to the proposal or misc analysis that owns it and to that owner's workspace. Report
 * results are stored as a JSONB column: the shared ObjectMapper serializes an AcronymReport on
 * create, regenerate and criticality updates. List queries pull summary sections straight out of
 * that JSON on the database side. Inserting a report does not link it to a proposal, so the owner
 * link row must be written separately before any of the scoped reads, updates or deletes can find
 * it. Mutating methods that return the saved row wrap every failure in SQLException.
 */
package com.calvitra.nextgen.repository.acronym;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.acronym.dto.AcronymReport;
import com.calvitra.documentstore.db.Tables;
import com.calvitra.nextgen.domain.enums.ReportStatus;
import com.calvitra.nextgen.dto.NextgenAcronymReport;
import com.calvitra.nextgen.dto.NextgenAcronymReportSummary;
import com.calvitra.nextgen.util.AcronymReportUtils;

import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;

import org.jooq.DSLContext;
import org.jooq.JSONB;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

/**
 * Spring repository whose two collaborators are supplied through the Lombok-generated constructor
 * covering both final fields.
 */
@Repository
@AllArgsConstructor
public class AcronymReportRepository {

    /**
     * Shared jOOQ context used for every statement, including the correlated sub-selects built
     * inside the update and delete calls.
     */
    private final DSLContext dslContext;
    /**
     * Used both to serialize AcronymReport into the JSONB results column and to read the summary
     * JSON in getReports.
     */
    private final ObjectMapper objectMapper;

    /**
     * Returns the full report row plus the linked document's name, or null when no row matches all
     * three ids. The left join keeps reports whose document id is null or points at no document;
     * their document name comes back null. A report linked more than once to the same proposal
     * would give several rows, which fetchOneInto rejects with an exception.
     */
    public NextgenAcronymReport getReport(Integer proposalId, Integer reportId, Integer workspaceId) {
        return dslContext.select(
                        Tables.ACRONYM_REPORT.asterisk(),
                        Tables.NEXTGEN_DOCUMENT.NAME.as("nextgenDocumentName")
                )
                .from(Tables.ACRONYM_REPORT)
                .join(Tables.PROPOSAL_ACRONYM).on(Tables.ACRONYM_REPORT.ID.eq(Tables.PROPOSAL_ACRONYM.ACRONYM_REPORT_ID))
                .join(Tables.PROPOSAL).on(Tables.PROPOSAL_ACRONYM.PROPOSAL_ID.eq(Tables.PROPOSAL.ID))
                .leftJoin(Tables.NEXTGEN_DOCUMENT)
                .on(Tables.ACRONYM_REPORT.NEXTGEN_DOCUMENT_ID.eq(
                        Tables.NEXTGEN_DOCUMENT.ID))
                .where(Tables.PROPOSAL_ACRONYM.PROPOSAL_ID.eq(proposalId))
                .and(Tables.ACRONYM_REPORT.ID.eq(reportId))
                .and(Tables.PROPOSAL.WORKSPACE_ID.eq(workspaceId))
                .fetchOneInto(NextgenAcronymReport.class);
    }

    /**
     * Same ownership joins as getReport but reads only the ignore-list hash. The result is null
     * both when the report is not found and when it exists with a null hash, so callers cannot
     * tell the two apart from this value alone.
     */
    public String getReportIgnoreHash(Integer proposalId, Integer reportId, Integer workspaceId) {
        return dslContext.select(Tables.ACRONYM_REPORT.ACRONYM_IGNORE_HASH)
                .from(Tables.ACRONYM_REPORT)
                .join(Tables.PROPOSAL_ACRONYM).on(Tables.ACRONYM_REPORT.ID.eq(Tables.PROPOSAL_ACRONYM.ACRONYM_REPORT_ID))
                .join(Tables.PROPOSAL).on(Tables.PROPOSAL_ACRONYM.PROPOSAL_ID.eq(Tables.PROPOSAL.ID))
                .where(Tables.PROPOSAL_ACRONYM.PROPOSAL_ID.eq(proposalId))
                .and(Tables.ACRONYM_REPORT.ID.eq(reportId))
                .and(Tables.PROPOSAL.WORKSPACE_ID.eq(workspaceId))
                .fetchOne(Tables.ACRONYM_REPORT.ACRONYM_IGNORE_HASH);
    }

    /**
     * Lists every report of a proposal in the workspace, newest first by created date. Instead of
     * loading the whole results document, it uses the PostgreSQL ->> operator to pull four summary
     * sections out of the JSONB column as text. The two inconsistentView paths first step into a
     * nested object with -> and then extract as text. A section missing from the JSON, or a null
     * results column, yields a null string rather than an error.
     */
    public List<NextgenAcronymReportSummary> getReports(Integer proposalId, Integer workspaceId) {
        var records = dslContext.select(
                                Tables.ACRONYM_REPORT.ID,
                                Tables.ACRONYM_REPORT.NAME,
                                Tables.ACRONYM_REPORT.CREATED_DATE,
                                Tables.ACRONYM_REPORT.CREATED_BY,
                                Tables.ACRONYM_REPORT.STATUS,
                                Tables.ACRONYM_REPORT.NEXTGEN_DOCUMENT_ID,
                                Tables.NEXTGEN_DOCUMENT.NAME.as("nextgenDocumentName"),
                                Tables.ACRONYM_REPORT.ACRONYM_IGNORE_HASH,
                                Tables.ACRONYM_REPORT.LOCKED,
                                Tables.ACRONYM_REPORT.UPDATED_BY,
                                Tables.ACRONYM_REPORT.LAST_UPDATED,
                                DSL.field("acronym_results->>'statusSummary'", String.class)
                                        .as("statusSummaryJson"),
                                DSL.field("acronym_results->>'criticalitySummary'", String.class)
                                        .as("criticalitySummaryJson"),
                                DSL.field("acronym_results->'inconsistentView'->>'statusSummary'", String.class)
                                        .as("inconsistentStatusSummaryJson"),
                                DSL.field("acronym_results->'inconsistentView'->>'criticalitySummary'", String.class)
                                        .as("inconsistentCriticalitySummaryJson")
                        )
                        .from(Tables.ACRONYM_REPORT)
                        .join(Tables.PROPOSAL_ACRONYM).on(Tables.ACRONYM_REPORT.ID.eq(Tables.PROPOSAL_ACRONYM.ACRONYM_REPORT_ID))
                        .join(Tables.PROPOSAL).on(Tables.PROPOSAL_ACRONYM.PROPOSAL_ID.eq(Tables.PROPOSAL.ID))
                        .leftJoin(Tables.NEXTGEN_DOCUMENT)
                        .on(Tables.ACRONYM_REPORT.NEXTGEN_DOCUMENT_ID.eq(
                                Tables.NEXTGEN_DOCUMENT.ID))
                        .where(Tables.PROPOSAL_ACRONYM.PROPOSAL_ID.eq(proposalId))
                        .and(Tables.PROPOSAL.WORKSPACE_ID.eq(workspaceId))
                        .orderBy(Tables.ACRONYM_REPORT.CREATED_DATE.desc())
                        .fetch();

        // Each row is mapped twice: row.into fills the plainly named columns, and the aliased JSON
        // text columns are left for the helper call that follows.
        return records.stream()
                .map(row -> {
                    var summary = row.into(NextgenAcronymReportSummary.class);
                    // Runs after row.into, so anything the helper sets is not overwritten by the
                    // generic mapping; the shared mapper is passed in for the JSON strings.
                    AcronymReportUtils.setSummaryFields(summary, row, objectMapper);
                    return summary;
                })
                .toList();
    }

    /**
     * Inserts a new report row with status CREATED and lock off, then returns the stored row,
     * including database-generated values such as the id, through RETURNING. Only ACRONYM_REPORT
     * is written, so the caller must still add the owner link row. A null report stores SQL NULL
     * in the results column.
     */
    public NextgenAcronymReport createReport(AcronymReport report,
                                             String name,
                                             Integer documentId,
                                             String username,
                                             String ignoreListHash
    ) throws SQLException {
        try {
            // Serialization happens inside the try, so a Jackson failure is reported the same way
            // as a database failure.
            var acronymResultsJsonb =
                    report != null ? JSONB.valueOf(
                            objectMapper.writeValueAsString(report)
                    ) : null;

            return dslContext.insertInto(Tables.ACRONYM_REPORT)
                    .set(Tables.ACRONYM_REPORT.NAME, name)
                    .set(Tables.ACRONYM_REPORT.CREATED_BY, username)
                    .set(Tables.ACRONYM_REPORT.STATUS,
                            ReportStatus.CREATED.toString()
                    )
                    .set(Tables.ACRONYM_REPORT.NEXTGEN_DOCUMENT_ID, documentId)
                    .set(Tables.ACRONYM_REPORT.ACRONYM_RESULTS, acronymResultsJsonb)
                    .set(Tables.ACRONYM_REPORT.ACRONYM_IGNORE_HASH, ignoreListHash)
                    .set(Tables.ACRONYM_REPORT.LOCKED, false)
                    .returningResult(Tables.ACRONYM_REPORT.fields())
                    .fetchOne()
                    .into(NextgenAcronymReport.class);
        } catch (Exception e) {
            // Any failure, from JSON writing to the insert or the row mapping, reaches the caller
            // as this checked exception with the original as its cause.
            throw new SQLException("Error saving acronym report", e);
        }
    }

    /**
     * Replaces the stored results and ignore hash and stamps the updating user and time. Name,
     * status and lock are left unchanged. Ownership is checked only against the workspace, not a
     * specific proposal. Passing a null report clears the results column.
     */
    public NextgenAcronymReport regenerateReport(Integer reportId,
                                                 AcronymReport report,
                                                 String ignoreListHash,
                                                 String username,
                                                 Integer workspaceId
    ) throws SQLException {
        try {
            JSONB acronymResultsJsonb = null;

            if (report != null) {
                String jsonString = objectMapper.writeValueAsString(report);
                acronymResultsJsonb = JSONB.valueOf(jsonString);
            }

            // The EXISTS sub-select makes the update a no-op for reports not linked to a proposal
            // in this workspace. In that case fetchOne returns null, the into call throws, and the
            // catch turns it into an SQLException.
            return dslContext.update(Tables.ACRONYM_REPORT)
                    .set(Tables.ACRONYM_REPORT.ACRONYM_RESULTS, acronymResultsJsonb)
                    .set(Tables.ACRONYM_REPORT.ACRONYM_IGNORE_HASH, ignoreListHash)
                    .set(Tables.ACRONYM_REPORT.UPDATED_BY, username)
                    .set(Tables.ACRONYM_REPORT.LAST_UPDATED, LocalDateTime.now())
                    .where(Tables.ACRONYM_REPORT.ID.eq(reportId))
                    .andExists(
                            dslContext.selectOne()
                                    .from(Tables.PROPOSAL_ACRONYM)
                                    .join(Tables.PROPOSAL).on(Tables.PROPOSAL.ID.eq(Tables.PROPOSAL_ACRONYM.PROPOSAL_ID))
                                    .where(Tables.PROPOSAL_ACRONYM.ACRONYM_REPORT_ID.eq(reportId))
                                    .and(Tables.PROPOSAL.WORKSPACE_ID.eq(workspaceId))
                    )
                    .returningResult(Tables.ACRONYM_REPORT.fields())
                    .fetchOne()
                    .into(NextgenAcronymReport.class);
        } catch (Exception e) {
            // Wraps serialization errors, database errors and the no-matching-row case alike.
            throw new SQLException("Error regenerating acronym report", e);
        }
    }

    /**
     * Sets or clears the lock on one report and records who changed it and when. The row is
     * touched only if the report belongs to a proposal in the given workspace. A mismatch updates
     * nothing and raises no error, because the row count from execute is discarded.
     */
    public void updateReportLock(int reportId,
                                 boolean locked,
                                 String username,
                                 Integer workspaceId
    ) {
        dslContext.update(Tables.ACRONYM_REPORT)
                .set(Tables.ACRONYM_REPORT.LOCKED, locked)
                .set(Tables.ACRONYM_REPORT.UPDATED_BY, username)
                .set(Tables.ACRONYM_REPORT.LAST_UPDATED, LocalDateTime.now())
                .where(Tables.ACRONYM_REPORT.ID.eq(reportId))
                .andExists(
                        dslContext.selectOne()
                                .from(Tables.PROPOSAL_ACRONYM)
                                .join(Tables.PROPOSAL).on(Tables.PROPOSAL.ID.eq(Tables.PROPOSAL_ACRONYM.PROPOSAL_ID))
                                .where(Tables.PROPOSAL_ACRONYM.ACRONYM_REPORT_ID.eq(reportId))
                                .and(Tables.PROPOSAL.WORKSPACE_ID.eq(workspaceId))
                )
                .execute();
    }

    /**
     * Sets the lock flag on every report whose last updater equals lockedBy and that is linked to
     * at least one proposal. No workspace filter is applied, so matching reports in any workspace
     * change. UPDATED_BY is rewritten to the same value, while LAST_UPDATED moves to now.
     */
    public void updateAllReportLocks(String lockedBy, boolean locked) {
        // With lockedBy null, the eq comparison is never true in SQL, so no row is updated.
        dslContext.update(Tables.ACRONYM_REPORT)
                .set(Tables.ACRONYM_REPORT.LOCKED, locked)
                .set(Tables.ACRONYM_REPORT.UPDATED_BY, lockedBy)
                .set(Tables.ACRONYM_REPORT.LAST_UPDATED, LocalDateTime.now())
                .where(Tables.ACRONYM_REPORT.UPDATED_BY.eq(lockedBy))
                .and(
                        DSL.exists(
                                dslContext.selectOne()
                                        .from(Tables.PROPOSAL_ACRONYM)
                                        .join(Tables.PROPOSAL).on(Tables.PROPOSAL.ID.eq(Tables.PROPOSAL_ACRONYM.PROPOSAL_ID))
                                        .where(Tables.PROPOSAL_ACRONYM.ACRONYM_REPORT_ID.eq(Tables.ACRONYM_REPORT.ID))
                        )
                )
                .execute();
    }

    /**
     * Unlocks every currently locked report that belongs to a proposal and clears its updater and
     * update time. Reports attached only through misc analyses are not matched by the EXISTS and
     * keep their lock.
     */
    public void resetAllReportLocks() {
        // The casts pick the typed set overloads so jOOQ can bind a SQL NULL for each column.
        dslContext.update(Tables.ACRONYM_REPORT)
                .set(Tables.ACRONYM_REPORT.LOCKED, false)
                .set(Tables.ACRONYM_REPORT.UPDATED_BY, (String) null)
                .set(Tables.ACRONYM_REPORT.LAST_UPDATED, (LocalDateTime) null)
                .where(Tables.ACRONYM_REPORT.LOCKED.eq(true))
                .and(
                        DSL.exists(
                                dslContext.selectOne()
                                        .from(Tables.PROPOSAL_ACRONYM)
                                        .join(Tables.PROPOSAL).on(Tables.PROPOSAL.ID.eq(Tables.PROPOSAL_ACRONYM.PROPOSAL_ID))
                                        .where(Tables.PROPOSAL_ACRONYM.ACRONYM_REPORT_ID.eq(Tables.ACRONYM_REPORT.ID))
                        )
                )
                .execute();
    }

    /**
     * Stores a new results JSON and status for a report owned by a proposal in the workspace, and
     * refreshes LAST_UPDATED. UPDATED_BY is not touched. A null status throws on toString inside
     * the try and surfaces as SQLException; a null report clears the results column.
     */
    public NextgenAcronymReport updateReportCriticalities(AcronymReport report,
                                                          Integer reportId,
                                                          Integer workspaceId,
                                                          ReportStatus status
    ) throws SQLException {
        try {
            JSONB acronymResultsJsonb = null;

            if (report != null) {
                String jsonString = objectMapper.writeValueAsString(report);
                acronymResultsJsonb = JSONB.valueOf(jsonString);
            }

            // As in regenerateReport, a report outside the workspace leaves fetchOne null and ends
            // in the wrapped exception rather than a null return.
            return dslContext.update(Tables.ACRONYM_REPORT)
                    .set(Tables.ACRONYM_REPORT.ACRONYM_RESULTS, acronymResultsJsonb)
                    .set(Tables.ACRONYM_REPORT.LAST_UPDATED, LocalDateTime.now())
                    .set(Tables.ACRONYM_REPORT.STATUS, status.toString())
                    .where(Tables.ACRONYM_REPORT.ID.eq(reportId))
                    .andExists(
                            dslContext.selectOne()
                                    .from(Tables.PROPOSAL_ACRONYM)
                                    .join(Tables.PROPOSAL).on(Tables.PROPOSAL.ID.eq(Tables.PROPOSAL_ACRONYM.PROPOSAL_ID))
                                    .where(Tables.PROPOSAL_ACRONYM.ACRONYM_REPORT_ID.eq(reportId))
                                    .and(Tables.PROPOSAL.WORKSPACE_ID.eq(workspaceId))
                    )
                    .returningResult(Tables.ACRONYM_REPORT.fields())
                    .fetchOne()
                    .into(NextgenAcronymReport.class);
        } catch (Exception e) {
            // Covers serialization, the update itself, and the missing-row case described above.
            throw new SQLException("Error updating acronym report", e);
        }
    }

    /**
     * Renames a report only if it is linked to the given proposal and that proposal is in the
     * workspace. Returns the affected row count, normally 1 on success and 0 when ownership does
     * not match. Name uniqueness is not enforced here; see existsProposalReportName.
     */
    public int updateProposalReportName(Integer proposalId,
                                        Integer reportId,
                                        Integer workspaceId,
                                        String newName,
                                        String updatedBy
    ) {
        return dslContext.update(Tables.ACRONYM_REPORT)
                .set(Tables.ACRONYM_REPORT.NAME, newName)
                .set(Tables.ACRONYM_REPORT.UPDATED_BY, updatedBy)
                .set(Tables.ACRONYM_REPORT.LAST_UPDATED, LocalDateTime.now())
                .where(Tables.ACRONYM_REPORT.ID.eq(reportId))
                .andExists(
                        dslContext.selectOne()
                                .from(Tables.PROPOSAL_ACRONYM)
                                .join(Tables.PROPOSAL).on(Tables.PROPOSAL.ID.eq(Tables.PROPOSAL_ACRONYM.PROPOSAL_ID))
                                .where(Tables.PROPOSAL_ACRONYM.ACRONYM_REPORT_ID.eq(reportId))
                                .and(Tables.PROPOSAL.ID.eq(proposalId))
                                .and(Tables.PROPOSAL.WORKSPACE_ID.eq(workspaceId))
                )
                .execute();
    }

    /**
     * Reports whether another report of the same proposal already has this exact name.
     * excludeReportId lets a rename ignore the report being renamed. For example, renaming report
     * 7 to its current name "Draft" with excludeReportId 7 returns false, while a separate report
     * 9 named "Draft" would make it true. A null excludeReportId checks all reports.
     */
    public boolean existsProposalReportName(Integer proposalId,
                                            Integer workspaceId,
                                            String name,
                                            Integer excludeReportId
    ) {
        // fetchExists wraps the select in EXISTS, so the database can stop at the first match
        // instead of counting rows.
        return dslContext.fetchExists(
                dslContext.selectOne()
                        .from(Tables.ACRONYM_REPORT)
                        .join(Tables.PROPOSAL_ACRONYM).on(Tables.PROPOSAL_ACRONYM.ACRONYM_REPORT_ID.eq(Tables.ACRONYM_REPORT.ID))
                        .join(Tables.PROPOSAL).on(Tables.PROPOSAL.ID.eq(Tables.PROPOSAL_ACRONYM.PROPOSAL_ID))
                        .where(Tables.PROPOSAL.ID.eq(proposalId))
                        .and(Tables.PROPOSAL.WORKSPACE_ID.eq(workspaceId))
                        .and(Tables.ACRONYM_REPORT.NAME.eq(name))
                        .and(
                                excludeReportId == null
                                        ? DSL.noCondition()
                                        : Tables.ACRONYM_REPORT.ID.ne(excludeReportId)
                        )
        );
    }

    /**
     * Misc-analysis counterpart of updateProposalReportName: ownership goes through the misc
     * analysis link tables, and soft-deleted analyses (DELETED true) are excluded. Returns the
     * affected row count, 0 when nothing matched.
     */
    public int updateMiscAnalysisReportName(Integer miscAnalysisId,
                                            Integer reportId,
                                            Integer workspaceId,
                                            String newName,
                                            String updatedBy
    ) {
        return dslContext.update(Tables.ACRONYM_REPORT)
                .set(Tables.ACRONYM_REPORT.NAME, newName)
                .set(Tables.ACRONYM_REPORT.UPDATED_BY, updatedBy)
                .set(Tables.ACRONYM_REPORT.LAST_UPDATED, LocalDateTime.now())
                .where(Tables.ACRONYM_REPORT.ID.eq(reportId))
                .andExists(
                        dslContext.selectOne()
                                .from(Tables.MISC_ANALYSIS_ACRONYM)
                                .join(Tables.MISC_ANALYSIS).on(Tables.MISC_ANALYSIS.ID.eq(Tables.MISC_ANALYSIS_ACRONYM.MISC_ANALYSIS_ID))
                                .where(Tables.MISC_ANALYSIS_ACRONYM.ACRONYM_REPORT_ID.eq(reportId))
                                .and(Tables.MISC_ANALYSIS.ID.eq(miscAnalysisId))
                                .and(Tables.MISC_ANALYSIS.WORKSPACE_ID.eq(workspaceId))
                                .and(Tables.MISC_ANALYSIS.DELETED.eq(false))
                )
                .execute();
    }

    /**
     * Name-clash check scoped to one non-deleted misc analysis in the workspace. excludeReportId
     * behaves as in existsProposalReportName.
     */
    public boolean existsMiscAnalysisReportName(Integer miscAnalysisId,
                                                Integer workspaceId,
                                                String name,
                                                Integer excludeReportId
    ) {
        return dslContext.fetchExists(
                dslContext.selectOne()
                        .from(Tables.ACRONYM_REPORT)
                        .join(Tables.MISC_ANALYSIS_ACRONYM)
                        .on(Tables.MISC_ANALYSIS_ACRONYM.ACRONYM_REPORT_ID.eq(Tables.ACRONYM_REPORT.ID))
                        .join(Tables.MISC_ANALYSIS).on(Tables.MISC_ANALYSIS.ID.eq(Tables.MISC_ANALYSIS_ACRONYM.MISC_ANALYSIS_ID))
                        .where(Tables.MISC_ANALYSIS.ID.eq(miscAnalysisId))
                        .and(Tables.MISC_ANALYSIS.WORKSPACE_ID.eq(workspaceId))
                        .and(Tables.MISC_ANALYSIS.DELETED.eq(false))
                        .and(Tables.ACRONYM_REPORT.NAME.eq(name))
                        .and(
                                excludeReportId == null
                                        ? DSL.noCondition()
                                        : Tables.ACRONYM_REPORT.ID.ne(excludeReportId)
                        )
        );
    }

    /**
     * Deletes one report only when it is linked to the given proposal in the workspace. Any
     * failure, and a delete that removed no row, reach the caller as an SQLException with the same
     * message. Whether the link row goes with it depends on the schema, since only ACRONYM_REPORT
     * is named here.
     */
    public void deleteReport(Integer proposalId, Integer reportId, Integer workspaceId) throws SQLException {
        try {
            // The EXISTS sub-select keeps a caller from deleting a report by id through a proposal
            // or workspace it does not belong to.
            int deletedRows = dslContext.deleteFrom(Tables.ACRONYM_REPORT)
                    .where(Tables.ACRONYM_REPORT.ID.eq(reportId))
                    .andExists(
                            dslContext.selectOne()
                                    .from(Tables.PROPOSAL_ACRONYM)
                                    .join(Tables.PROPOSAL).on(Tables.PROPOSAL.ID.eq(Tables.PROPOSAL_ACRONYM.PROPOSAL_ID))
                                    .where(Tables.PROPOSAL_ACRONYM.ACRONYM_REPORT_ID.eq(reportId))
                                    .and(Tables.PROPOSAL_ACRONYM.PROPOSAL_ID.eq(proposalId))
                                    .and(Tables.PROPOSAL.WORKSPACE_ID.eq(workspaceId))
                    )
                    .execute();

            // Zero rows means the report was missing or not owned as required; this is treated as
            // an error rather than a silent no-op.
            if (deletedRows == 0) {
                throw new SQLException("Error deleting acronym report");
            }
        } catch (Exception e) {
            // Also catches the exception thrown just above, so in that case the cause is that
            // first SQLException.
            throw new SQLException("Error deleting acronym report", e);
        }
    }

    /**
     * Collects the ids of proposal-linked reports in the workspace that were built from the given
     * document. The set removes duplicates when a report is linked to several proposals. Reports
     * attached only through misc analyses are not returned.
     */
    public Set<Integer> fetchAcronymReportIdsByNextgenDocumentId(int workspaceId, int nextgenDocumentId) {
        return dslContext.select(Tables.ACRONYM_REPORT.ID)
                .from(Tables.ACRONYM_REPORT)
                .join(Tables.PROPOSAL_ACRONYM).on(Tables.PROPOSAL_ACRONYM.ACRONYM_REPORT_ID.eq(Tables.ACRONYM_REPORT.ID))
                .join(Tables.PROPOSAL).on(Tables.PROPOSAL.ID.eq(Tables.PROPOSAL_ACRONYM.PROPOSAL_ID))
                .where(Tables.ACRONYM_REPORT.NEXTGEN_DOCUMENT_ID.eq(nextgenDocumentId)
                        .and(Tables.PROPOSAL.WORKSPACE_ID.eq(workspaceId)))
                .fetchSet(Tables.ACRONYM_REPORT.ID);
    }

    /**
     * Maps report ids to their owning proposal's id and title plus the report name, limited to the
     * workspace. Ids that are not in the workspace, or that are not linked to a proposal, are
     * simply absent. A report linked to two proposals yields two entries.
     */
    public List<ProposalAcronymReportName> fetchProposalAcronymReportNames(Integer workspaceId,
                                                                           Collection<Integer> reportIds
    ) {
        // An empty id collection returns at once without querying, so the IN clause below always
        // has values.
        if (reportIds.isEmpty()) {
            return List.of();
        }

        // PROPOSAL.ID and ACRONYM_REPORT.ID share a column name, so the mapper below reads each
        // value by its qualified field, not by name.
        return dslContext.select(
                        Tables.PROPOSAL.ID,
                        Tables.PROPOSAL.TITLE,
                        Tables.ACRONYM_REPORT.ID,
                        Tables.ACRONYM_REPORT.NAME
                )
                .from(Tables.ACRONYM_REPORT)
                .join(Tables.PROPOSAL_ACRONYM).on(Tables.ACRONYM_REPORT.ID.eq(Tables.PROPOSAL_ACRONYM.ACRONYM_REPORT_ID))
                .join(Tables.PROPOSAL).on(Tables.PROPOSAL.ID.eq(Tables.PROPOSAL_ACRONYM.PROPOSAL_ID))
                .where(Tables.PROPOSAL.WORKSPACE_ID.eq(workspaceId))
                .and(Tables.ACRONYM_REPORT.ID.in(reportIds))
                .fetch(r -> new ProposalAcronymReportName(
                        r.get(Tables.PROPOSAL.ID),
                        r.get(Tables.PROPOSAL.TITLE),
                        r.get(Tables.ACRONYM_REPORT.ID),
                        r.get(Tables.ACRONYM_REPORT.NAME)
                ));
    }

    /**
     * One row of fetchProposalAcronymReportNames, pairing a report with one proposal that owns it.
     */
    public record ProposalAcronymReportName(Integer proposalId, String proposalTitle, Integer reportId, String reportName) { }

}
