/*
 * Reads and changes shredding reports that reach a misc analysis through the
 * MISC_ANALYSIS_SHREDDING link table, using jOOQ on one shared DSLContext. Each query joins or
 * runs a subquery from SHREDDING_REPORT through the link row to MISC_ANALYSIS, then filters on the
 * workspace and, in most methods, on a non-deleted analysis, so a report id alone never reaches a
 * row. Reads return ids, names, the table POJO or ShredReport DTOs built from report, document,
 * dictionary and optional template columns. Writes update lock, status, name or paragraph mode.
 * The transactional delete reads the report ids first, then removes the link rows, then the
 * reports.
 */
package com.calvitra.nextgen.miscanalysis.repository;

import static com.calvitra.documentstore.db.Tables.DICTIONARY;
import static com.calvitra.documentstore.db.Tables.SHREDDING_REPORT;
import static com.calvitra.documentstore.db.Tables.SHREDDING_REPORT_TEMPLATE;
import static com.calvitra.documentstore.db.tables.MiscAnalysis.MISC_ANALYSIS;
import static com.calvitra.documentstore.db.tables.MiscAnalysisShredding.MISC_ANALYSIS_SHREDDING;
import static com.calvitra.documentstore.db.tables.NextgenDocument.NEXTGEN_DOCUMENT;

import com.calvitra.documentstore.db.tables.pojos.ShreddingReport;
import com.calvitra.nextgen.domain.enums.EntityTypeEnum;
import com.calvitra.nextgen.domain.enums.ReportStatus;
import com.calvitra.nextgen.dto.ShredReport;
import com.calvitra.nextgen.miscanalysis.exception.MiscAnalysisNotFoundException;

import java.time.LocalDateTime;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.impl.DSL;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Repository for shredding reports attached to Misc Analysis.
 * <p>
 * A misc analysis links to its shredding reports via {@code MISC_ANALYSIS_SHREDDING}.
 */
@Repository
public class MiscAnalysisShreddingReportRepository {

    /**
     * Shared by every method. Each call runs as its own statement, and only the delete method
     * groups its statements in one transaction.
     */
    private final DSLContext dslContext;

    /**
     * Column aliases given in the select lists and read back with r.get(alias, type). Each one
     * must be spelled the same in the select and in the mapper, or the lookup fails at runtime.
     */
    private static final String DOCUMENT_ID = "documentId";
    private static final String DOCUMENT_NAME = "documentName";
    private static final String DICTIONARY_NAME = "dictionaryName";

    /**
     * Prefix for the not-found message of both single-report fetches, with the id appended; report
     * 42 gives the prefix followed by 42. One fetch throws it as IllegalArgumentException and the
     * other as MiscAnalysisNotFoundException.
     */
    private static final String ERROR_MESSAGE = "No shredding report found for shredReportId: ";

    /**
     * Constructor injection sets the DSLContext once, so the final field is never reassigned.
     */
    @Autowired
    public MiscAnalysisShreddingReportRepository(DSLContext dslContext) {
        this.dslContext = dslContext;
    }

    /**
     * A misc analysis plus one of its shredding reports.
     */
    public record MiscAnalysisShredReportName(Integer miscAnalysisId, String miscAnalysisName,
                                              Integer reportId, String reportName) {}

    /**
     * Gives one record per link between a requested report and a non-deleted analysis in the
     * workspace. A report linked to two analyses yields two records, and ids that are unlinked,
     * deleted or in another workspace are dropped without error. shredReportIds must be non-null,
     * because isEmpty is called on it before any check.
     */
    public List<MiscAnalysisShredReportName> fetchMiscAnalysisShredReportNames(Integer workspaceId,
                                                                               Collection<Integer> shredReportIds) {
        // An empty input returns an immutable empty list without running a query.
        if (shredReportIds.isEmpty()) {
            return List.of();
        }
        return dslContext.select(MISC_ANALYSIS.ID, MISC_ANALYSIS.NAME, SHREDDING_REPORT.ID, SHREDDING_REPORT.NAME)
                .from(SHREDDING_REPORT)
                .join(MISC_ANALYSIS_SHREDDING)
                .on(SHREDDING_REPORT.ID.eq(MISC_ANALYSIS_SHREDDING.SHREDDING_REPORT_ID))
                .join(MISC_ANALYSIS)
                .on(MISC_ANALYSIS.ID.eq(MISC_ANALYSIS_SHREDDING.MISC_ANALYSIS_ID))
                .where(MISC_ANALYSIS.WORKSPACE_ID.eq(workspaceId))
                .and(SHREDDING_REPORT.ID.in(shredReportIds))
                .and(MISC_ANALYSIS.DELETED.eq(false))
                .fetch(r -> new MiscAnalysisShredReportName(
                        r.get(MISC_ANALYSIS.ID),
                        r.get(MISC_ANALYSIS.NAME),
                        r.get(SHREDDING_REPORT.ID),
                        r.get(SHREDDING_REPORT.NAME)
                ));
    }

    /**
     * Returns the ids of all shredding reports running on the given nextgen
     * document that are linked to a misc analysis in the workspace.
     */
    public Set<Integer> fetchShreddingReportIdsByNextgenDocumentId(int workspaceId, int nextgenDocumentId) {
        // Unlike the name and existence lookups, this path has no DELETED filter, so reports
        // linked to soft-deleted analyses are included.
        return fetchShreddingReportIdsWhere(workspaceId,
                SHREDDING_REPORT.NEXTGEN_DOCUMENT_ID.eq(nextgenDocumentId));
    }

    /**
     * Returns the ids of all shredding reports using the given dictionary that
     * are linked to a misc analysis in the workspace.
     */
    public Set<Integer> fetchShreddingReportIdsByDictionaryId(int workspaceId, int dictionaryId) {
        // Same shape as the document lookup, keyed on the dictionary column. Reports under deleted
        // analyses are included here as well.
        return fetchShreddingReportIdsWhere(workspaceId,
                SHREDDING_REPORT.DICTIONARY_ID.eq(dictionaryId));
    }

    /**
     * The caller's condition is ANDed with the workspace filter. fetchSet removes duplicates, so a
     * report linked to several analyses in the workspace appears once.
     */
    private Set<Integer> fetchShreddingReportIdsWhere(int workspaceId, Condition cascadeSource) {
        return dslContext.select(SHREDDING_REPORT.ID)
                .from(SHREDDING_REPORT)
                .join(MISC_ANALYSIS_SHREDDING)
                .on(MISC_ANALYSIS_SHREDDING.SHREDDING_REPORT_ID.eq(SHREDDING_REPORT.ID))
                .join(MISC_ANALYSIS)
                .on(MISC_ANALYSIS.ID.eq(MISC_ANALYSIS_SHREDDING.MISC_ANALYSIS_ID))
                .where(cascadeSource.and(MISC_ANALYSIS.WORKSPACE_ID.eq(workspaceId)))
                .fetchSet(SHREDDING_REPORT.ID);
    }

    /**
     * Returns the ids of the given shredding reports that belong to a
     * non-deleted misc analysis in the workspace.
     */
    public Set<Integer> fetchExistingShreddingReportIds(Integer workspaceId, Collection<Integer> shreddingReportIds) {
        // Null or empty input returns an immutable empty set without querying.
        if (shreddingReportIds == null || shreddingReportIds.isEmpty()) {
            return Set.of();
        }
        // The result is always a subset of the input, so callers can subtract it to find foreign
        // or stale ids. For example, input {1,2,3} where 2 belongs to another workspace returns
        // {1,3}.
        return dslContext.select(SHREDDING_REPORT.ID)
                .from(SHREDDING_REPORT)
                .join(MISC_ANALYSIS_SHREDDING)
                .on(MISC_ANALYSIS_SHREDDING.SHREDDING_REPORT_ID.eq(SHREDDING_REPORT.ID))
                .join(MISC_ANALYSIS)
                .on(MISC_ANALYSIS.ID.eq(MISC_ANALYSIS_SHREDDING.MISC_ANALYSIS_ID))
                .where(SHREDDING_REPORT.ID.in(shreddingReportIds)
                        .and(MISC_ANALYSIS.WORKSPACE_ID.eq(workspaceId))
                        .and(MISC_ANALYSIS.DELETED.eq(false)))
                .fetchSet(SHREDDING_REPORT.ID);
    }

    /**
     * Fetch a specific misc analysis shred report by ID.
     */
    public ShreddingReport fetchMiscAnalysisShreddingReport(Integer workspaceId, Integer miscAnalysisId, Integer shredReportId) {
        // The inner joins to NEXTGEN_DOCUMENT and DICTIONARY also require both referenced rows to
        // exist; if either is missing, the report counts as not found. Only SHREDDING_REPORT
        // columns are selected, and fetchInto maps them onto the POJO. The first row is returned,
        // and when there are none the method throws IllegalArgumentException.
        return dslContext.select(SHREDDING_REPORT.asterisk())
                .from(SHREDDING_REPORT)
                .join(NEXTGEN_DOCUMENT).on(NEXTGEN_DOCUMENT.ID.eq(SHREDDING_REPORT.NEXTGEN_DOCUMENT_ID))
                .join(DICTIONARY).on(DICTIONARY.ID.eq(SHREDDING_REPORT.DICTIONARY_ID))
                .join(MISC_ANALYSIS_SHREDDING)
                .on(SHREDDING_REPORT.ID.eq(MISC_ANALYSIS_SHREDDING.SHREDDING_REPORT_ID))
                .join(MISC_ANALYSIS)
                .on(MISC_ANALYSIS.ID.eq(MISC_ANALYSIS_SHREDDING.MISC_ANALYSIS_ID))
                .where(MISC_ANALYSIS.WORKSPACE_ID.eq(workspaceId)
                        .and(MISC_ANALYSIS.ID.eq(miscAnalysisId).and(SHREDDING_REPORT.ID.eq(shredReportId)
                                .and(MISC_ANALYSIS.DELETED.eq(false))))
                )
                .fetchInto(ShreddingReport.class)
                .stream().findFirst()
                .orElseThrow(() -> new IllegalArgumentException(ERROR_MESSAGE + shredReportId));
    }

    /**
     * Fetch a specific misc analysis shred report as a ShredReport.
     */
    public ShredReport fetchMiscAnalysisShredReport(Integer workspaceId, Integer miscAnalysisId, Integer shredReportId) throws MiscAnalysisNotFoundException {
        // Uses the same filters as the POJO fetch but adds a left join to the template, so a
        // report with no template row is still returned with a null templateName. entityId comes
        // from the argument and entityType is fixed, not read from the row. createdAt calls
        // toString on CREATED_DATE, so that column must be non-null. When no row matches, the
        // method throws the checked MiscAnalysisNotFoundException.
        return dslContext.select(
                        SHREDDING_REPORT.ID,
                        SHREDDING_REPORT.NAME,
                        SHREDDING_REPORT.STATUS,
                        SHREDDING_REPORT.CREATED_BY,
                        SHREDDING_REPORT.CREATED_DATE,
                        SHREDDING_REPORT.LOCKED,
                        SHREDDING_REPORT.UPDATED_BY,
                        SHREDDING_REPORT.IS_BY_PARAGRAPH,
                        SHREDDING_REPORT.ANALYSIS,
                        NEXTGEN_DOCUMENT.NAME.as(DOCUMENT_NAME),
                        NEXTGEN_DOCUMENT.ID.as(DOCUMENT_ID),
                        DICTIONARY.NAME.as(DICTIONARY_NAME),
                        SHREDDING_REPORT_TEMPLATE.TEMPLATE_NAME
                )
                .from(SHREDDING_REPORT)
                .join(NEXTGEN_DOCUMENT).on(NEXTGEN_DOCUMENT.ID.eq(SHREDDING_REPORT.NEXTGEN_DOCUMENT_ID))
                .join(DICTIONARY).on(DICTIONARY.ID.eq(SHREDDING_REPORT.DICTIONARY_ID))
                .leftJoin(SHREDDING_REPORT_TEMPLATE).on(SHREDDING_REPORT_TEMPLATE.SHREDDING_REPORT_ID.eq(SHREDDING_REPORT.ID))
                .join(MISC_ANALYSIS_SHREDDING).on(SHREDDING_REPORT.ID.eq(MISC_ANALYSIS_SHREDDING.SHREDDING_REPORT_ID))
                .join(MISC_ANALYSIS).on(MISC_ANALYSIS.ID.eq(MISC_ANALYSIS_SHREDDING.MISC_ANALYSIS_ID))
                .where(MISC_ANALYSIS.WORKSPACE_ID.eq(workspaceId)
                        .and(MISC_ANALYSIS.ID.eq(miscAnalysisId)
                                .and(SHREDDING_REPORT.ID.eq(shredReportId)
                                        .and(MISC_ANALYSIS.DELETED.eq(false))))
                )
                .orderBy(SHREDDING_REPORT.CREATED_DATE.asc())
                .fetch(r -> ShredReport.builder()
                        .reportId(r.get(SHREDDING_REPORT.ID))
                        .entityId(miscAnalysisId)
                        .entityType(EntityTypeEnum.MISC_ANALYSIS)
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
                        .build()
                )
                .stream().findFirst()
                .orElseThrow(() -> new MiscAnalysisNotFoundException(ERROR_MESSAGE + shredReportId));
    }

    /**
     * Fetch all misc analysis shred reports by miscAnalysisId.
     */
    public List<ShredReport> fetchMiscAnalysisShredReports(Integer workspaceId, Integer miscAnalysisId) {
        // Returns every report of the analysis, oldest first by CREATED_DATE. An analysis that is
        // missing, deleted or in another workspace gives an empty list rather than an exception.
        // The row mapping matches fetchMiscAnalysisShredReport, so a change to one mapper should
        // be made in the other as well.
        return dslContext.select(
                        SHREDDING_REPORT.ID,
                        SHREDDING_REPORT.NAME,
                        SHREDDING_REPORT.STATUS,
                        SHREDDING_REPORT.CREATED_BY,
                        SHREDDING_REPORT.CREATED_DATE,
                        SHREDDING_REPORT.LOCKED,
                        SHREDDING_REPORT.UPDATED_BY,
                        SHREDDING_REPORT.IS_BY_PARAGRAPH,
                        SHREDDING_REPORT.ANALYSIS,
                        NEXTGEN_DOCUMENT.NAME.as(DOCUMENT_NAME),
                        NEXTGEN_DOCUMENT.ID.as(DOCUMENT_ID),
                        DICTIONARY.NAME.as(DICTIONARY_NAME),
                        SHREDDING_REPORT_TEMPLATE.TEMPLATE_NAME
                )
                .from(SHREDDING_REPORT)
                .join(NEXTGEN_DOCUMENT).on(NEXTGEN_DOCUMENT.ID.eq(SHREDDING_REPORT.NEXTGEN_DOCUMENT_ID))
                .join(DICTIONARY).on(DICTIONARY.ID.eq(SHREDDING_REPORT.DICTIONARY_ID))
                .leftJoin(SHREDDING_REPORT_TEMPLATE).on(SHREDDING_REPORT_TEMPLATE.SHREDDING_REPORT_ID.eq(SHREDDING_REPORT.ID))
                .join(MISC_ANALYSIS_SHREDDING).on(SHREDDING_REPORT.ID.eq(MISC_ANALYSIS_SHREDDING.SHREDDING_REPORT_ID))
                .join(MISC_ANALYSIS).on(MISC_ANALYSIS.ID.eq(MISC_ANALYSIS_SHREDDING.MISC_ANALYSIS_ID))
                .where(MISC_ANALYSIS.WORKSPACE_ID.eq(workspaceId).and(MISC_ANALYSIS.ID.eq(miscAnalysisId))
                        .and(MISC_ANALYSIS.DELETED.eq(false)))
                .orderBy(SHREDDING_REPORT.CREATED_DATE.asc())
                .fetch(r -> ShredReport.builder()
                        .reportId(r.get(SHREDDING_REPORT.ID))
                        .entityId(miscAnalysisId)
                        .entityType(EntityTypeEnum.MISC_ANALYSIS)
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
                        .build()
                );
    }

    /**
     * Update the locked flag for a misc analysis shred report.
     */
    public void updateMiscAnalysisShreddingLock(int reportId, boolean locked, String lockedBy, int workspaceId) {
        // The EXISTS guard limits the update to a report linked to a non-deleted analysis in the
        // workspace; otherwise no row changes, and the void return hides that from the caller. The
        // locker is recorded in UPDATED_BY, which is the column
        // updateAllMiscAnalysisShreddingLocks later matches on. LAST_UPDATED takes the JVM's local
        // clock.
        dslContext.update(SHREDDING_REPORT)
                .set(SHREDDING_REPORT.LOCKED, locked)
                .set(SHREDDING_REPORT.UPDATED_BY, lockedBy)
                .set(SHREDDING_REPORT.LAST_UPDATED, LocalDateTime.now())
                .where(SHREDDING_REPORT.ID.eq(reportId)
                        .andExists(dslContext.selectOne()
                                .from(MISC_ANALYSIS_SHREDDING)
                                .join(MISC_ANALYSIS).on(MISC_ANALYSIS.ID.eq(MISC_ANALYSIS_SHREDDING.MISC_ANALYSIS_ID))
                                .where(MISC_ANALYSIS_SHREDDING.SHREDDING_REPORT_ID.eq(reportId)
                                        .and(MISC_ANALYSIS.WORKSPACE_ID.eq(workspaceId))
                                        .and(MISC_ANALYSIS.DELETED.eq(false))))
                )
                .execute();
    }

    /**
     * Update the locked flag of every misc analysis shred report last updated by the given user.
     */
    public int updateAllMiscAnalysisShreddingLocks(String lockedBy, boolean locked) {
        // Has no workspace filter: it changes every report in any workspace whose UPDATED_BY
        // equals lockedBy and that has at least one non-deleted linked analysis. The EXISTS
        // subquery is correlated on SHREDDING_REPORT.ID per row. Rename and single-lock calls also
        // write UPDATED_BY, so they change which reports this matches. Returns the number of rows
        // updated.
        return dslContext.update(SHREDDING_REPORT)
                .set(SHREDDING_REPORT.LOCKED, locked)
                .set(SHREDDING_REPORT.UPDATED_BY, lockedBy)
                .set(SHREDDING_REPORT.LAST_UPDATED, LocalDateTime.now())
                .where(SHREDDING_REPORT.UPDATED_BY.eq(lockedBy)
                        .and(DSL.exists(dslContext.selectOne()
                                .from(MISC_ANALYSIS_SHREDDING)
                                .join(MISC_ANALYSIS).on(MISC_ANALYSIS.ID.eq(MISC_ANALYSIS_SHREDDING.MISC_ANALYSIS_ID))
                                .where(MISC_ANALYSIS_SHREDDING.SHREDDING_REPORT_ID.eq(SHREDDING_REPORT.ID)
                                        .and(MISC_ANALYSIS.DELETED.eq(false)))))
                )
                .execute();
    }

    /**
     * Update the status for a misc analysis shred report.
     */
    public void updateMiscAnalysisShreddingStatus(int reportId, ReportStatus status, int workspaceId) {
        // The status is stored as its enum name string, so status must be non-null. UPDATED_BY is
        // left unchanged, so a status change does not alter which reports the bulk lock update
        // matches.
        dslContext.update(SHREDDING_REPORT)
                .set(SHREDDING_REPORT.STATUS, status.name())
                .set(SHREDDING_REPORT.LAST_UPDATED, LocalDateTime.now())
                .where(SHREDDING_REPORT.ID.eq(reportId)
                        .andExists(dslContext.selectOne()
                                .from(MISC_ANALYSIS_SHREDDING)
                                .join(MISC_ANALYSIS).on(MISC_ANALYSIS.ID.eq(MISC_ANALYSIS_SHREDDING.MISC_ANALYSIS_ID))
                                .where(MISC_ANALYSIS_SHREDDING.SHREDDING_REPORT_ID.eq(reportId)
                                        .and(MISC_ANALYSIS.WORKSPACE_ID.eq(workspaceId))
                                        .and(MISC_ANALYSIS.DELETED.eq(false))))
                )
                .execute();
    }

    /**
     * Update the name of a misc analysis shred report.
     */
    public int updateMiscAnalysisShreddingReportName(Integer miscAnalysisId, Integer reportId, Integer workspaceId, String newName, String updatedBy) {
        // Also requires the link to be to the given miscAnalysisId, not just to any analysis in
        // the workspace. Returns 0 when that fails and 1 on success. No uniqueness check happens
        // here; existsMiscAnalysisShreddingReportName is the separate check.
        return dslContext.update(SHREDDING_REPORT)
                .set(SHREDDING_REPORT.NAME, newName)
                .set(SHREDDING_REPORT.UPDATED_BY, updatedBy)
                .set(SHREDDING_REPORT.LAST_UPDATED, LocalDateTime.now())
                .where(SHREDDING_REPORT.ID.eq(reportId)
                        .andExists(dslContext.selectOne()
                                .from(MISC_ANALYSIS_SHREDDING)
                                .join(MISC_ANALYSIS).on(MISC_ANALYSIS.ID.eq(MISC_ANALYSIS_SHREDDING.MISC_ANALYSIS_ID))
                                .where(MISC_ANALYSIS_SHREDDING.SHREDDING_REPORT_ID.eq(reportId)
                                        .and(MISC_ANALYSIS.ID.eq(miscAnalysisId))
                                        .and(MISC_ANALYSIS.WORKSPACE_ID.eq(workspaceId))
                                        .and(MISC_ANALYSIS.DELETED.eq(false))))
                )
                .execute();
    }

    /**
     * Check whether a misc analysis shred report name already exists for a misc analysis.
     */
    public boolean existsMiscAnalysisShreddingReportName(Integer miscAnalysisId, Integer workspaceId, String name, Integer excludeReportId) {
        // A null excludeReportId adds no condition, so any report with the name counts, as when
        // creating one. A non-null value skips that report so a rename can keep its own name. For
        // example, with reports 10 named Q1 and 11 named Q2 under one analysis, checking Q1
        // excluding 10 gives false and checking Q2 excluding 10 gives true.
        return dslContext.fetchExists(
                dslContext.selectOne()
                        .from(SHREDDING_REPORT)
                        .join(MISC_ANALYSIS_SHREDDING).on(MISC_ANALYSIS_SHREDDING.SHREDDING_REPORT_ID.eq(SHREDDING_REPORT.ID))
                        .join(MISC_ANALYSIS).on(MISC_ANALYSIS.ID.eq(MISC_ANALYSIS_SHREDDING.MISC_ANALYSIS_ID))
                        .where(MISC_ANALYSIS.ID.eq(miscAnalysisId)
                                .and(MISC_ANALYSIS.WORKSPACE_ID.eq(workspaceId))
                                .and(MISC_ANALYSIS.DELETED.eq(false))
                                .and(SHREDDING_REPORT.NAME.eq(name))
                                .and(excludeReportId == null ? DSL.noCondition() : SHREDDING_REPORT.ID.ne(excludeReportId)))
        );
    }

    /**
     * Update the isByParagraph flag for a misc analysis shred report.
     */
    public void updateMiscAnalysisShreddingIsByParagraph(int reportId, boolean isByParagraph, int workspaceId) {
        // The IN subquery lists every report id linked to a non-deleted analysis in the workspace,
        // and the outer ID filter narrows that to one report. Unlike the other updates, this one
        // leaves LAST_UPDATED and UPDATED_BY unchanged and reports no row count.
        dslContext.update(SHREDDING_REPORT)
                .set(SHREDDING_REPORT.IS_BY_PARAGRAPH, isByParagraph)
                .where(SHREDDING_REPORT.ID.eq(reportId))
                .and(SHREDDING_REPORT.ID.in(
                        dslContext.select(MISC_ANALYSIS_SHREDDING.SHREDDING_REPORT_ID)
                                .from(MISC_ANALYSIS_SHREDDING)
                                .join(MISC_ANALYSIS).on(MISC_ANALYSIS.ID.eq(MISC_ANALYSIS_SHREDDING.MISC_ANALYSIS_ID))
                                .where(MISC_ANALYSIS.WORKSPACE_ID.eq(workspaceId).and(MISC_ANALYSIS.DELETED.eq(false)))
                ))
                .execute();
    }

    /**
     * Retrieve the isByParagraph flag for a misc analysis shred report.
     */
    public Boolean getMiscAnalysisShreddingIsByParagraph(int reportId, int workspaceId) {
        // Uses the same workspace subquery as the setter. fetchOne returns null when the report is
        // absent or outside the workspace, so a null result is ambiguous with a null column value.
        return dslContext.select(SHREDDING_REPORT.IS_BY_PARAGRAPH)
                .from(SHREDDING_REPORT)
                .where(SHREDDING_REPORT.ID.eq(reportId)
                        .and(SHREDDING_REPORT.ID.in(
                                dslContext.select(MISC_ANALYSIS_SHREDDING.SHREDDING_REPORT_ID)
                                        .from(MISC_ANALYSIS_SHREDDING)
                                        .join(MISC_ANALYSIS).on(MISC_ANALYSIS.ID.eq(MISC_ANALYSIS_SHREDDING.MISC_ANALYSIS_ID))
                                        .where(MISC_ANALYSIS.WORKSPACE_ID.eq(workspaceId).and(MISC_ANALYSIS.DELETED.eq(false)))
                        ))
                )
                .fetchOne(SHREDDING_REPORT.IS_BY_PARAGRAPH);
    }

    /**
     * Delete all shredding reports (and their misc analysis join rows) for a misc analysis.
     */
    @Transactional
    public void deleteShreddingReportsByMiscAnalysis(Integer workspaceId, Integer miscAnalysisId) {
        // Ids are read up front: once the join rows are gone, a subquery through them would match nothing
        Set<Integer> shredIds = dslContext.select(SHREDDING_REPORT.ID)
                .from(SHREDDING_REPORT)
                .join(MISC_ANALYSIS_SHREDDING)
                .on(MISC_ANALYSIS_SHREDDING.SHREDDING_REPORT_ID.eq(SHREDDING_REPORT.ID))
                .join(MISC_ANALYSIS)
                .on(MISC_ANALYSIS.ID.eq(MISC_ANALYSIS_SHREDDING.MISC_ANALYSIS_ID))
                .where(MISC_ANALYSIS.WORKSPACE_ID.eq(workspaceId).and(MISC_ANALYSIS.ID.eq(miscAnalysisId)))
                .fetchSet(SHREDDING_REPORT.ID);

        // The id read above has no DELETED filter, so this also clears reports of already
        // soft-deleted analyses. Link rows are removed by report id alone, which would also drop
        // any link from these reports to another analysis. An empty id set matches no rows.
        dslContext.deleteFrom(MISC_ANALYSIS_SHREDDING)
                .where(MISC_ANALYSIS_SHREDDING.SHREDDING_REPORT_ID.in(shredIds))
                .execute();

        // Reports are deleted after their link rows. Because the method is @Transactional, a
        // failure here rolls back the link deletion as well.
        dslContext.deleteFrom(SHREDDING_REPORT)
                .where(SHREDDING_REPORT.ID.in(shredIds))
                .execute();
    }
}
