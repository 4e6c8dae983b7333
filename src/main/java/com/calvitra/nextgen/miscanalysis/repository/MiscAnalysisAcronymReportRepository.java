/*
 * Stores and reads acronym reports that belong to miscellaneous analyses. A report is always
 * reached through the MISC_ANALYSIS_ACRONYM link table and its owning MISC_ANALYSIS row. Nearly
 * every query scopes by the analysis's workspace and requires DELETED to be false, so a report is
 * visible or writable only while its analysis is live in that workspace. Writes serialize an
 * AcronymReport into the ACRONYM_RESULTS JSONB column with the injected ObjectMapper, and
 * single-report updates use RETURNING to hand back the stored row without a second read. List
 * reads pull only summary fragments of that JSON and let AcronymReportUtils turn them into summary
 * fields.
 */
package com.calvitra.nextgen.miscanalysis.repository;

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

@Repository
@AllArgsConstructor
public class MiscAnalysisAcronymReportRepository {

    private final DSLContext dslContext;
    /**
     * Used both to write AcronymReport as JSON text before storing it and, through
     * AcronymReportUtils, to read summary JSON back.
     */
    private final ObjectMapper objectMapper;

    /**
     * Returns null when no row passes every filter, for example a report id that exists but is
     * linked to another analysis or workspace, or whose analysis is deleted.
     */
    public NextgenAcronymReport getReport(Integer miscAnalysisId, Integer reportId, Integer workspaceId) {
        // The left join keeps reports that have no linked document, and their nextgenDocumentName
        // comes back null; the alias is the name under which fetchOneInto finds that column.
        return dslContext.select(
                        Tables.ACRONYM_REPORT.asterisk(),
                        Tables.NEXTGEN_DOCUMENT.NAME.as("nextgenDocumentName")
                )
                .from(Tables.ACRONYM_REPORT)
                .join(Tables.MISC_ANALYSIS_ACRONYM).on(Tables.ACRONYM_REPORT.ID.eq(Tables.MISC_ANALYSIS_ACRONYM.ACRONYM_REPORT_ID))
                .join(Tables.MISC_ANALYSIS).on(Tables.MISC_ANALYSIS_ACRONYM.MISC_ANALYSIS_ID.eq(Tables.MISC_ANALYSIS.ID))
                .leftJoin(Tables.NEXTGEN_DOCUMENT).on(Tables.ACRONYM_REPORT.NEXTGEN_DOCUMENT_ID.eq(Tables.NEXTGEN_DOCUMENT.ID))
                .where(Tables.MISC_ANALYSIS_ACRONYM.MISC_ANALYSIS_ID.eq(miscAnalysisId))
                .and(Tables.ACRONYM_REPORT.ID.eq(reportId))
                .and(Tables.MISC_ANALYSIS.WORKSPACE_ID.eq(workspaceId))
                .and(Tables.MISC_ANALYSIS.DELETED.eq(false))
                .fetchOneInto(NextgenAcronymReport.class);
    }

    /**
     * A null result means either that no report matched or that the stored hash is null, and
     * callers cannot tell the two apart from this value alone.
     */
    public String getReportIgnoreHash(Integer miscAnalysisId, Integer reportId, Integer workspaceId) {
        return dslContext.select(Tables.ACRONYM_REPORT.ACRONYM_IGNORE_HASH)
                .from(Tables.ACRONYM_REPORT)
                .join(Tables.MISC_ANALYSIS_ACRONYM).on(Tables.ACRONYM_REPORT.ID.eq(Tables.MISC_ANALYSIS_ACRONYM.ACRONYM_REPORT_ID))
                .join(Tables.MISC_ANALYSIS).on(Tables.MISC_ANALYSIS_ACRONYM.MISC_ANALYSIS_ID.eq(Tables.MISC_ANALYSIS.ID))
                .where(Tables.MISC_ANALYSIS_ACRONYM.MISC_ANALYSIS_ID.eq(miscAnalysisId))
                .and(Tables.ACRONYM_REPORT.ID.eq(reportId))
                .and(Tables.MISC_ANALYSIS.WORKSPACE_ID.eq(workspaceId))
                .and(Tables.MISC_ANALYSIS.DELETED.eq(false))
                .fetchOne(Tables.ACRONYM_REPORT.ACRONYM_IGNORE_HASH);
    }

    /**
     * Returns the analysis's reports newest first by CREATED_DATE, or an empty list when none
     * match.
     */
    public List<NextgenAcronymReportSummary> getReports(Integer miscAnalysisId, Integer workspaceId) {
        // The full acronym_results document is never selected. PostgreSQL's -> and ->> operators
        // pull out only the top-level and inconsistentView status and criticality summaries as
        // JSON text, which keeps list rows small, and the aliases are the column names those
        // values carry in each row.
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
                        DSL.field("acronym_results->>'statusSummary'", String.class).as("statusSummaryJson"),
                        DSL.field("acronym_results->>'criticalitySummary'", String.class).as("criticalitySummaryJson"),
                        DSL.field("acronym_results->'inconsistentView'->>'statusSummary'", String.class).as("inconsistentStatusSummaryJson"),
                        DSL.field("acronym_results->'inconsistentView'->>'criticalitySummary'", String.class).as("inconsistentCriticalitySummaryJson"))
                .from(Tables.ACRONYM_REPORT)
                .join(Tables.MISC_ANALYSIS_ACRONYM).on(Tables.ACRONYM_REPORT.ID.eq(Tables.MISC_ANALYSIS_ACRONYM.ACRONYM_REPORT_ID))
                .join(Tables.MISC_ANALYSIS).on(Tables.MISC_ANALYSIS_ACRONYM.MISC_ANALYSIS_ID.eq(Tables.MISC_ANALYSIS.ID))
                .leftJoin(Tables.NEXTGEN_DOCUMENT).on(Tables.ACRONYM_REPORT.NEXTGEN_DOCUMENT_ID.eq(Tables.NEXTGEN_DOCUMENT.ID))
                .where(Tables.MISC_ANALYSIS_ACRONYM.MISC_ANALYSIS_ID.eq(miscAnalysisId))
                .and(Tables.MISC_ANALYSIS.WORKSPACE_ID.eq(workspaceId)
                .and(Tables.MISC_ANALYSIS.DELETED.eq(false)))
                .orderBy(Tables.ACRONYM_REPORT.CREATED_DATE.desc())
                .fetch();

        // Each row is mapped in two steps: into() fills the plain columns by name, then
        // AcronymReportUtils.setSummaryFields receives the same row and the mapper to handle the
        // four extracted JSON text columns.
        return records.stream().map(row -> {
            NextgenAcronymReportSummary summary = row.into(NextgenAcronymReportSummary.class);
            AcronymReportUtils.setSummaryFields(summary, row, objectMapper);
            return summary;
        }).toList();
    }

    /**
     * Replaces the stored results, ignore-list hash, editor and timestamp of one report; a null
     * report sets ACRONYM_RESULTS to SQL NULL rather than leaving it unchanged.
     */
    public NextgenAcronymReport regenerateReport(Integer reportId, AcronymReport report, String ignoreListHash, String username,
                                                 Integer workspaceId) throws SQLException {
        try {
            JSONB acronymResultsJsonb = null;
            if (report != null) {
                String jsonString = objectMapper.writeValueAsString(report);
                acronymResultsJsonb = JSONB.valueOf(jsonString);
            }

            // The EXISTS subquery limits the update to a report linked to a live analysis in
            // workspaceId, and no analysis id is checked. If nothing matches, fetchOne() returns
            // null and into() throws a NullPointerException, which the catch turns into a
            // SQLException. LAST_UPDATED comes from the application server's clock in its default
            // zone.
            return dslContext.update(Tables.ACRONYM_REPORT)
                    .set(Tables.ACRONYM_REPORT.ACRONYM_RESULTS, acronymResultsJsonb)
                    .set(Tables.ACRONYM_REPORT.ACRONYM_IGNORE_HASH, ignoreListHash)
                    .set(Tables.ACRONYM_REPORT.UPDATED_BY, username)
                    .set(Tables.ACRONYM_REPORT.LAST_UPDATED, LocalDateTime.now())
                    .where(Tables.ACRONYM_REPORT.ID.eq(reportId))
                    .andExists(dslContext.selectOne()
                            .from(Tables.MISC_ANALYSIS_ACRONYM)
                            .join(Tables.MISC_ANALYSIS).on(Tables.MISC_ANALYSIS.ID.eq(Tables.MISC_ANALYSIS_ACRONYM.MISC_ANALYSIS_ID))
                            .where(Tables.MISC_ANALYSIS_ACRONYM.ACRONYM_REPORT_ID.eq(reportId))
                            .and(Tables.MISC_ANALYSIS.WORKSPACE_ID.eq(workspaceId))
                            .and(Tables.MISC_ANALYSIS.DELETED.eq(false)))
                    .returningResult(Tables.ACRONYM_REPORT.fields())
                    .fetchOne()
                    .into(NextgenAcronymReport.class);
        } catch (Exception e) {
            // Serialization errors, a missing row and database errors all surface as this one
            // checked exception, with the original as its cause.
            throw new SQLException("Error regenerating acronym report", e);
        }
    }


    /**
     * The affected-row count is discarded, so a report outside the workspace or under a deleted
     * analysis makes the call a silent no-op.
     */
    public void updateReportLock(int reportId, boolean locked, String username, Integer workspaceId) {
        dslContext.update(Tables.ACRONYM_REPORT)
                .set(Tables.ACRONYM_REPORT.LOCKED, locked)
                .set(Tables.ACRONYM_REPORT.UPDATED_BY, username)
                .set(Tables.ACRONYM_REPORT.LAST_UPDATED, LocalDateTime.now())
                .where(Tables.ACRONYM_REPORT.ID.eq(reportId))
                .andExists(dslContext.selectOne()
                        .from(Tables.MISC_ANALYSIS_ACRONYM)
                        .join(Tables.MISC_ANALYSIS).on(Tables.MISC_ANALYSIS.ID.eq(Tables.MISC_ANALYSIS_ACRONYM.MISC_ANALYSIS_ID))
                        .where(Tables.MISC_ANALYSIS_ACRONYM.ACRONYM_REPORT_ID.eq(reportId))
                        .and(Tables.MISC_ANALYSIS.WORKSPACE_ID.eq(workspaceId))
                        .and(Tables.MISC_ANALYSIS.DELETED.eq(false)))
                .execute();
    }

    /**
     * Sets LOCKED on every report whose UPDATED_BY equals lockedBy and that is linked to any
     * non-deleted analysis, regardless of workspace. The correlated subquery matches on the outer
     * row's ACRONYM_REPORT.ID rather than on a parameter, and UPDATED_BY is written back with the
     * same value.
     */
    public void updateAllReportLocks(String lockedBy, boolean locked) {
        dslContext.update(Tables.ACRONYM_REPORT)
                .set(Tables.ACRONYM_REPORT.LOCKED, locked)
                .set(Tables.ACRONYM_REPORT.UPDATED_BY, lockedBy)
                .set(Tables.ACRONYM_REPORT.LAST_UPDATED, LocalDateTime.now())
                .where(Tables.ACRONYM_REPORT.UPDATED_BY.eq(lockedBy))
                .and(DSL.exists(dslContext.selectOne()
                        .from(Tables.MISC_ANALYSIS_ACRONYM)
                        .join(Tables.MISC_ANALYSIS).on(Tables.MISC_ANALYSIS.ID.eq(Tables.MISC_ANALYSIS_ACRONYM.MISC_ANALYSIS_ID))
                        .where(Tables.MISC_ANALYSIS_ACRONYM.ACRONYM_REPORT_ID.eq(Tables.ACRONYM_REPORT.ID))
                        .and(Tables.MISC_ANALYSIS.DELETED.eq(false))))
                .execute();
    }

    /**
     * Works like regenerateReport, but writes STATUS as status.toString() and leaves UPDATED_BY
     * and the ignore hash untouched. A null status throws while the query is being built inside
     * the try, so it also arrives as a SQLException.
     */
    public NextgenAcronymReport updateReportCriticalities(AcronymReport report, Integer reportId, Integer workspaceId, ReportStatus status) throws SQLException {
        try {
            JSONB acronymResultsJsonb = null;
            if (report != null) {
                String jsonString = objectMapper.writeValueAsString(report);
                acronymResultsJsonb = JSONB.valueOf(jsonString);
            }

            return dslContext.update(Tables.ACRONYM_REPORT)
                    .set(Tables.ACRONYM_REPORT.ACRONYM_RESULTS, acronymResultsJsonb)
                    .set(Tables.ACRONYM_REPORT.LAST_UPDATED, LocalDateTime.now())
                    .set(Tables.ACRONYM_REPORT.STATUS, status.toString())
                    .where(Tables.ACRONYM_REPORT.ID.eq(reportId))
                    .andExists(dslContext.selectOne()
                            .from(Tables.MISC_ANALYSIS_ACRONYM)
                            .join(Tables.MISC_ANALYSIS).on(Tables.MISC_ANALYSIS.ID.eq(Tables.MISC_ANALYSIS_ACRONYM.MISC_ANALYSIS_ID))
                            .where(Tables.MISC_ANALYSIS_ACRONYM.ACRONYM_REPORT_ID.eq(reportId))
                            .and(Tables.MISC_ANALYSIS.WORKSPACE_ID.eq(workspaceId))
                            .and(Tables.MISC_ANALYSIS.DELETED.eq(false)))
                    .returningResult(Tables.ACRONYM_REPORT.fields())
                    .fetchOne()
                    .into(NextgenAcronymReport.class);
        } catch (Exception e) {
            throw new SQLException("Error updating acronym report", e);
        }
    }

    /**
     * Unlike the updates, this also requires the link to miscAnalysisId, so a report id paired
     * with the wrong analysis is not deleted.
     */
    public void deleteReport(Integer miscAnalysisId, Integer reportId, Integer workspaceId) throws SQLException {
        try {
            int deletedRows = dslContext.deleteFrom(Tables.ACRONYM_REPORT)
                    .where(Tables.ACRONYM_REPORT.ID.eq(reportId))
                    .andExists(dslContext.selectOne()
                            .from(Tables.MISC_ANALYSIS_ACRONYM)
                            .join(Tables.MISC_ANALYSIS).on(Tables.MISC_ANALYSIS.ID.eq(Tables.MISC_ANALYSIS_ACRONYM.MISC_ANALYSIS_ID))
                            .where(Tables.MISC_ANALYSIS_ACRONYM.ACRONYM_REPORT_ID.eq(reportId))
                            .and(Tables.MISC_ANALYSIS_ACRONYM.MISC_ANALYSIS_ID.eq(miscAnalysisId))
                            .and(Tables.MISC_ANALYSIS.WORKSPACE_ID.eq(workspaceId))
                            .and(Tables.MISC_ANALYSIS.DELETED.eq(false)))
                    .execute();
            // Zero rows covers both a missing report and one that fails the ownership check. This
            // exception is itself caught by the catch below and wrapped, so callers see it as the
            // cause.
            if (deletedRows == 0) {
                throw new SQLException("Error deleting acronym report");
            }
        } catch (Exception e) {
            throw new SQLException( "Error deleting acronym report",e);
        }
    }

    /**
     * Unlike the other reads, no DELETED condition is applied, so ids of reports under
     * soft-deleted analyses in the workspace are included; fetchSet collapses duplicates when a
     * report has several links.
     */
    public Set<Integer> fetchAcronymReportIdsByNextgenDocumentId(int workspaceId, int nextgenDocumentId) {
        return dslContext
                .select(Tables.ACRONYM_REPORT.ID)
                .from(Tables.ACRONYM_REPORT)
                .join(Tables.MISC_ANALYSIS_ACRONYM).on(Tables.MISC_ANALYSIS_ACRONYM.ACRONYM_REPORT_ID.eq(Tables.ACRONYM_REPORT.ID))
                .join(Tables.MISC_ANALYSIS).on(Tables.MISC_ANALYSIS.ID.eq(Tables.MISC_ANALYSIS_ACRONYM.MISC_ANALYSIS_ID))
                .where(Tables.ACRONYM_REPORT.NEXTGEN_DOCUMENT_ID.eq(nextgenDocumentId)
                        .and(Tables.MISC_ANALYSIS.WORKSPACE_ID.eq(workspaceId)))
                .fetchSet(Tables.ACRONYM_REPORT.ID);
    }

    /**
     * Returns one entry per report-and-analysis link for the given ids in the workspace; ids that
     * are unknown, belong to another workspace or sit under a deleted analysis are simply absent.
     */
    public List<MiscAnalysisAcronymReportName> fetchMiscAnalysisAcronymReportNames(Integer workspaceId, Collection<Integer> reportIds) {
        // The early return skips the query for an empty collection and avoids an IN clause with no
        // values.
        if (reportIds.isEmpty()) return List.of();

        return dslContext
                .select(
                        Tables.MISC_ANALYSIS.ID,
                        Tables.MISC_ANALYSIS.NAME,
                        Tables.ACRONYM_REPORT.ID,
                        Tables.ACRONYM_REPORT.NAME
                )
                .from(Tables.ACRONYM_REPORT)
                .join(Tables.MISC_ANALYSIS_ACRONYM).on(Tables.ACRONYM_REPORT.ID.eq(Tables.MISC_ANALYSIS_ACRONYM.ACRONYM_REPORT_ID))
                .join(Tables.MISC_ANALYSIS).on(Tables.MISC_ANALYSIS.ID.eq(Tables.MISC_ANALYSIS_ACRONYM.MISC_ANALYSIS_ID))
                .where(Tables.MISC_ANALYSIS.WORKSPACE_ID.eq(workspaceId))
                .and(Tables.MISC_ANALYSIS.DELETED.eq(false))
                .and(Tables.ACRONYM_REPORT.ID.in(reportIds))
                .fetch(r -> new MiscAnalysisAcronymReportName(
                        r.get(Tables.MISC_ANALYSIS.ID),
                        r.get(Tables.MISC_ANALYSIS.NAME),
                        r.get(Tables.ACRONYM_REPORT.ID),
                        r.get(Tables.ACRONYM_REPORT.NAME)
                ));
    }

    /**
     * Pairs a report's id and name with the id and name of the analysis it is linked to.
     */
    public record MiscAnalysisAcronymReportName(Integer miscAnalysisId, String miscAnalysisName, Integer reportId, String reportName){}
}
