/*
 * Reads and updates shredding reports that belong to contracts, using jOOQ queries. A report
 * counts as a contract's report only through a CONTRACT_SHREDDING link row that joins it to a
 * CONTRACT, and that contract's WORKSPACE_ID is what scopes almost every query and update here. A
 * report with no link row is invisible to every method here except the bulk lock update, which
 * still needs a link but ignores the workspace. Detailed reads share one select built by
 * selectShredReports and mapped by toShredReport.
 */
package com.calvitra.nextgen.repository.shredding;

import static com.calvitra.documentstore.db.Tables.DICTIONARY;
import static com.calvitra.documentstore.db.Tables.SHREDDING_REPORT;
import static com.calvitra.documentstore.db.Tables.SHREDDING_REPORT_TEMPLATE;
import static com.calvitra.documentstore.db.tables.Contract.CONTRACT;
import static com.calvitra.documentstore.db.tables.ContractShredding.CONTRACT_SHREDDING;
import static com.calvitra.documentstore.db.tables.NextgenDocument.NEXTGEN_DOCUMENT;
import static org.jooq.impl.DSL.noCondition;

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
import org.jooq.Field;
import org.jooq.Record;
import org.jooq.Record1;
import org.jooq.SelectConditionStep;
import org.jooq.impl.DSL;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class ContractShreddingReportRepository {

    private static final String DOCUMENT_ID = "documentId";
    private static final String DOCUMENT_NAME = "documentName";
    private static final String DICTIONARY_NAME = "dictionaryName";
    private static final String ERROR_MESSAGE = "No shredding report found for shredReportId: ";

    /**
     * NEXTGEN_DOCUMENT.NAME and DICTIONARY.NAME share the column name NAME with
     * SHREDDING_REPORT.NAME, so they are aliased here and toShredReport reads them back by alias
     * rather than by field.
     */
    private static final List<Field<?>> SHRED_REPORT_FIELDS = List.of(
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
        SHREDDING_REPORT_TEMPLATE.TEMPLATE_NAME);

    private final DSLContext dslContext;

    @Autowired
    public ContractShreddingReportRepository(DSLContext dslContext) {
        this.dslContext = dslContext;
    }

    /**
     * Uses inner joins to the document and dictionary as well as the contract link, so a report
     * lacking any of those rows is treated as not found. Unlike fetchContractShredReport, this
     * throws IllegalArgumentException rather than ReportNotFoundException.
     */
    public ShreddingReport fetchContractShreddingReport(Integer workspaceId, Integer contractId,
                                                       Integer shredReportId) {
        return dslContext.select(SHREDDING_REPORT.asterisk())
                         .from(SHREDDING_REPORT)
                         .join(NEXTGEN_DOCUMENT).on(NEXTGEN_DOCUMENT.ID.eq(SHREDDING_REPORT.NEXTGEN_DOCUMENT_ID))
                         .join(DICTIONARY).on(DICTIONARY.ID.eq(SHREDDING_REPORT.DICTIONARY_ID))
                         .join(CONTRACT_SHREDDING).on(SHREDDING_REPORT.ID.eq(CONTRACT_SHREDDING.SHREDDING_REPORT_ID))
                         .join(CONTRACT).on(CONTRACT.ID.eq(CONTRACT_SHREDDING.CONTRACT_ID))
                         .where(CONTRACT.WORKSPACE_ID.eq(workspaceId)
                                                     .and(CONTRACT.ID.eq(contractId))
                                                     .and(SHREDDING_REPORT.ID.eq(shredReportId)))
                         .fetchInto(ShreddingReport.class)
                         .stream()
                         .findFirst()
                         .orElseThrow(() -> new IllegalArgumentException(ERROR_MESSAGE + shredReportId));
    }

    /**
     * Narrows the shared select to one report id and keeps the first mapped row. The left join to
     * the template can give one row per template row, and only the first is returned.
     */
    public ShredReport fetchContractShredReport(Integer workspaceId, Integer contractId, Integer shredReportId)
            throws ReportNotFoundException {
        return selectShredReports(workspaceId, contractId)
                .and(SHREDDING_REPORT.ID.eq(shredReportId))
                .orderBy(SHREDDING_REPORT.CREATED_DATE.asc())
                .fetch(shredRecord -> toShredReport(shredRecord, contractId))
                .stream()
                .findFirst()
                .orElseThrow(() -> new ReportNotFoundException(ERROR_MESSAGE + shredReportId));
    }

    /**
     * Returns one entry per joined row, oldest first. A report without a template still appears
     * with a null template name, and a report with several template rows appears once per row.
     */
    public List<ShredReport> fetchContractShredReports(Integer workspaceId, Integer contractId) {
        return selectShredReports(workspaceId, contractId)
                .orderBy(SHREDDING_REPORT.CREATED_DATE.asc())
                .fetch(shredRecord -> toShredReport(shredRecord, contractId));
    }

    /**
     * Returns nothing, so a report id outside the workspace is silently left unchanged.
     */
    public void updateContractShreddingLock(int reportId, boolean locked, String lockedBy, int workspaceId) {
        dslContext.update(SHREDDING_REPORT)
                  .set(SHREDDING_REPORT.LOCKED, locked)
                  .set(SHREDDING_REPORT.UPDATED_BY, lockedBy)
                  .set(SHREDDING_REPORT.LAST_UPDATED, LocalDateTime.now())
                  .where(SHREDDING_REPORT.ID.eq(reportId))
                  .andExists(reportInWorkspace(reportId, workspaceId))
                  .execute();
    }

    /**
     * Matches every report last updated by lockedBy that has at least one contract link, in any
     * workspace. The EXISTS subquery is correlated on SHREDDING_REPORT.ID and only filters out
     * unlinked reports. Returns the number of rows changed.
     */
    public int updateAllContractShreddingLocks(String lockedBy, boolean locked) {
        return dslContext.update(SHREDDING_REPORT)
                         .set(SHREDDING_REPORT.LOCKED, locked)
                         .set(SHREDDING_REPORT.UPDATED_BY, lockedBy)
                         .set(SHREDDING_REPORT.LAST_UPDATED, LocalDateTime.now())
                         .where(SHREDDING_REPORT.UPDATED_BY.eq(lockedBy))
                         .and(DSL.exists(
                                 dslContext.selectOne()
                                           .from(CONTRACT_SHREDDING)
                                           .where(CONTRACT_SHREDDING.SHREDDING_REPORT_ID.eq(SHREDDING_REPORT.ID))))
                         .execute();
    }

    /**
     * The status is stored as the enum constant's name, which toShredReport converts back into a
     * ReportStatus. UPDATED_BY is left as it was.
     */
    public void updateContractShreddingStatus(int reportId, ReportStatus status, int workspaceId) {
        dslContext.update(SHREDDING_REPORT)
                  .set(SHREDDING_REPORT.STATUS, status.name())
                  .set(SHREDDING_REPORT.LAST_UPDATED, LocalDateTime.now())
                  .where(SHREDDING_REPORT.ID.eq(reportId))
                  .andExists(reportInWorkspace(reportId, workspaceId))
                  .execute();
    }

    /**
     * With a null excludeReportId any report of the contract carrying the name counts. Passing the
     * report being renamed lets a rename keep its own name: if report 7 is already named A,
     * checking A with exclude 7 gives false.
     */
    public boolean existsContractShreddingReportName(Integer contractId, Integer workspaceId, String name,
                                                     Integer excludeReportId) {
        return dslContext.fetchExists(
                dslContext.selectOne()
                          .from(SHREDDING_REPORT)
                          .join(CONTRACT_SHREDDING).on(CONTRACT_SHREDDING.SHREDDING_REPORT_ID.eq(SHREDDING_REPORT.ID))
                          .join(CONTRACT).on(CONTRACT.ID.eq(CONTRACT_SHREDDING.CONTRACT_ID))
                          .where(CONTRACT.ID.eq(contractId))
                          .and(CONTRACT.WORKSPACE_ID.eq(workspaceId))
                          .and(SHREDDING_REPORT.NAME.eq(name))
                          .and(excludeReportId == null ? noCondition() : SHREDDING_REPORT.ID.ne(excludeReportId)));
    }

    /**
     * Returns the number of rows updated, which is 0 when the report is not linked to that
     * contract in that workspace. Callers can use that count to detect a missing report.
     */
    public int updateContractShreddingReportName(Integer contractId, Integer reportId, Integer workspaceId,
                                                 String newName, String updatedBy) {
        return dslContext.update(SHREDDING_REPORT)
                         .set(SHREDDING_REPORT.NAME, newName)
                         .set(SHREDDING_REPORT.UPDATED_BY, updatedBy)
                         .set(SHREDDING_REPORT.LAST_UPDATED, LocalDateTime.now())
                         .where(SHREDDING_REPORT.ID.eq(reportId))
                         .andExists(
                                 dslContext.selectOne()
                                           .from(CONTRACT_SHREDDING)
                                           .join(CONTRACT).on(CONTRACT.ID.eq(CONTRACT_SHREDDING.CONTRACT_ID))
                                           .where(CONTRACT_SHREDDING.SHREDDING_REPORT_ID.eq(reportId))
                                           .and(CONTRACT.ID.eq(contractId))
                                           .and(CONTRACT.WORKSPACE_ID.eq(workspaceId)))
                         .execute();
    }

    /**
     * Unlike the other updates, this one sets neither LAST_UPDATED nor UPDATED_BY.
     */
    public void updateContractShreddingIsByParagraph(int reportId, boolean isByParagraph, int workspaceId) {
        dslContext.update(SHREDDING_REPORT)
                  .set(SHREDDING_REPORT.IS_BY_PARAGRAPH, isByParagraph)
                  .where(SHREDDING_REPORT.ID.eq(reportId))
                  .andExists(reportInWorkspace(reportId, workspaceId))
                  .execute();
    }

    /**
     * fetchOne gives null when the report is missing or outside the workspace, so a null return
     * does not tell that case apart from a stored null.
     */
    public Boolean getContractShreddingIsByParagraph(int reportId, int workspaceId) {
        return dslContext.select(SHREDDING_REPORT.IS_BY_PARAGRAPH)
                         .from(SHREDDING_REPORT)
                         .where(SHREDDING_REPORT.ID.eq(reportId))
                         .andExists(reportInWorkspace(reportId, workspaceId))
                         .fetchOne(SHREDDING_REPORT.IS_BY_PARAGRAPH);
    }

    /**
     * Returns the open WHERE step so callers can append further conditions and ordering. Document
     * and dictionary are inner joins, so they must exist, while the template is optional.
     */
    private SelectConditionStep<Record> selectShredReports(Integer workspaceId, Integer contractId) {
        return dslContext.select(SHRED_REPORT_FIELDS)
                         .from(SHREDDING_REPORT)
                         .join(NEXTGEN_DOCUMENT).on(NEXTGEN_DOCUMENT.ID.eq(SHREDDING_REPORT.NEXTGEN_DOCUMENT_ID))
                         .join(DICTIONARY).on(DICTIONARY.ID.eq(SHREDDING_REPORT.DICTIONARY_ID))
                         .leftJoin(SHREDDING_REPORT_TEMPLATE)
                          .on(SHREDDING_REPORT_TEMPLATE.SHREDDING_REPORT_ID.eq(SHREDDING_REPORT.ID))
                         .join(CONTRACT_SHREDDING).on(SHREDDING_REPORT.ID.eq(CONTRACT_SHREDDING.SHREDDING_REPORT_ID))
                         .join(CONTRACT).on(CONTRACT.ID.eq(CONTRACT_SHREDDING.CONTRACT_ID))
                         .where(CONTRACT.WORKSPACE_ID.eq(workspaceId))
                         .and(CONTRACT.ID.eq(contractId));
    }

    /**
     * entityId comes from the argument, not the record, since the select list carries no contract
     * id.
     */
    private ShredReport toShredReport(Record shredRecord, Integer contractId) {
        return ShredReport.builder()
                .reportId(shredRecord.get(SHREDDING_REPORT.ID))
                .entityId(contractId)
                .entityType(EntityTypeEnum.CONTRACT)
                .name(shredRecord.get(SHREDDING_REPORT.NAME))
                .documentId(shredRecord.get(DOCUMENT_ID, Integer.class))
                .documentName(shredRecord.get(DOCUMENT_NAME, String.class))
                .dictionaryName(shredRecord.get(DICTIONARY_NAME, String.class))
                .templateName(shredRecord.get(SHREDDING_REPORT_TEMPLATE.TEMPLATE_NAME))
                .status(shredRecord.get(SHREDDING_REPORT.STATUS, ReportStatus.class))
                .createdBy(shredRecord.get(SHREDDING_REPORT.CREATED_BY))
                .createdAt(shredRecord.get(SHREDDING_REPORT.CREATED_DATE).toString())
                .locked(shredRecord.get(SHREDDING_REPORT.LOCKED))
                .updatedBy(shredRecord.get(SHREDDING_REPORT.UPDATED_BY))
                .isByParagraph(shredRecord.get(SHREDDING_REPORT.IS_BY_PARAGRAPH))
                .analysis(shredRecord.get(SHREDDING_REPORT.ANALYSIS))
                .build();
    }

    public void deleteShreddingReportsByContract(Integer workspaceId, Integer contractId) {
        // The ids are fetched up front: the link rows they are found through are deleted first
        List<Integer> shredIds = dslContext.select(SHREDDING_REPORT.ID)
                .from(SHREDDING_REPORT)
                .join(CONTRACT_SHREDDING)
                .on(CONTRACT_SHREDDING.SHREDDING_REPORT_ID.eq(SHREDDING_REPORT.ID))
                .join(CONTRACT)
                .on(CONTRACT.ID.eq(CONTRACT_SHREDDING.CONTRACT_ID))
                .where(CONTRACT.WORKSPACE_ID.eq(workspaceId))
                .and(CONTRACT.ID.eq(contractId))
                .fetch(SHREDDING_REPORT.ID);

        // Deleting by report id removes every link row of these reports, including links to other
        // contracts if a report has more than one. If the contract has no reports, the list is
        // empty and neither IN condition matches a row.
        dslContext.deleteFrom(CONTRACT_SHREDDING)
                  .where(CONTRACT_SHREDDING.SHREDDING_REPORT_ID.in(shredIds))
                  .execute();

        dslContext.deleteFrom(SHREDDING_REPORT)
                  .where(SHREDDING_REPORT.ID.in(shredIds))
                  .execute();
    }

    /**
     * This subquery uses the literal reportId rather than a correlation, so as an EXISTS it holds
     * when the report is linked to any contract in the workspace.
     */
    private SelectConditionStep<Record1<Integer>> reportInWorkspace(int reportId, int workspaceId) {
        return dslContext.selectOne()
                         .from(CONTRACT_SHREDDING)
                         .join(CONTRACT).on(CONTRACT.ID.eq(CONTRACT_SHREDDING.CONTRACT_ID))
                         .where(CONTRACT_SHREDDING.SHREDDING_REPORT_ID.eq(reportId))
                         .and(CONTRACT.WORKSPACE_ID.eq(workspaceId));
    }

    /**
     * Returns early on an empty collection instead of running a query. The result has one entry
     * per contract link, so a report linked to two contracts yields two entries, and ids outside
     * the workspace are dropped.
     */
    public List<ContractShredReportName> fetchContractShredReportNames(Integer workspaceId,
                                                                       Collection<Integer> shredReportIds) {
        if (shredReportIds.isEmpty()) {
            return List.of();
        }
        return dslContext.select(
                        CONTRACT.ID,
                        CONTRACT.NAME,
                        SHREDDING_REPORT.ID,
                        SHREDDING_REPORT.NAME)
                .from(SHREDDING_REPORT)
                .join(CONTRACT_SHREDDING).on(SHREDDING_REPORT.ID.eq(CONTRACT_SHREDDING.SHREDDING_REPORT_ID))
                .join(CONTRACT).on(CONTRACT.ID.eq(CONTRACT_SHREDDING.CONTRACT_ID))
                .where(CONTRACT.WORKSPACE_ID.eq(workspaceId))
                .and(SHREDDING_REPORT.ID.in(shredReportIds))
                .fetch(nameRecord -> new ContractShredReportName(
                        nameRecord.get(CONTRACT.ID),
                        nameRecord.get(CONTRACT.NAME),
                        nameRecord.get(SHREDDING_REPORT.ID),
                        nameRecord.get(SHREDDING_REPORT.NAME)));
    }

    /**
     * Returns the subset of the given ids that exist and are linked in the workspace. For example,
     * given 1, 2 and 3 where only 2 qualifies, the result is just 2. Null or empty input gives an
     * empty set without a query.
     */
    public Set<Integer> fetchExistingShreddingReportIds(int workspaceId, Collection<Integer> shreddingReportIds) {
        if (shreddingReportIds == null || shreddingReportIds.isEmpty()) {
            return Set.of();
        }
        return fetchShreddingReportIdsWhere(workspaceId,
                SHREDDING_REPORT.ID.in(shreddingReportIds));
    }

    public Set<Integer> fetchShreddingReportIdsByNextgenDocumentId(int workspaceId, int nextgenDocumentId) {
        return fetchShreddingReportIdsWhere(workspaceId,
                SHREDDING_REPORT.NEXTGEN_DOCUMENT_ID.eq(nextgenDocumentId));
    }

    public Set<Integer> fetchShreddingReportIdsByDictionaryId(int workspaceId, int dictionaryId) {
        return fetchShreddingReportIdsWhere(workspaceId,
                SHREDDING_REPORT.DICTIONARY_ID.eq(dictionaryId));
    }

    /**
     * The caller's condition is combined with the workspace filter. fetchSet removes duplicate ids
     * that arise when a report has several contract links.
     */
    private Set<Integer> fetchShreddingReportIdsWhere(int workspaceId, Condition condition) {
        return dslContext.select(SHREDDING_REPORT.ID)
                .from(SHREDDING_REPORT)
                .join(CONTRACT_SHREDDING).on(CONTRACT_SHREDDING.SHREDDING_REPORT_ID.eq(SHREDDING_REPORT.ID))
                .join(CONTRACT).on(CONTRACT.ID.eq(CONTRACT_SHREDDING.CONTRACT_ID))
                .where(condition.and(CONTRACT.WORKSPACE_ID.eq(workspaceId)))
                .fetchSet(SHREDDING_REPORT.ID);
    }

    /**
     * One row of the report-name lookup, pairing a contract with one of its linked reports.
     */
    public record ContractShredReportName(
            Integer contractId,
            String contractName,
            Integer reportId,
            String reportName) {}

}
