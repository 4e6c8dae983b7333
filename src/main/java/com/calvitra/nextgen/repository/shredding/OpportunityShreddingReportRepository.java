/*
 * Reads and updates shredding reports that belong to opportunities, using jOOQ queries against the
 * SHREDDING_REPORT table. A report counts as an opportunity's report only through a row in
 * OPPORTUNITY_SHREDDING that points to an OPPORTUNITY, and nearly every query scopes on that
 * opportunity's WORKSPACE_ID. The read methods join the document, dictionary and optional template
 * rows and map them to ShreddingReport, ShredReport or small id sets and tuples. The update
 * methods add an EXISTS or IN subquery over the same link, so a report outside the workspace or
 * opportunity is left untouched without an error. Locks, status, name and the by-paragraph flag
 * are all plain columns on SHREDDING_REPORT, written in place.
 */
package com.calvitra.nextgen.repository.shredding;

import static com.calvitra.documentstore.db.tables.NextgenDocument.NEXTGEN_DOCUMENT;

import com.calvitra.documentstore.db.Tables;
import com.calvitra.documentstore.db.tables.pojos.ShreddingReport;
import com.calvitra.nextgen.domain.enums.EntityTypeEnum;
import com.calvitra.nextgen.domain.enums.ReportStatus;
import com.calvitra.nextgen.dto.ShredReport;
import com.calvitra.nextgen.exception.ReportNotFoundException;

import java.time.LocalDateTime;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.Record1;
import org.jooq.SelectConditionStep;
import org.jooq.impl.DSL;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring bean holding no state besides the injected DSLContext, so one instance can serve
 * concurrent callers; each method builds and runs its statement at once.
 */
@Repository
public class OpportunityShreddingReportRepository {

    /**
     * Shared by every method; statements run on whatever connection and transaction this context
     * is bound to when the method is called.
     */
    private final DSLContext dslContext;

    /**
     * Aliases given to joined columns in the ShredReport selects and read back with
     * record.get(name, type); the alias and the lookup must use the same constant or the lookup
     * fails.
     */
    private static final String DOCUMENT_ID = "documentId";
    private static final String DOCUMENT_NAME = "documentName";
    private static final String DICTIONARY_NAME = "dictionaryName";
    /**
     * Prefix for the not-found messages; the requested report id is appended, e.g. id 12 gives the
     * message ending in ": 12".
     */
    private static final String ERROR_MESSAGE = "No shredding report found for shredReportId: ";

    /**
     * Constructor injection keeps the context final and set before any query method can run.
     */
    @Autowired
    public OpportunityShreddingReportRepository(DSLContext dslContext) {
        this.dslContext = dslContext;
    }

    /**
     * Selects only SHREDDING_REPORT's columns so the row maps cleanly onto the ShreddingReport
     * pojo, while the inner joins still require a document, a dictionary and an opportunity link
     * in the given workspace and opportunity. Any missing join row, or a report owned by another
     * opportunity, yields no rows and an IllegalArgumentException rather than the checked
     * ReportNotFoundException used by the next method. If several rows come back, findFirst keeps
     * the first.
     */
    public ShreddingReport fetchOpportunityShreddingReport(Integer workspaceId, Integer opportunityId, Integer shredReportId) {
        return dslContext
                .select(Tables.SHREDDING_REPORT.asterisk())
                .from(Tables.SHREDDING_REPORT)
                .join(NEXTGEN_DOCUMENT)
                .on(NEXTGEN_DOCUMENT.ID.eq(Tables.SHREDDING_REPORT.NEXTGEN_DOCUMENT_ID))
                .join(Tables.DICTIONARY)
                .on(Tables.DICTIONARY.ID.eq(Tables.SHREDDING_REPORT.DICTIONARY_ID))
                .join(Tables.OPPORTUNITY_SHREDDING)
                .on(Tables.SHREDDING_REPORT.ID.eq(Tables.OPPORTUNITY_SHREDDING.SHREDDING_REPORT_ID))
                .join(Tables.OPPORTUNITY)
                .on(Tables.OPPORTUNITY.ID.eq(Tables.OPPORTUNITY_SHREDDING.OPPORTUNITY_ID))
                .where(Tables.OPPORTUNITY.WORKSPACE_ID.eq(workspaceId)
                        .and(Tables.OPPORTUNITY.ID.eq(opportunityId).and(Tables.SHREDDING_REPORT.ID.eq(shredReportId))))
                .fetchInto(ShreddingReport.class)
                .stream()
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException(ERROR_MESSAGE + shredReportId));
    }

    /**
     * Same ownership filter as above, but it builds a ShredReport DTO and throws
     * ReportNotFoundException when nothing matches. The template join is a left join, so a report
     * without a template still returns with a null template name; if several template rows match,
     * each yields one record and only the first is kept. entityId is taken from the argument, not
     * from the row, and entityType is always OPPORTUNITY.
     */
    public ShredReport fetchOpportunityShredReport(Integer workspaceId, Integer opportunityId, Integer shredReportId) throws ReportNotFoundException {
        return dslContext
                .select(Tables.SHREDDING_REPORT.ID,
                        Tables.SHREDDING_REPORT.NAME,
                        Tables.SHREDDING_REPORT.STATUS,
                        Tables.SHREDDING_REPORT.CREATED_BY,
                        Tables.SHREDDING_REPORT.CREATED_DATE,
                        Tables.SHREDDING_REPORT.LOCKED,
                        Tables.SHREDDING_REPORT.UPDATED_BY,
                        Tables.SHREDDING_REPORT.IS_BY_PARAGRAPH,
                        Tables.SHREDDING_REPORT.ANALYSIS,
                        NEXTGEN_DOCUMENT.NAME.as(DOCUMENT_NAME),
                        NEXTGEN_DOCUMENT.ID.as(DOCUMENT_ID),
                        Tables.DICTIONARY.NAME.as(DICTIONARY_NAME),
                        Tables.SHREDDING_REPORT_TEMPLATE.TEMPLATE_NAME
                )
                .from(Tables.SHREDDING_REPORT)
                .join(NEXTGEN_DOCUMENT)
                .on(NEXTGEN_DOCUMENT.ID.eq(Tables.SHREDDING_REPORT.NEXTGEN_DOCUMENT_ID))
                .join(Tables.DICTIONARY)
                .on(Tables.DICTIONARY.ID.eq(Tables.SHREDDING_REPORT.DICTIONARY_ID))
                .leftJoin(Tables.SHREDDING_REPORT_TEMPLATE)
                .on(Tables.SHREDDING_REPORT_TEMPLATE.SHREDDING_REPORT_ID.eq(Tables.SHREDDING_REPORT.ID))
                .join(Tables.OPPORTUNITY_SHREDDING)
                .on(Tables.SHREDDING_REPORT.ID.eq(Tables.OPPORTUNITY_SHREDDING.SHREDDING_REPORT_ID))
                .join(Tables.OPPORTUNITY)
                .on(Tables.OPPORTUNITY.ID.eq(Tables.OPPORTUNITY_SHREDDING.OPPORTUNITY_ID))
                .where(Tables.OPPORTUNITY.WORKSPACE_ID.eq(workspaceId)
                        .and(Tables.OPPORTUNITY.ID.eq(opportunityId).and(Tables.SHREDDING_REPORT.ID.eq(shredReportId))))
                .orderBy(Tables.SHREDDING_REPORT.CREATED_DATE.asc())
                .fetch(record -> ShredReport.builder()
                        .reportId(record.get(Tables.SHREDDING_REPORT.ID))
                        .entityId(opportunityId)
                        .entityType(EntityTypeEnum.OPPORTUNITY)
                        .name(record.get(Tables.SHREDDING_REPORT.NAME))
                        .documentName(record.get(DOCUMENT_NAME, String.class))
                        .documentId(record.get(DOCUMENT_ID, Integer.class))
                        .dictionaryName(record.get(DICTIONARY_NAME, String.class))
                        .templateName(record.get(Tables.SHREDDING_REPORT_TEMPLATE.TEMPLATE_NAME))
                        .status(record.get(Tables.SHREDDING_REPORT.STATUS, ReportStatus.class))
                        .createdBy(record.get(Tables.SHREDDING_REPORT.CREATED_BY))
                        .createdAt(record.get(Tables.SHREDDING_REPORT.CREATED_DATE).toString())
                        .locked(record.get(Tables.SHREDDING_REPORT.LOCKED))
                        .updatedBy(record.get(Tables.SHREDDING_REPORT.UPDATED_BY))
                        .isByParagraph(record.get(Tables.SHREDDING_REPORT.IS_BY_PARAGRAPH))
                        .analysis(record.get(Tables.SHREDDING_REPORT.ANALYSIS))
                        .build())
                .stream()
                .findFirst()
                .orElseThrow(() -> new ReportNotFoundException(ERROR_MESSAGE + shredReportId));
    }

    /**
     * Lists every report linked to the opportunity in the workspace, oldest CREATED_DATE first,
     * with the same mapping as the single-report read. An unknown opportunity or a foreign
     * workspace gives an empty list, not an exception. A report with several template rows appears
     * once per template row, because no de-duplication is applied.
     */
    public List<ShredReport> fetchOpportunityShredReports(Integer workspaceId, Integer opportunityId) {
        return dslContext
                .select(Tables.SHREDDING_REPORT.ID,
                        Tables.SHREDDING_REPORT.NAME,
                        Tables.SHREDDING_REPORT.STATUS,
                        Tables.SHREDDING_REPORT.CREATED_BY,
                        Tables.SHREDDING_REPORT.CREATED_DATE,
                        Tables.SHREDDING_REPORT.LOCKED,
                        Tables.SHREDDING_REPORT.UPDATED_BY,
                        Tables.SHREDDING_REPORT.IS_BY_PARAGRAPH,
                        Tables.SHREDDING_REPORT.ANALYSIS,
                        NEXTGEN_DOCUMENT.NAME.as(DOCUMENT_NAME),
                        NEXTGEN_DOCUMENT.ID.as(DOCUMENT_ID),
                        Tables.DICTIONARY.NAME.as(DICTIONARY_NAME),
                        Tables.SHREDDING_REPORT_TEMPLATE.TEMPLATE_NAME
                )
                .from(Tables.SHREDDING_REPORT)
                .join(NEXTGEN_DOCUMENT)
                .on(NEXTGEN_DOCUMENT.ID.eq(Tables.SHREDDING_REPORT.NEXTGEN_DOCUMENT_ID))
                .join(Tables.DICTIONARY)
                .on(Tables.DICTIONARY.ID.eq(Tables.SHREDDING_REPORT.DICTIONARY_ID))
                .leftJoin(Tables.SHREDDING_REPORT_TEMPLATE)
                .on(Tables.SHREDDING_REPORT_TEMPLATE.SHREDDING_REPORT_ID.eq(Tables.SHREDDING_REPORT.ID))
                .join(Tables.OPPORTUNITY_SHREDDING)
                .on(Tables.SHREDDING_REPORT.ID.eq(Tables.OPPORTUNITY_SHREDDING.SHREDDING_REPORT_ID))
                .join(Tables.OPPORTUNITY)
                .on(Tables.OPPORTUNITY.ID.eq(Tables.OPPORTUNITY_SHREDDING.OPPORTUNITY_ID))
                .where(Tables.OPPORTUNITY.WORKSPACE_ID.eq(workspaceId)
                        .and(Tables.OPPORTUNITY.ID.eq(opportunityId)))
                .orderBy(Tables.SHREDDING_REPORT.CREATED_DATE.asc())
                .fetch(record -> ShredReport.builder()
                        .reportId(record.get(Tables.SHREDDING_REPORT.ID))
                        .entityId(opportunityId)
                        .entityType(EntityTypeEnum.OPPORTUNITY)
                        .name(record.get(Tables.SHREDDING_REPORT.NAME))
                        .documentId(record.get(DOCUMENT_ID, Integer.class))
                        .documentName(record.get(DOCUMENT_NAME, String.class))
                        .dictionaryName(record.get(DICTIONARY_NAME, String.class))
                        .templateName(record.get(Tables.SHREDDING_REPORT_TEMPLATE.TEMPLATE_NAME))
                        .status(record.get(Tables.SHREDDING_REPORT.STATUS, ReportStatus.class))
                        .createdBy(record.get(Tables.SHREDDING_REPORT.CREATED_BY))
                        .createdAt(record.get(Tables.SHREDDING_REPORT.CREATED_DATE).toString())
                        .locked(record.get(Tables.SHREDDING_REPORT.LOCKED))
                        .updatedBy(record.get(Tables.SHREDDING_REPORT.UPDATED_BY))
                        .isByParagraph(record.get(Tables.SHREDDING_REPORT.IS_BY_PARAGRAPH))
                        .analysis(record.get(Tables.SHREDDING_REPORT.ANALYSIS))
                        .build());
    }


    /**
     * Sets the lock flag and records who changed it. The EXISTS subquery checks that this report
     * id is linked to some opportunity in the workspace; when it is not, zero rows change and,
     * since the row count is discarded, the caller gets no signal. LAST_UPDATED comes from the
     * application's local clock, not the database's.
     */
    public void updateOpportunityShreddingLock(int reportId, boolean locked, String lockedBy, int workspaceId) {
        dslContext.update(Tables.SHREDDING_REPORT)
                .set(Tables.SHREDDING_REPORT.LOCKED, locked)
                .set(Tables.SHREDDING_REPORT.UPDATED_BY, lockedBy)
                .set(Tables.SHREDDING_REPORT.LAST_UPDATED, LocalDateTime.now())
                .where(Tables.SHREDDING_REPORT.ID.eq(reportId))

                .andExists(
                        dslContext.selectOne()
                                .from(Tables.OPPORTUNITY_SHREDDING)
                                .join(Tables.OPPORTUNITY)
                                .on(Tables.OPPORTUNITY.ID.eq(Tables.OPPORTUNITY_SHREDDING.OPPORTUNITY_ID))
                                .where(Tables.OPPORTUNITY_SHREDDING.SHREDDING_REPORT_ID.eq(reportId))
                                .and(Tables.OPPORTUNITY.WORKSPACE_ID.eq(workspaceId))
                )
                .execute();
    }

    /**
     * Applies the lock flag to every report whose UPDATED_BY equals lockedBy and that is linked to
     * any opportunity, with no workspace filter. The subquery is correlated on the outer
     * SHREDDING_REPORT.ID, so each candidate row is checked on its own. The returned count lets
     * callers see how many reports changed, e.g. 3 when that user was the last editor of three
     * linked reports.
     */
    public int updateAllOpportunityShreddingLocks(String lockedBy, boolean locked) {
        return dslContext.update(Tables.SHREDDING_REPORT)
                .set(Tables.SHREDDING_REPORT.LOCKED, locked)
                .set(Tables.SHREDDING_REPORT.UPDATED_BY, lockedBy)
                .set(Tables.SHREDDING_REPORT.LAST_UPDATED, LocalDateTime.now())
                .where(Tables.SHREDDING_REPORT.UPDATED_BY.eq(lockedBy))
                .and(
                        DSL.exists(
                                dslContext.selectOne()
                                        .from(Tables.OPPORTUNITY_SHREDDING)
                                        .join(Tables.OPPORTUNITY)
                                        .on(Tables.OPPORTUNITY.ID.eq(Tables.OPPORTUNITY_SHREDDING.OPPORTUNITY_ID))
                                        .where(Tables.OPPORTUNITY_SHREDDING.SHREDDING_REPORT_ID.eq(Tables.SHREDDING_REPORT.ID))
                        )
                )
                .execute();
    }

    /**
     * Unlocks every currently locked report that is linked to an opportunity and clears UPDATED_BY
     * and LAST_UPDATED. The casts select the typed set overloads so a SQL NULL is written. Reports
     * with no OPPORTUNITY_SHREDDING row keep their lock.
     */
    public void resetAllOpportunityShreddingLocks() {
        dslContext.update(Tables.SHREDDING_REPORT)
                .set(Tables.SHREDDING_REPORT.LOCKED, false)
                .set(Tables.SHREDDING_REPORT.UPDATED_BY, (String) null)
                .set(Tables.SHREDDING_REPORT.LAST_UPDATED, (LocalDateTime) null)
                .where(Tables.SHREDDING_REPORT.LOCKED.eq(true))
                .and(
                        DSL.exists(
                                dslContext.selectOne()
                                        .from(Tables.OPPORTUNITY_SHREDDING)
                                        .join(Tables.OPPORTUNITY)
                                        .on(Tables.OPPORTUNITY.ID.eq(Tables.OPPORTUNITY_SHREDDING.OPPORTUNITY_ID))
                                        .where(Tables.OPPORTUNITY_SHREDDING.SHREDDING_REPORT_ID.eq(Tables.SHREDDING_REPORT.ID))
                        )
                )
                .execute();
    }


    /**
     * The enum is stored by its name() string, so renaming a ReportStatus constant changes what is
     * written; a null status throws NullPointerException before any SQL runs. The workspace EXISTS
     * guard works as in the lock update, and a mismatch is silently ignored.
     */
    public void updateOpportunityShreddingStatus(int reportId, ReportStatus status, int workspaceId) {
        dslContext.update(Tables.SHREDDING_REPORT)
                .set(Tables.SHREDDING_REPORT.STATUS, status.name())
                .set(Tables.SHREDDING_REPORT.LAST_UPDATED, LocalDateTime.now())
                .where(Tables.SHREDDING_REPORT.ID.eq(reportId))
                .andExists(
                        dslContext.selectOne()
                                .from(Tables.OPPORTUNITY_SHREDDING)
                                .join(Tables.OPPORTUNITY)
                                .on(Tables.OPPORTUNITY.ID.eq(Tables.OPPORTUNITY_SHREDDING.OPPORTUNITY_ID))

                                .where(Tables.OPPORTUNITY_SHREDDING.SHREDDING_REPORT_ID.eq(reportId))

                                .and(Tables.OPPORTUNITY.WORKSPACE_ID.eq(workspaceId))
                )
                .execute();
    }

    /**
     * Unlike the lock and status updates, the guard also requires the link to be to this exact
     * opportunity, so a valid report id under the wrong opportunity updates nothing. The returned
     * count (0 or the rows changed) is how callers tell a missing or foreign report from a
     * successful rename.
     */
    public int updateOpportunityShreddingReportName(Integer opportunityId, Integer reportId, Integer workspaceId, String newName, String updatedBy) {
        return dslContext
                .update(Tables.SHREDDING_REPORT)
                .set(Tables.SHREDDING_REPORT.NAME, newName)
                .set(Tables.SHREDDING_REPORT.UPDATED_BY, updatedBy)
                .set(Tables.SHREDDING_REPORT.LAST_UPDATED, LocalDateTime.now())
                .where(Tables.SHREDDING_REPORT.ID.eq(reportId))
                .andExists(
                        dslContext.selectOne()
                                .from(Tables.OPPORTUNITY_SHREDDING)
                                .join(Tables.OPPORTUNITY).on(Tables.OPPORTUNITY.ID.eq(Tables.OPPORTUNITY_SHREDDING.OPPORTUNITY_ID))
                                .where(Tables.OPPORTUNITY_SHREDDING.SHREDDING_REPORT_ID.eq(reportId))
                                .and(Tables.OPPORTUNITY.ID.eq(opportunityId))
                                .and(Tables.OPPORTUNITY.WORKSPACE_ID.eq(workspaceId))
                )
                .execute();
    }

    /**
     * Checks whether another report under the same opportunity and workspace already has this
     * exact name, by SQL equality. excludeReportId lets a rename skip the report being renamed:
     * renaming report 7 to the name it already has passes 7, so its own row does not count. When
     * it is null, noCondition adds nothing and every report under the opportunity is considered.
     */
    public boolean existsOpportunityShreddingReportName(Integer opportunityId, Integer workspaceId, String name, Integer excludeReportId) {
        return dslContext.fetchExists(
                dslContext
                        .selectOne()
                        .from(Tables.SHREDDING_REPORT)
                        .join(Tables.OPPORTUNITY_SHREDDING).on(Tables.OPPORTUNITY_SHREDDING.SHREDDING_REPORT_ID.eq(Tables.SHREDDING_REPORT.ID))
                        .join(Tables.OPPORTUNITY).on(Tables.OPPORTUNITY.ID.eq(Tables.OPPORTUNITY_SHREDDING.OPPORTUNITY_ID))
                        .where(Tables.OPPORTUNITY.ID.eq(opportunityId))
                        .and(Tables.OPPORTUNITY.WORKSPACE_ID.eq(workspaceId))
                        .and(Tables.SHREDDING_REPORT.NAME.eq(name))
                        .and(excludeReportId == null
                                ? DSL.noCondition()
                                : Tables.SHREDDING_REPORT.ID.ne(excludeReportId))
        );
    }

    /**
     * Restricts the update with an IN subquery of all report ids linked to any opportunity in the
     * workspace, so a report from another workspace is untouched. It writes only IS_BY_PARAGRAPH
     * and leaves UPDATED_BY and LAST_UPDATED as they were.
     */
    public void updateOpportunityShreddingIsByParagraph(int reportId, boolean isByParagraph, int workspaceId) {
        dslContext.update(Tables.SHREDDING_REPORT)
                .set(Tables.SHREDDING_REPORT.IS_BY_PARAGRAPH, isByParagraph)
                .where(Tables.SHREDDING_REPORT.ID.eq(reportId))
                .and(Tables.SHREDDING_REPORT.ID.in(
                        dslContext.select(Tables.OPPORTUNITY_SHREDDING.SHREDDING_REPORT_ID)
                                .from(Tables.OPPORTUNITY_SHREDDING)
                                .join(Tables.OPPORTUNITY).on(Tables.OPPORTUNITY.ID.eq(Tables.OPPORTUNITY_SHREDDING.OPPORTUNITY_ID))
                                .where(Tables.OPPORTUNITY.WORKSPACE_ID.eq(workspaceId))
                ))
                .execute();
    }

    /**
     * Returns the flag through the same workspace IN filter. fetchOne gives null when no row
     * matches, so a null result may mean the report is missing, in another workspace, or holds a
     * null flag. Callers must not unbox it blindly.
     */
    public Boolean getOpportunityShreddingIsByParagraph(int reportId, int workspaceId) {
        return dslContext.select(Tables.SHREDDING_REPORT.IS_BY_PARAGRAPH)
                .from(Tables.SHREDDING_REPORT)
                .where(Tables.SHREDDING_REPORT.ID.eq(reportId))
                .and(Tables.SHREDDING_REPORT.ID.in(
                        dslContext.select(Tables.OPPORTUNITY_SHREDDING.SHREDDING_REPORT_ID)
                                .from(Tables.OPPORTUNITY_SHREDDING)
                                .join(Tables.OPPORTUNITY).on(Tables.OPPORTUNITY.ID.eq(Tables.OPPORTUNITY_SHREDDING.OPPORTUNITY_ID))
                                .where(Tables.OPPORTUNITY.WORKSPACE_ID.eq(workspaceId))
                ))
                .fetchOne(Tables.SHREDDING_REPORT.IS_BY_PARAGRAPH);
    }

    /**
     * Spring's transaction wraps both deletes when the method is called through the bean proxy, so
     * a failure in either one rolls back both.
     */
    @Transactional
    public void deleteShreddingReportsByOpportunity(Integer workspaceId, Integer opportunityId) {
        // Run once before either delete, so both deletes below use the same fetched ids even
        // after the link rows are gone.
        SelectConditionStep<Record1<Integer>> shredIds = dslContext
                .select(Tables.SHREDDING_REPORT.ID)
                .from(Tables.SHREDDING_REPORT)
                .join(Tables.OPPORTUNITY_SHREDDING)
                .on(Tables.OPPORTUNITY_SHREDDING.SHREDDING_REPORT_ID.eq(Tables.SHREDDING_REPORT.ID))
                .join(Tables.OPPORTUNITY)
                .on(Tables.OPPORTUNITY.ID.eq(Tables.OPPORTUNITY_SHREDDING.OPPORTUNITY_ID))
                .where(Tables.OPPORTUNITY.WORKSPACE_ID.eq(workspaceId))
                .and(Tables.OPPORTUNITY.ID.eq(opportunityId));
        List<Integer> reportIds = shredIds.fetch(Tables.SHREDDING_REPORT.ID);

        // Removes the opportunity-to-report link rows for every report fetched above under
        // this opportunity in the workspace.
        dslContext
                .deleteFrom(Tables.OPPORTUNITY_SHREDDING)
                .where(Tables.OPPORTUNITY_SHREDDING.SHREDDING_REPORT_ID.in(reportIds))
                .execute();

        // Deletes SHREDDING_REPORT rows with the ids fetched before the link rows above were
        // deleted.
        dslContext
                .deleteFrom(Tables.SHREDDING_REPORT)
                .where(Tables.SHREDDING_REPORT.ID.in(reportIds))
                .execute();
    }

    /**
     * Batch-lookup of opportunity title and shredding report name for a set of
     * shredding report IDs within a workspace, in a single query.
     */
    public List<OpportunityShredReportName> fetchOpportunityShredReportNames(
            Integer workspaceId,
            Collection<Integer> shredReportIds) {
        // An empty collection returns an immutable empty list without querying, which also avoids
        // an empty IN list; a null collection throws NullPointerException here. Requested ids that
        // are missing or in another workspace are simply absent from the result, and a report
        // linked to several opportunities yields one tuple per link.
        if (shredReportIds.isEmpty()) return List.of();
        return dslContext.select(
                        Tables.OPPORTUNITY.ID,
                        Tables.OPPORTUNITY.TITLE,
                        Tables.SHREDDING_REPORT.ID,
                        Tables.SHREDDING_REPORT.NAME
                )
                .from(Tables.SHREDDING_REPORT)
                .join(Tables.OPPORTUNITY_SHREDDING)
                .on(Tables.SHREDDING_REPORT.ID.eq(Tables.OPPORTUNITY_SHREDDING.SHREDDING_REPORT_ID))
                .join(Tables.OPPORTUNITY)
                .on(Tables.OPPORTUNITY.ID.eq(Tables.OPPORTUNITY_SHREDDING.OPPORTUNITY_ID))
                .where(Tables.OPPORTUNITY.WORKSPACE_ID.eq(workspaceId))
                .and(Tables.SHREDDING_REPORT.ID.in(shredReportIds))
                .fetch(record -> new OpportunityShredReportName(
                        record.get(Tables.OPPORTUNITY.ID),
                        record.get(Tables.OPPORTUNITY.TITLE),
                        record.get(Tables.SHREDDING_REPORT.ID),
                        record.get(Tables.SHREDDING_REPORT.NAME)
                ));
    }

    /**
     * Returns the subset of the given shredding report ids that exist in the
     * workspace. The workspace check goes through the
     * OPPORTUNITY_SHREDDING → OPPORTUNITY join.
     *
     * @param workspaceId        workspace scope
     * @param shreddingReportIds the ids to check; null or empty returns empty
     * @return intersection of {@code shreddingReportIds} and the workspace's
     *         actual SHREDDING_REPORT ids
     */
    public Set<Integer> fetchExistingShreddingReportIds(
            int workspaceId,
            Collection<Integer> shreddingReportIds) {
        // Short-circuits before building an empty IN condition; the empty set returned here is
        // immutable.
        if (shreddingReportIds == null || shreddingReportIds.isEmpty()) {
            return Set.<Integer>of();
        }
        // Duplicate ids in the input make no difference because the IN condition matches each row
        // once and the result is a set.
        return fetchShreddingReportIdsWhere(workspaceId,
                Tables.SHREDDING_REPORT.ID.in(shreddingReportIds));
    }

    /**
     * Finds the workspace's opportunity-linked reports built from the given document, e.g. before
     * that document is changed or removed.
     */
    public Set<Integer> fetchShreddingReportIdsByNextgenDocumentId(int workspaceId, int nextgenDocumentId) {
        return fetchShreddingReportIdsWhere(workspaceId,
                Tables.SHREDDING_REPORT.NEXTGEN_DOCUMENT_ID.eq(nextgenDocumentId));
    }

    /**
     * Finds the workspace's opportunity-linked reports that use the given dictionary.
     */
    public Set<Integer> fetchShreddingReportIdsByDictionaryId(int workspaceId, int dictionaryId) {
        return fetchShreddingReportIdsWhere(workspaceId,
                Tables.SHREDDING_REPORT.DICTIONARY_ID.eq(dictionaryId));
    }

    /**
     * Shared by the three id lookups: the caller's condition is ANDed with the workspace filter
     * reached through OPPORTUNITY_SHREDDING and OPPORTUNITY, so reports with no opportunity link
     * never appear. fetchSet collapses repeats, so a report linked to two opportunities in the
     * workspace is returned once.
     */
    private Set<Integer> fetchShreddingReportIdsWhere(
            int workspaceId,
            Condition condition) {
        return dslContext
                .select(Tables.SHREDDING_REPORT.ID)
                .from(Tables.SHREDDING_REPORT)
                .join(Tables.OPPORTUNITY_SHREDDING)
                    .on(Tables.OPPORTUNITY_SHREDDING.SHREDDING_REPORT_ID.eq(Tables.SHREDDING_REPORT.ID))
                .join(Tables.OPPORTUNITY)
                    .on(Tables.OPPORTUNITY.ID.eq(Tables.OPPORTUNITY_SHREDDING.OPPORTUNITY_ID))
                .where(condition.and(Tables.OPPORTUNITY.WORKSPACE_ID.eq(workspaceId)))
                .fetchSet(Tables.SHREDDING_REPORT.ID);
    }

    /**
     * Slim tuple returned by {@link #fetchOpportunityShredReportNames}.
     */
    public record OpportunityShredReportName(
            Integer opportunityId,
            String opportunityTitle,
            Integer reportId,
            String reportName
    ) {}
}
