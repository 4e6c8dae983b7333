/*
 * Reads and writes document rows through jOOQ. Each document is reached through the link tables
 * that tie it to opportunities, proposals, contracts, misc analyses or unlinked entities, and the
 * parent's workspace id is checked in the same join or subquery. Listing queries share column
 * projections built by private helpers. Most of them are also filtered by
 * hasCompletedProcessingStatus, which keeps only documents whose newest queue entry is COMPLETED.
 * The lock methods keep three columns in step: the lock flag, the user holding the lock and the
 * time it was taken. Binary content is left out of most reads and is moved in bulk only by the two
 * streaming methods, which use a raw JDBC connection borrowed from the shared DSLContext.
 */
package com.calvitra.nextgen.repository;

import static com.calvitra.documentstore.db.tables.Contract.CONTRACT;
import static com.calvitra.documentstore.db.tables.ContractDocs.CONTRACT_DOCS;
import static com.calvitra.documentstore.db.tables.DocumentQueue.DOCUMENT_QUEUE;
import static com.calvitra.documentstore.db.tables.DocumentType.DOCUMENT_TYPE;
import static com.calvitra.documentstore.db.tables.MiscAnalysis.MISC_ANALYSIS;
import static com.calvitra.documentstore.db.tables.MiscAnalysisDocs.MISC_ANALYSIS_DOCS;
import static com.calvitra.documentstore.db.tables.NextgenDocument.NEXTGEN_DOCUMENT;
import static com.calvitra.documentstore.db.tables.NextgenDocumentTypes.NEXTGEN_DOCUMENT_TYPES;
import static com.calvitra.documentstore.db.tables.Opportunity.OPPORTUNITY;
import static com.calvitra.documentstore.db.tables.OpportunityDocs.OPPORTUNITY_DOCS;
import static com.calvitra.documentstore.db.tables.Proposal.PROPOSAL;
import static com.calvitra.documentstore.db.tables.ProposalDocs.PROPOSAL_DOCS;
import static com.calvitra.documentstore.db.tables.ShreddingReport.SHREDDING_REPORT;
import static com.calvitra.documentstore.db.tables.UnlinkedEntity.UNLINKED_ENTITY;
import static com.calvitra.documentstore.db.tables.UnlinkedEntityDocs.UNLINKED_ENTITY_DOCS;
import static org.jooq.impl.DSL.exists;
import static org.jooq.impl.DSL.field;
import static org.jooq.impl.DSL.lower;
import static org.jooq.impl.DSL.name;
import static org.jooq.impl.DSL.one;
import static org.jooq.impl.DSL.partitionBy;
import static org.jooq.impl.DSL.rowNumber;
import static org.jooq.impl.DSL.val;
import static org.jooq.impl.DSL.when;

import com.calvitra.documentstore.db.Tables;
import com.calvitra.documentstore.db.enums.DocumentEntityType;
import com.calvitra.documentstore.db.tables.records.NextgenDocumentRecord;
import com.calvitra.nextgen.domain.enums.EntityTypeEnum;
import com.calvitra.nextgen.dto.NextgenDocument;
import com.calvitra.nextgen.dto.NextgenDocumentLockSummary;
import com.calvitra.nextgen.dto.OpportunityDocumentFingerprint;
import com.calvitra.nextgen.miscanalysis.repository.MiscAnalysisRepository;
import com.calvitra.queue.domain.enums.FileSourceEnum;
import com.calvitra.utils.FileTypeUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.AllArgsConstructor;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.JSONB;
import org.jooq.Record;
import org.jooq.SelectConditionStep;
import org.jooq.SelectJoinStep;
import org.jooq.SortField;
import org.jooq.Table;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

/**
 * Spring repository whose only instance state is the injected DSLContext. Lombok's all-args
 * constructor takes just that one final field, because every other field is static.
 */
@AllArgsConstructor
@Repository
public class NextgenDocumentRepository {

    /**
     * Shared by every query builder here, including the correlated subqueries and the raw JDBC
     * connection used for streaming content.
     */
    private final DSLContext dslContext;

    /**
     * Prefix for not-found errors, with the document id appended, so id 42 gives "No
     * NextgenDocument found with id 42".
     */
    public static final String DOCUMENT_NOT_FOUND_MESSAGE = "No NextgenDocument found with id ";

    /**
     * Chunk size in bytes used when copying stored content out to a file.
     */
    private static final Integer STEAM_BUFFER_16KB = 16384;
    /**
     * Used when a caller passes a page size of zero or less.
     */
    private static final int DEFAULT_PAGE_SIZE = 50;
    /**
     * Fallback sort column for the pageable listing, and also the union column that the search
     * text is matched against.
     */
    private static final String DEFAULT_SORT_COLUMN = "name";
    private static final String ORIGIN_NAME_ALIAS = "originName";
    private static final String ORIGIN_ALIAS = "origin";
    /**
     * Sort key that is not a real column; it is expanded into a computed origin rank by
     * buildLocationTypeSortFields.
     */
    private static final String LOCATION_TYPE_SORT = "locationType";

    /**
     * Sort names accepted by the pageable listing. Any other name falls back to name, so caller
     * text is never used as an ORDER BY identifier.
     */
    private static final Set<String> WORKSPACE_SORT_COLUMNS = Set.of("name", ORIGIN_NAME_ALIAS, LOCATION_TYPE_SORT);

    /**
     * SQL template that renders the creation timestamp as zero-padded year-month-day text, exposed
     * as the uploadDate column.
     */
    private static final String TO_CHAR_DATE_FORMAT = "to_char({0}, 'YYYY-MM-DD')";
    /**
     * SQL template that gives the stored content's size in bytes, exposed as the fileSize column
     * without fetching the bytes themselves.
     */
    private static final String OCTET_LENGTH_TEMPLATE = "octet_length({0})";
    private static final String UPLOAD_DATE_ALIAS = "uploadDate";
    private static final String UPLOADED_BY_ALIAS = "uploadedBy";
    private static final String FILE_SIZE_ALIAS = "fileSize";
    /**
     * orderBy value that switches documentOrderBy to newest-first; it is matched ignoring case.
     */
    private static final String ORDER_BY_LAST_UPDATED = "lastUpdated";

    /**
     * Convenience overload with no row limit and the default name-then-type ordering.
     */
    public List<NextgenDocument> findOpportunityDocumentByWorkspaceAndEntityTypeAndEntityId(Integer workspaceId, Integer entityId) {
        return findOpportunityDocumentByWorkspaceAndEntityTypeAndEntityId(workspaceId, entityId, null, null);
    }

    // findOpportunityDocumentByWorkspaceAndEntityTypeAndEntityId with optional limit and orderBy
    public List<NextgenDocument> findOpportunityDocumentByWorkspaceAndEntityTypeAndEntityId(Integer workspaceId, Integer entityId, Integer limit, String orderBy) {
        // Returns the documents of one opportunity in the workspace. The join through
        // NEXTGEN_DOCUMENT_TYPES gives one row per document per type. The two detail tables are
        // left-joined, so an opportunity without those detail rows still returns its documents.
        var query = selectFromNextGenDocumentFields()
                .join(OPPORTUNITY_DOCS).on(NEXTGEN_DOCUMENT.ID.eq(OPPORTUNITY_DOCS.NEXTGEN_DOCUMENT_ID))
                .join(OPPORTUNITY).on(OPPORTUNITY_DOCS.OPPORTUNITY_ID.eq(OPPORTUNITY.ID))
                .leftJoin(Tables.OPPORTUNITY_DETAILS_SAM_GOV).on(Tables.OPPORTUNITY_DETAILS_SAM_GOV.OPPORTUNITY_ID.eq(OPPORTUNITY.ID))
                .leftJoin(Tables.OPPORTUNITY_DETAILS_MANUAL)
                .on(Tables.OPPORTUNITY_DETAILS_MANUAL.OPPORTUNITY_ID.eq(OPPORTUNITY.ID))
                .join(NEXTGEN_DOCUMENT_TYPES).on(NEXTGEN_DOCUMENT_TYPES.NEXTGEN_DOCUMENT_ID.eq(NEXTGEN_DOCUMENT.ID))
                .join(DOCUMENT_TYPE).on(DOCUMENT_TYPE.ID.eq(NEXTGEN_DOCUMENT_TYPES.DOCUMENT_TYPE_ID))
                .where(OPPORTUNITY.WORKSPACE_ID.eq(workspaceId))
                .and(OPPORTUNITY.ID.eq(entityId))
                .and(hasCompletedProcessingStatus())
                .orderBy(documentOrderBy(orderBy));

        // A null limit leaves the query unbounded. Result columns are mapped onto NextgenDocument
        // by their names or aliases.
        return (limit != null ? query.limit(limit) : query).fetch().into(NextgenDocument.class);
    }

    /**
     * Contract documents in the workspace, always in a fixed order with no limit or orderBy
     * option.
     */
    public List<NextgenDocument> findContractDocumentByWorkspaceAndContractId(Integer workspaceId,
                                                                              Integer id) {


        // Orders by lowercased document name, then lowercased type name, both under the C
        // collation. The comparison is therefore by byte value after lowercasing, so "alpha" sorts
        // before "Beta".
        return selectFromNextGenDocumentFields()
                .join(CONTRACT_DOCS).on(NEXTGEN_DOCUMENT.ID.eq(CONTRACT_DOCS.NEXTGEN_DOCUMENT_ID))
                .join(CONTRACT).on(CONTRACT_DOCS.CONTRACT_ID.eq(CONTRACT.ID))
                .join(NEXTGEN_DOCUMENT_TYPES).on(NEXTGEN_DOCUMENT_TYPES.NEXTGEN_DOCUMENT_ID.eq(NEXTGEN_DOCUMENT.ID))
                .join(DOCUMENT_TYPE).on(DOCUMENT_TYPE.ID.eq(NEXTGEN_DOCUMENT_TYPES.DOCUMENT_TYPE_ID))
                .where(CONTRACT.WORKSPACE_ID.eq(workspaceId))
                .and(CONTRACT.ID.eq(id))
                .and(hasCompletedProcessingStatus())
                .orderBy(
                        lower(NEXTGEN_DOCUMENT.NAME).collate("C").asc(),
                        lower(DOCUMENT_TYPE.NAME).collate("C").asc()
                )
                .fetch()
                .into(NextgenDocument.class);
    }

    /**
     * Convenience overload with no row limit and the default name-then-type ordering.
     */
    public List<NextgenDocument> findMiscAnalysisDocumentsByWorkspaceAndMiscAnalysisId(Integer workspaceId, Integer miscAnalysisId) {
        return findMiscAnalysisDocumentsByWorkspaceAndMiscAnalysisId(workspaceId, miscAnalysisId, null, null);
    }

    /**
     * Same optional limit and orderBy handling as the opportunity variant.
     */
    public List<NextgenDocument> findMiscAnalysisDocumentsByWorkspaceAndMiscAnalysisId(Integer workspaceId, Integer miscAnalysisId, Integer limit, String orderBy) {
        // Like the opportunity lookup, but MiscAnalysisRepository.NOT_DELETED also applies, so
        // documents of a removed misc analysis are not returned.
        var query = selectFromNextGenDocumentFields()
                .join(MISC_ANALYSIS_DOCS).on(NEXTGEN_DOCUMENT.ID.eq(MISC_ANALYSIS_DOCS.NEXTGEN_DOCUMENT_ID))
                .join(MISC_ANALYSIS).on(MISC_ANALYSIS_DOCS.MISC_ANALYSIS_ID.eq(MISC_ANALYSIS.ID))
                .join(NEXTGEN_DOCUMENT_TYPES).on(NEXTGEN_DOCUMENT_TYPES.NEXTGEN_DOCUMENT_ID.eq(NEXTGEN_DOCUMENT.ID))
                .join(DOCUMENT_TYPE).on(DOCUMENT_TYPE.ID.eq(NEXTGEN_DOCUMENT_TYPES.DOCUMENT_TYPE_ID))
                .where(MISC_ANALYSIS.WORKSPACE_ID.eq(workspaceId))
                .and(MISC_ANALYSIS.ID.eq(miscAnalysisId))
                .and(MiscAnalysisRepository.NOT_DELETED)
                .and(hasCompletedProcessingStatus())
                .orderBy(documentOrderBy(orderBy));

        // A null limit leaves the query unbounded.
        return (limit != null ? query.limit(limit) : query).fetch().into(NextgenDocument.class);
    }

    /**
     * Lock state of each document linked to one opportunity. There is no completed-processing
     * filter, so documents still in the queue are included. There is no document-type join either,
     * so each link yields exactly one row.
     */
    public List<NextgenDocumentLockSummary> findOpportunityDocumentLockSummaries(Integer workspaceId, Integer opportunityId) {
        return dslContext.select(NEXTGEN_DOCUMENT.ID, NEXTGEN_DOCUMENT.NAME, NEXTGEN_DOCUMENT.LOCKED, NEXTGEN_DOCUMENT.UPDATED_BY)
                .from(NEXTGEN_DOCUMENT)
                .join(OPPORTUNITY_DOCS).on(NEXTGEN_DOCUMENT.ID.eq(OPPORTUNITY_DOCS.NEXTGEN_DOCUMENT_ID))
                .join(OPPORTUNITY).on(OPPORTUNITY_DOCS.OPPORTUNITY_ID.eq(OPPORTUNITY.ID))
                .where(OPPORTUNITY.WORKSPACE_ID.eq(workspaceId))
                .and(OPPORTUNITY.ID.eq(opportunityId))
                .fetchInto(NextgenDocumentLockSummary.class);
    }

    /**
     * Contract counterpart of the opportunity lock summary, likewise without a processing-status
     * filter.
     */
    public List<NextgenDocumentLockSummary> findContractDocumentLockSummaries(Integer workspaceId, Integer contractId) {
        return dslContext.select(NEXTGEN_DOCUMENT.ID, NEXTGEN_DOCUMENT.NAME, NEXTGEN_DOCUMENT.LOCKED, NEXTGEN_DOCUMENT.UPDATED_BY)
                .from(NEXTGEN_DOCUMENT)
                .join(CONTRACT_DOCS).on(NEXTGEN_DOCUMENT.ID.eq(CONTRACT_DOCS.NEXTGEN_DOCUMENT_ID))
                .join(CONTRACT).on(CONTRACT_DOCS.CONTRACT_ID.eq(CONTRACT.ID))
                .where(CONTRACT.WORKSPACE_ID.eq(workspaceId))
                .and(CONTRACT.ID.eq(contractId))
                .fetchInto(NextgenDocumentLockSummary.class);
    }

    /**
     * Misc analysis counterpart; it applies NOT_DELETED, as the misc analysis listing does.
     */
    public List<NextgenDocumentLockSummary> findMiscAnalysisDocumentLockSummaries(Integer workspaceId, Integer miscAnalysisId) {
        return dslContext.select(NEXTGEN_DOCUMENT.ID, NEXTGEN_DOCUMENT.NAME, NEXTGEN_DOCUMENT.LOCKED, NEXTGEN_DOCUMENT.UPDATED_BY)
                .from(NEXTGEN_DOCUMENT)
                .join(MISC_ANALYSIS_DOCS).on(NEXTGEN_DOCUMENT.ID.eq(MISC_ANALYSIS_DOCS.NEXTGEN_DOCUMENT_ID))
                .join(MISC_ANALYSIS).on(MISC_ANALYSIS_DOCS.MISC_ANALYSIS_ID.eq(MISC_ANALYSIS.ID))
                .where(MISC_ANALYSIS.WORKSPACE_ID.eq(workspaceId))
                .and(MISC_ANALYSIS.ID.eq(miscAnalysisId))
                .and(MiscAnalysisRepository.NOT_DELETED)
                .fetchInto(NextgenDocumentLockSummary.class);
    }

    /**
     * Looks up display names by id.
     */
    public Map<Integer, String> findNamesByIds(Collection<Integer> documentIds) {
        // Returns an empty immutable map without touching the database when there is nothing to
        // look up.
        if (documentIds == null || documentIds.isEmpty()) {
            return Map.of();
        }

        // Ids with no row, or with a null name, are absent from the map, so callers must handle a
        // missing key.
        return dslContext.select(NEXTGEN_DOCUMENT.ID, NEXTGEN_DOCUMENT.NAME)
                .from(NEXTGEN_DOCUMENT)
                .where(NEXTGEN_DOCUMENT.ID.in(documentIds))
                .and(NEXTGEN_DOCUMENT.NAME.isNotNull())
                .fetchMap(NEXTGEN_DOCUMENT.ID, NEXTGEN_DOCUMENT.NAME);
    }

    /**
     * Ids of the documents linked to one entity of the given type. The join to the parent table
     * enforces that the entity belongs to workspaceId, so an entity in another workspace yields an
     * empty list rather than an error.
     */
    public List<Integer> findDocumentIdsByEntityIdAndType(int entityId, DocumentEntityType entityType, int workspaceId) {
        return switch (entityType) {
            case OPPORTUNITY -> dslContext.select(OPPORTUNITY_DOCS.NEXTGEN_DOCUMENT_ID)
                    .from(OPPORTUNITY_DOCS)
                    .join(OPPORTUNITY).on(OPPORTUNITY_DOCS.OPPORTUNITY_ID.eq(OPPORTUNITY.ID))
                    .where(OPPORTUNITY_DOCS.OPPORTUNITY_ID.eq(entityId))
                    .and(OPPORTUNITY.WORKSPACE_ID.eq(workspaceId))
                    .fetchInto(Integer.class);
            case PROPOSAL -> dslContext.select(PROPOSAL_DOCS.NEXTGEN_DOCUMENT_ID)
                    .from(PROPOSAL_DOCS)
                    .join(PROPOSAL).on(PROPOSAL_DOCS.PROPOSAL_ID.eq(PROPOSAL.ID))
                    .where(PROPOSAL_DOCS.PROPOSAL_ID.eq(entityId))
                    .and(PROPOSAL.WORKSPACE_ID.eq(workspaceId))
                    .fetchInto(Integer.class);
            // Misc analysis links also require the analysis not to be deleted.
            case MISC_ANALYSIS -> dslContext.select(MISC_ANALYSIS_DOCS.NEXTGEN_DOCUMENT_ID)
                    .from(MISC_ANALYSIS_DOCS)
                    .join(MISC_ANALYSIS).on(MISC_ANALYSIS_DOCS.MISC_ANALYSIS_ID.eq(MISC_ANALYSIS.ID))
                    .where(MISC_ANALYSIS_DOCS.MISC_ANALYSIS_ID.eq(entityId))
                    .and(MISC_ANALYSIS.WORKSPACE_ID.eq(workspaceId))
                    .and(MiscAnalysisRepository.NOT_DELETED)
                    .fetchInto(Integer.class);
            case CONTRACT -> dslContext.select(CONTRACT_DOCS.NEXTGEN_DOCUMENT_ID)
                    .from(CONTRACT_DOCS)
                    .join(CONTRACT).on(CONTRACT_DOCS.CONTRACT_ID.eq(CONTRACT.ID))
                    .where(CONTRACT_DOCS.CONTRACT_ID.eq(entityId))
                    .and(CONTRACT.WORKSPACE_ID.eq(workspaceId))
                    .fetchInto(Integer.class);
            // Unlinked entities have their own link table and are checked against the workspace in
            // the same way.
            case UNLINKED -> dslContext.select(UNLINKED_ENTITY_DOCS.NEXTGEN_DOCUMENT_ID)
                    .from(UNLINKED_ENTITY_DOCS)
                    .join(UNLINKED_ENTITY).on(UNLINKED_ENTITY_DOCS.UNLINKED_ENTITY_ID.eq(UNLINKED_ENTITY.ID))
                    .where(UNLINKED_ENTITY_DOCS.UNLINKED_ENTITY_ID.eq(entityId))
                    .and(UNLINKED_ENTITY.WORKSPACE_ID.eq(workspaceId))
                    .fetchInto(Integer.class);
            // Any other enum constant returns an empty list without running a query.
            default -> List.of();
        };
    }

    /**
     * Instance shortcut that uses the repository's own DSLContext.
     */
    public Condition hasCompletedProcessingStatus() {
        return hasCompletedProcessingStatus(dslContext);
    }

    /**
     * Static form, usable by code that holds only a DSLContext. It yields a correlated EXISTS on
     * NEXTGEN_DOCUMENT.ID, so it only works inside a query that has that table in scope.
     */
    public static Condition hasCompletedProcessingStatus(DSLContext dslContext) {
        // The inner select numbers each document's DOCUMENT_QUEUE rows from the highest queue id
        // down, so rn 1 is the latest entry, and only that entry's status counts. Example: queue
        // ids 10 COMPLETED and 12 FAILED for one document make id 12 rn 1, so the document is
        // excluded even though it once completed. A document with no queue row is excluded as
        // well.
        return exists(
                dslContext.select(one())
                        .from(
                                dslContext.select(
                                                DOCUMENT_QUEUE.NEXTGEN_DOCUMENT_ID,
                                                DOCUMENT_QUEUE.PROCESSING_STATUS,
                                                rowNumber().over(
                                                                partitionBy(DOCUMENT_QUEUE.NEXTGEN_DOCUMENT_ID)
                                                                        .orderBy(DOCUMENT_QUEUE.ID.desc())
                                                        )
                                                        .as("rn")
                                        )
                                        .from(DOCUMENT_QUEUE)
                                        .asTable("latest_queue")
                        )
                        .where(field("latest_queue.nextgen_document_id").eq(NEXTGEN_DOCUMENT.ID))
                        .and(field("latest_queue.processing_status").eq("COMPLETED"))
                        .and(field("latest_queue.rn").eq(1))
        );
    }

    /**
     * Every opportunity document in the workspace, with originId and originName taken from the
     * opportunity, sorted by lowercased name only. A document linked to two opportunities, or
     * carrying two types, appears once per combination.
     */
    public List<NextgenDocument> findAllOpportunityDocumentsByWorkspace(Integer workspaceId) {
        return selectFromNextGenDocumentFieldsWithOriginInfo(OPPORTUNITY.ID, OPPORTUNITY.TITLE)
                .join(OPPORTUNITY_DOCS).on(NEXTGEN_DOCUMENT.ID.eq(OPPORTUNITY_DOCS.NEXTGEN_DOCUMENT_ID))
                .join(OPPORTUNITY).on(OPPORTUNITY_DOCS.OPPORTUNITY_ID.eq(OPPORTUNITY.ID))
                .join(NEXTGEN_DOCUMENT_TYPES).on(NEXTGEN_DOCUMENT_TYPES.NEXTGEN_DOCUMENT_ID.eq(NEXTGEN_DOCUMENT.ID))
                .join(DOCUMENT_TYPE).on(DOCUMENT_TYPE.ID.eq(NEXTGEN_DOCUMENT_TYPES.DOCUMENT_TYPE_ID))
                .where(OPPORTUNITY.WORKSPACE_ID.eq(workspaceId))
                .and(hasCompletedProcessingStatus())
                .orderBy(lower(NEXTGEN_DOCUMENT.NAME).collate("C").asc())
                .fetch()
                .into(NextgenDocument.class);
    }

    /**
     * Contract counterpart of the workspace-wide listing; origin name comes from the contract
     * name.
     */
    public List<NextgenDocument> findAllContractDocumentsByWorkspace(Integer workspaceId) {
        return selectFromNextGenDocumentFieldsWithOriginInfo(CONTRACT.ID, CONTRACT.NAME)
                .join(CONTRACT_DOCS).on(NEXTGEN_DOCUMENT.ID.eq(CONTRACT_DOCS.NEXTGEN_DOCUMENT_ID))
                .join(CONTRACT).on(CONTRACT_DOCS.CONTRACT_ID.eq(CONTRACT.ID))
                .join(NEXTGEN_DOCUMENT_TYPES).on(NEXTGEN_DOCUMENT_TYPES.NEXTGEN_DOCUMENT_ID.eq(NEXTGEN_DOCUMENT.ID))
                .join(DOCUMENT_TYPE).on(DOCUMENT_TYPE.ID.eq(NEXTGEN_DOCUMENT_TYPES.DOCUMENT_TYPE_ID))
                .where(CONTRACT.WORKSPACE_ID.eq(workspaceId))
                .and(hasCompletedProcessingStatus())
                .orderBy(lower(NEXTGEN_DOCUMENT.NAME).collate("C").asc())
                .fetch()
                .into(NextgenDocument.class);
    }

    /**
     * Misc analysis counterpart; deleted analyses are skipped through NOT_DELETED.
     */
    public List<NextgenDocument> findAllMiscAnalysisDocumentsByWorkspace(Integer workspaceId) {
        return selectFromNextGenDocumentFieldsWithOriginInfo(MISC_ANALYSIS.ID, MISC_ANALYSIS.NAME)
                .join(MISC_ANALYSIS_DOCS).on(NEXTGEN_DOCUMENT.ID.eq(MISC_ANALYSIS_DOCS.NEXTGEN_DOCUMENT_ID))
                .join(MISC_ANALYSIS).on(MISC_ANALYSIS_DOCS.MISC_ANALYSIS_ID.eq(MISC_ANALYSIS.ID))
                .join(NEXTGEN_DOCUMENT_TYPES).on(NEXTGEN_DOCUMENT_TYPES.NEXTGEN_DOCUMENT_ID.eq(NEXTGEN_DOCUMENT.ID))
                .join(DOCUMENT_TYPE).on(DOCUMENT_TYPE.ID.eq(NEXTGEN_DOCUMENT_TYPES.DOCUMENT_TYPE_ID))
                .where(MISC_ANALYSIS.WORKSPACE_ID.eq(workspaceId))
                .and(MiscAnalysisRepository.NOT_DELETED)
                .and(hasCompletedProcessingStatus())
                .orderBy(lower(NEXTGEN_DOCUMENT.NAME).collate("C").asc())
                .fetch()
                .into(NextgenDocument.class);
    }

    /**
     * Builds one page of all workspace documents across opportunities, proposals, contracts and
     * misc analyses. It unions one branch per parent type, then filters, sorts and pages the
     * combined table in a single outer query.
     */
    public List<NextgenDocument> findWorkspaceDocumentsPageable(
            Integer workspaceId, String search, int pageNumber, int pageSize,
            String sortColumn, String sortOrder,
            EntityTypeEnum entityType, Integer entityId) {

        // The sort column is resolved against the whitelist before it is used as an identifier.
        String resolvedSort = WORKSPACE_SORT_COLUMNS.contains(sortColumn) ? sortColumn : DEFAULT_SORT_COLUMN;
        // Any value other than DESC in any case, including null, sorts ascending.
        boolean descending = "DESC".equalsIgnoreCase(sortOrder);
        // A page size of 0 or -5 becomes 50; any positive value is used as given.
        int effectivePageSize = pageSize > 0 ? pageSize : DEFAULT_PAGE_SIZE;

        // Each branch selects the same eleven columns, in the same order, from
        // workspaceBranchFields, which UNION ALL requires. Only the origin label and the entity id
        // and name columns differ between branches.
        SelectConditionStep<Record> opportunityDocuments = workspaceBranchFields(
                "OPPORTUNITY", OPPORTUNITY.ID, OPPORTUNITY.TITLE)
                .join(OPPORTUNITY_DOCS).on(NEXTGEN_DOCUMENT.ID.eq(OPPORTUNITY_DOCS.NEXTGEN_DOCUMENT_ID))
                .join(OPPORTUNITY).on(OPPORTUNITY_DOCS.OPPORTUNITY_ID.eq(OPPORTUNITY.ID))
                .join(NEXTGEN_DOCUMENT_TYPES).on(NEXTGEN_DOCUMENT_TYPES.NEXTGEN_DOCUMENT_ID.eq(NEXTGEN_DOCUMENT.ID))
                .join(DOCUMENT_TYPE).on(DOCUMENT_TYPE.ID.eq(NEXTGEN_DOCUMENT_TYPES.DOCUMENT_TYPE_ID))
                .where(OPPORTUNITY.WORKSPACE_ID.eq(workspaceId))
                .and(hasCompletedProcessingStatus());

        // Proposal documents appear only in this combined listing and are matched through
        // PROPOSAL_DOCS.
        SelectConditionStep<Record> proposalDocuments = workspaceBranchFields(
                "PROPOSAL", PROPOSAL.ID, PROPOSAL.TITLE)
                .join(PROPOSAL_DOCS).on(NEXTGEN_DOCUMENT.ID.eq(PROPOSAL_DOCS.NEXTGEN_DOCUMENT_ID))
                .join(PROPOSAL).on(PROPOSAL_DOCS.PROPOSAL_ID.eq(PROPOSAL.ID))
                .join(NEXTGEN_DOCUMENT_TYPES).on(NEXTGEN_DOCUMENT_TYPES.NEXTGEN_DOCUMENT_ID.eq(NEXTGEN_DOCUMENT.ID))
                .join(DOCUMENT_TYPE).on(DOCUMENT_TYPE.ID.eq(NEXTGEN_DOCUMENT_TYPES.DOCUMENT_TYPE_ID))
                .where(PROPOSAL.WORKSPACE_ID.eq(workspaceId))
                .and(hasCompletedProcessingStatus());

        SelectConditionStep<Record> contractDocuments = workspaceBranchFields(
                "CONTRACT", CONTRACT.ID, CONTRACT.NAME)
                .join(CONTRACT_DOCS).on(NEXTGEN_DOCUMENT.ID.eq(CONTRACT_DOCS.NEXTGEN_DOCUMENT_ID))
                .join(CONTRACT).on(CONTRACT_DOCS.CONTRACT_ID.eq(CONTRACT.ID))
                .join(NEXTGEN_DOCUMENT_TYPES).on(NEXTGEN_DOCUMENT_TYPES.NEXTGEN_DOCUMENT_ID.eq(NEXTGEN_DOCUMENT.ID))
                .join(DOCUMENT_TYPE).on(DOCUMENT_TYPE.ID.eq(NEXTGEN_DOCUMENT_TYPES.DOCUMENT_TYPE_ID))
                .where(CONTRACT.WORKSPACE_ID.eq(workspaceId))
                .and(hasCompletedProcessingStatus());

        // Deleted misc analyses are skipped, matching the single-type misc queries.
        SelectConditionStep<Record> miscAnalysisDocuments = workspaceBranchFields(
                "MISC_ANALYSIS", MISC_ANALYSIS.ID, MISC_ANALYSIS.NAME)
                .join(MISC_ANALYSIS_DOCS).on(NEXTGEN_DOCUMENT.ID.eq(MISC_ANALYSIS_DOCS.NEXTGEN_DOCUMENT_ID))
                .join(MISC_ANALYSIS).on(MISC_ANALYSIS_DOCS.MISC_ANALYSIS_ID.eq(MISC_ANALYSIS.ID))
                .join(NEXTGEN_DOCUMENT_TYPES).on(NEXTGEN_DOCUMENT_TYPES.NEXTGEN_DOCUMENT_ID.eq(NEXTGEN_DOCUMENT.ID))
                .join(DOCUMENT_TYPE).on(DOCUMENT_TYPE.ID.eq(NEXTGEN_DOCUMENT_TYPES.DOCUMENT_TYPE_ID))
                .where(MISC_ANALYSIS.WORKSPACE_ID.eq(workspaceId))
                .and(MiscAnalysisRepository.NOT_DELETED)
                .and(hasCompletedProcessingStatus());

        // UNION ALL keeps duplicates, so a document linked to several entities appears once per
        // link and per type. The union is wrapped as the derived table workspace_docs so the outer
        // query can refer to its aliases by name.
        Table<Record> docUnion = opportunityDocuments
                .unionAll(proposalDocuments)
                .unionAll(contractDocuments)
                .unionAll(miscAnalysisDocuments)
                .asTable("workspace_docs");

        // Refers to the union column by its unqualified name, lowercased and compared under the C
        // collation.
        Field<String> resolvedSortField = lower(field(name(resolvedSort), String.class)).collate("C");

        List<SortField<?>> orderByFields;
        // locationType is not a union column, so it is expanded into a computed rank plus two
        // tie-breakers.
        if (LOCATION_TYPE_SORT.equals(resolvedSort)) {
            orderByFields = buildLocationTypeSortFields(descending, entityType, entityId);
        } else {
            // For name or originName a single sort key is used, in the requested direction.
            SortField<?> simpleSort = descending ? resolvedSortField.desc() : resolvedSortField.asc();
            orderByFields = List.of(simpleSort);
        }


        // A null or blank search adds no filter. Otherwise the name column is matched
        // case-insensitively as a substring, so "plan" matches "Project Plan v2".
        Condition searchCondition = (search != null && !search.isBlank())
                ? field(name(DEFAULT_SORT_COLUMN), String.class).likeIgnoreCase("%" + search + "%")
                : DSL.noCondition();

        // Pages count from zero, and the offset is widened to long before multiplying so large
        // page numbers cannot overflow int. Page 2 with size 50 skips 100 rows and returns rows
        // 101 to 150.
        return dslContext.select()
                .from(docUnion)
                .where(searchCondition)
                .orderBy(orderByFields)
                .limit(effectivePageSize)
                .offset((long) pageNumber * effectivePageSize)
                .fetchInto(NextgenDocument.class);
    }

    /**
     * Produces the ORDER BY for the locationType sort: a rank by origin, then origin name, then
     * document name.
     */
    private List<SortField<?>> buildLocationTypeSortFields(boolean descending, EntityTypeEnum entityType, Integer entityId) {
        // Unqualified names that match the aliases produced by workspaceBranchFields.
        Field<String> originField = field(name(ORIGIN_ALIAS), String.class);
        Field<Integer> originIdField = field(name("originId"), Integer.class);
        Field<Integer> rankField;

        // A context entity is used only when both the type and the id are given; otherwise the
        // fixed origin order applies.
        if (entityType != null && entityId != null) {
            if (EntityTypeEnum.PROPOSAL.equals(entityType)) {
                // Scalar subquery for the opportunity id of the proposal in context, so that
                // opportunity's documents rank together with the proposal's own.
                Field<Integer> linkedOppId = dslContext
                        .select(PROPOSAL.OPPORTUNITY_ID)
                        .from(PROPOSAL)
                        .where(PROPOSAL.ID.eq(entityId))
                        .asField();

                // Example: proposal 7 linked to opportunity 3 ranks the documents of proposal 7
                // and of opportunity 3 at 1, other opportunities at 2, other proposals at 3,
                // contracts at 4 and misc analyses at 5.
                rankField = when(
                        originField.eq("PROPOSAL").and(originIdField.eq(entityId))
                                .or(originField.eq("OPPORTUNITY").and(originIdField.eq(linkedOppId))),
                        1
                ).when(originField.eq("OPPORTUNITY"), 2)
                        .when(originField.eq("PROPOSAL"), 3)
                        .when(originField.eq("CONTRACT"), 4)
                        .when(originField.eq("MISC_ANALYSIS"), 5)
                        .otherwise(6);
            } else {
                // The context entity ranks first only when entityType.name() equals one of the
                // origin labels used in the union. If that name is CONTRACT and the id is 9,
                // contract 9's documents rank 1 and other contracts rank 4.
                String contextOrigin = entityType.name();
                rankField = when(
                        originField.eq(contextOrigin).and(originIdField.eq(entityId)), 1
                ).when(originField.eq("OPPORTUNITY"), 2)
                        .when(originField.eq("PROPOSAL"), 3)
                        .when(originField.eq("CONTRACT"), 4)
                        .when(originField.eq("MISC_ANALYSIS"), 5)
                        .otherwise(6);
            }
        } else {
            // Without a context: opportunities, then proposals, contracts and misc analyses.
            rankField = when(originField.eq("OPPORTUNITY"), 1)
                    .when(originField.eq("PROPOSAL"), 2)
                    .when(originField.eq("CONTRACT"), 3)
                    .when(originField.eq("MISC_ANALYSIS"), 4)
                    .otherwise(5);
        }

        // Only the rank follows the descending flag. Origin name and document name stay ascending,
        // so a descending list puts misc analysis documents first but keeps them alphabetical
        // within each origin.
        SortField<?> rankSort = descending ? rankField.desc() : rankField.asc();
        SortField<String> originNameSort = lower(field(name(ORIGIN_NAME_ALIAS), String.class)).collate("C").asc();
        SortField<String> docNameSort = lower(field(name(DEFAULT_SORT_COLUMN), String.class)).collate("C").asc();

        return List.of(rankSort, originNameSort, docNameSort);
    }

    /**
     * Projection for one union branch. originLabel becomes a constant origin column through val,
     * and it leaves out the raw CREATION_DATE that the other projections carry, so all four
     * branches stay column-compatible.
     */
    private SelectJoinStep<Record> workspaceBranchFields(String originLabel, Field<Integer> entityIdField,
                                                         Field<String> entityNameField) {
        return dslContext.select(List.of(
                        NEXTGEN_DOCUMENT.ID,
                        NEXTGEN_DOCUMENT.NAME,
                        DOCUMENT_TYPE.NAME.as("type"),
                        field(TO_CHAR_DATE_FORMAT, String.class, NEXTGEN_DOCUMENT.CREATION_DATE).as(UPLOAD_DATE_ALIAS),
                        NEXTGEN_DOCUMENT.CREATED_BY.as(UPLOADED_BY_ALIAS),
                        NEXTGEN_DOCUMENT.SOURCE,
                        NEXTGEN_DOCUMENT.WORD_COUNT,
                        field(OCTET_LENGTH_TEMPLATE, Long.class, NEXTGEN_DOCUMENT.CONTENT).as(FILE_SIZE_ALIAS),
                        entityIdField.as("originId"),
                        entityNameField.as(ORIGIN_NAME_ALIAS),
                        val(originLabel).as(ORIGIN_ALIAS)
                ))
                .from(NEXTGEN_DOCUMENT);
    }


    /**
     * Projection for single-entity listings. The aliases type, uploadDate, uploadedBy and fileSize
     * are the names matched when mapping into NextgenDocument, and content is only measured with
     * octet_length, never fetched.
     */
    private SelectJoinStep<?> selectFromNextGenDocumentFields() {
        return dslContext.select(
                NEXTGEN_DOCUMENT.ID,
                NEXTGEN_DOCUMENT.NAME,
                DOCUMENT_TYPE.NAME.as("type"),
                field(TO_CHAR_DATE_FORMAT, String.class, NEXTGEN_DOCUMENT.CREATION_DATE).as(UPLOAD_DATE_ALIAS),
                NEXTGEN_DOCUMENT.CREATION_DATE,
                NEXTGEN_DOCUMENT.CREATED_BY.as(UPLOADED_BY_ALIAS),
                NEXTGEN_DOCUMENT.SOURCE,
                NEXTGEN_DOCUMENT.WORD_COUNT,
                field(OCTET_LENGTH_TEMPLATE, Long.class, NEXTGEN_DOCUMENT.CONTENT).as(FILE_SIZE_ALIAS)
        ).from(NEXTGEN_DOCUMENT);
    }

    /**
     * Same projection plus originId and originName, taken from the parent columns the caller
     * passes in, for the workspace-wide listings.
     */
    private SelectJoinStep<?> selectFromNextGenDocumentFieldsWithOriginInfo(Field<Integer> entityIdField,
                                                                            Field<String> entityNameField) {
        return dslContext.select(
                NEXTGEN_DOCUMENT.ID,
                NEXTGEN_DOCUMENT.NAME,
                DOCUMENT_TYPE.NAME.as("type"),
                field(TO_CHAR_DATE_FORMAT, String.class, NEXTGEN_DOCUMENT.CREATION_DATE)
                        .as(UPLOAD_DATE_ALIAS),
                NEXTGEN_DOCUMENT.CREATION_DATE,
                NEXTGEN_DOCUMENT.CREATED_BY
                        .as(UPLOADED_BY_ALIAS),
                NEXTGEN_DOCUMENT.SOURCE,
                NEXTGEN_DOCUMENT.WORD_COUNT,
                field("octet_length({0})", Long.class, NEXTGEN_DOCUMENT.CONTENT)
                        .as("fileSize"),
                entityIdField.as("originId"),
                entityNameField.as("originName")
        ).from(NEXTGEN_DOCUMENT);
    }

    /**
     * Overload that stores no hash; fillMissingSha256 can fill it later.
     */
    public com.calvitra.documentstore.db.tables.pojos.NextgenDocument createSaveNewNextgenDocument(String username, String name, byte[] content,
                                                                                        FileSourceEnum source, FileTypeUtils.DocType fileType) {
        return createSaveNewNextgenDocument(username, name, content, source, fileType, null);
    }

    /**
     * Inserts a new document and returns the generated row without its content.
     */
    public com.calvitra.documentstore.db.tables.pojos.NextgenDocument createSaveNewNextgenDocument(String username, String name, byte[] content,
                                                                                        FileSourceEnum source, FileTypeUtils.DocType fileType, String sha256) {
        // Create an array of fields, excluding 'content'
        Field<?>[] allFieldsWithoutContent = Arrays.stream(NEXTGEN_DOCUMENT.fields())
                .filter(f -> !NEXTGEN_DOCUMENT.CONTENT.equals(f))
                .toArray(Field[]::new);

        // The source is stored as its enum constant name and the file type as its toString text,
        // which is the same text getDocumentsByEntityAndType compares against. New documents
        // always start unlocked.
        return dslContext.insertInto(NEXTGEN_DOCUMENT)
                .set(NEXTGEN_DOCUMENT.NAME, name)
                .set(NEXTGEN_DOCUMENT.CONTENT, content)
                .set(NEXTGEN_DOCUMENT.SOURCE, source.name())
                .set(NEXTGEN_DOCUMENT.CREATED_BY, username)
                .set(NEXTGEN_DOCUMENT.FILE_TYPE, fileType.toString())
                .set(NEXTGEN_DOCUMENT.LOCKED, false)
                .set(NEXTGEN_DOCUMENT.SHA256, sha256)
                .returning(allFieldsWithoutContent)
                .fetchOne()
                .into(com.calvitra.documentstore.db.tables.pojos.NextgenDocument.class);
    }

    /**
     * Id, name and hash of each of an opportunity's documents whose SOURCE is among
     * source.sameOriginSources(). There is no processing-status filter, and a row without a hash
     * is returned with a null third value.
     */
    public List<OpportunityDocumentFingerprint> findOpportunityDocumentFingerprints(int workspaceId, int opportunityId, FileSourceEnum source) {
        return dslContext.select(
                        NEXTGEN_DOCUMENT.ID,
                        NEXTGEN_DOCUMENT.NAME,
                        NEXTGEN_DOCUMENT.SHA256)
                .from(NEXTGEN_DOCUMENT)
                .join(OPPORTUNITY_DOCS)
                    .on(OPPORTUNITY_DOCS.NEXTGEN_DOCUMENT_ID.eq(NEXTGEN_DOCUMENT.ID))
                .join(OPPORTUNITY)
                    .on(OPPORTUNITY.ID.eq(OPPORTUNITY_DOCS.OPPORTUNITY_ID))
                .where(OPPORTUNITY_DOCS.OPPORTUNITY_ID.eq(opportunityId))
                .and(OPPORTUNITY.WORKSPACE_ID.eq(workspaceId))
                .and(NEXTGEN_DOCUMENT.SOURCE.in(source.sameOriginSources()))
                .fetch(row -> new OpportunityDocumentFingerprint(
                        row.value1(),
                        row.value2(),
                        row.value3()
                ));
    }

    /**
     * Back-fills SHA-256 hashes for the opportunity's documents that have content but no hash yet.
     * The hash is computed in the database from the stored content.
     */
    public int fillMissingSha256(int workspaceId, int opportunityId, FileSourceEnum source) {
        // Returns the number of rows changed. A second run changes nothing, because the first
        // leaves no null hash on rows that have content. The subquery limits the update to
        // documents linked to this opportunity inside the given workspace.
        return dslContext.update(NEXTGEN_DOCUMENT)
                .set(NEXTGEN_DOCUMENT.SHA256, field("encode(digest({0}, 'sha256'), 'hex')",
                        String.class, NEXTGEN_DOCUMENT.CONTENT))
                .where(NEXTGEN_DOCUMENT.SHA256.isNull())
                .and(NEXTGEN_DOCUMENT.CONTENT.isNotNull())
                .and(NEXTGEN_DOCUMENT.SOURCE.in(source.sameOriginSources()))
                .and(NEXTGEN_DOCUMENT.ID.in(
                        dslContext.select(OPPORTUNITY_DOCS.NEXTGEN_DOCUMENT_ID)
                                .from(OPPORTUNITY_DOCS)
                                .join(OPPORTUNITY).on(OPPORTUNITY.ID.eq(OPPORTUNITY_DOCS.OPPORTUNITY_ID))
                                .where(OPPORTUNITY_DOCS.OPPORTUNITY_ID.eq(opportunityId))
                                .and(OPPORTUNITY.WORKSPACE_ID.eq(workspaceId))
                ))
                .execute();
    }

    /**
     * Deletes by id alone, with no workspace check; returns the number of rows removed, 0 when no
     * such row exists.
     */
    public int deleteNextgenDocument(Integer id) {
        return dslContext.deleteFrom(NEXTGEN_DOCUMENT)
                .where(NEXTGEN_DOCUMENT.ID.eq(id))
                .execute();
    }

    /**
     * Deletes only when the document is linked to an opportunity in the given workspace. It
     * returns 0 both for a missing id and for a document outside the workspace.
     */
    public int deleteOpportunityNextgenDocumentByIdAndWorkspaceId(Integer id, int workspaceId) {
        return dslContext.deleteFrom(NEXTGEN_DOCUMENT)
                .where(NEXTGEN_DOCUMENT.ID.eq(id))
                .and(NEXTGEN_DOCUMENT.ID.in(
                        dslContext.select(OPPORTUNITY_DOCS.NEXTGEN_DOCUMENT_ID)
                                .from(OPPORTUNITY_DOCS)
                                .join(OPPORTUNITY).on(OPPORTUNITY_DOCS.OPPORTUNITY_ID.eq(OPPORTUNITY.ID))
                                .where(OPPORTUNITY.WORKSPACE_ID.eq(workspaceId))
                                .and(OPPORTUNITY_DOCS.NEXTGEN_DOCUMENT_ID.eq(id))
                ))
                .execute();
    }

    /**
     * Contract counterpart of the workspace-checked delete, with the same 0 result when the
     * document is not linked in the workspace.
     */
    public int deleteContractNextgenDocumentByIdAndWorkspaceId(Integer id, int workspaceId) {
        return dslContext.deleteFrom(NEXTGEN_DOCUMENT)
                .where(NEXTGEN_DOCUMENT.ID.eq(id))
                .and(NEXTGEN_DOCUMENT.ID.in(
                        dslContext.select(CONTRACT_DOCS.NEXTGEN_DOCUMENT_ID)
                                .from(CONTRACT_DOCS)
                                .join(CONTRACT).on(CONTRACT_DOCS.CONTRACT_ID.eq(CONTRACT.ID))
                                .where(CONTRACT.WORKSPACE_ID.eq(workspaceId))
                                .and(CONTRACT_DOCS.NEXTGEN_DOCUMENT_ID.eq(id))
                ))
                .execute();
    }


    /**
     * Opportunity documents of one file type, compared with the toString text that
     * createSaveNewNextgenDocument stores. Content is excluded, rows come in id order, and no
     * processing-status filter applies.
     */
    public List<NextgenDocument> getDocumentsByEntityAndType(int workspaceId,
                                                             int entityId, FileTypeUtils.DocType fileType) {
        return selectFromNextGenDocument()
                .join(OPPORTUNITY_DOCS).on(OPPORTUNITY_DOCS.NEXTGEN_DOCUMENT_ID.eq(NEXTGEN_DOCUMENT.ID))
                .join(OPPORTUNITY).on(OPPORTUNITY.ID.eq(OPPORTUNITY_DOCS.OPPORTUNITY_ID))
                .where(OPPORTUNITY.ID.eq(entityId))
                .and(Tables.NEXTGEN_DOCUMENT.FILE_TYPE.eq(fileType.toString()))
                .and(OPPORTUNITY.WORKSPACE_ID.eq(workspaceId))
                .orderBy(NEXTGEN_DOCUMENT.ID)
                .fetchInto(NextgenDocument.class);
    }

    /**
     * Excludes both the Excel and POWERPOINT file types. Under SQL NOT IN semantics, a row with a
     * null FILE_TYPE is excluded too.
     */
    public List<NextgenDocument> getDocumentsByEntityAndNotExcel(int workspaceId, int entityId) {
        return selectFromNextGenDocument()
                .join(OPPORTUNITY_DOCS).on(OPPORTUNITY_DOCS.NEXTGEN_DOCUMENT_ID.eq(NEXTGEN_DOCUMENT.ID))
                .join(OPPORTUNITY).on(OPPORTUNITY.ID.eq(OPPORTUNITY_DOCS.OPPORTUNITY_ID))
                .where(OPPORTUNITY.ID.eq(entityId))
                .and(NEXTGEN_DOCUMENT.FILE_TYPE.notIn(FileTypeUtils.DocType.Excel.toString(), FileTypeUtils.DocType.POWERPOINT.toString()))
                .and(OPPORTUNITY.WORKSPACE_ID.eq(workspaceId))
                .orderBy(NEXTGEN_DOCUMENT.ID)
                .fetchInto(NextgenDocument.class);
    }

    /**
     * Renames the document and returns the full updated row, content included, because the
     * returning clause lists every column. If no row has this id, fetchOne gives null and the
     * chained into call throws NullPointerException.
     */
    public com.calvitra.documentstore.db.tables.pojos.NextgenDocument updateName(final Integer id, final String name) {
        return dslContext.update(NEXTGEN_DOCUMENT)
                .set(NEXTGEN_DOCUMENT.NAME, name)
                .where(NEXTGEN_DOCUMENT.ID.eq(id))
                .returningResult(NEXTGEN_DOCUMENT.fields())
                .fetchOne()
                .into(com.calvitra.documentstore.db.tables.pojos.NextgenDocument.class);
    }

    /**
     * Replaces name and content together in one statement and returns the full row, with the same
     * behaviour as updateName for a missing id.
     */
    public com.calvitra.documentstore.db.tables.pojos.NextgenDocument updateNameAndContent(final Integer id, final String name,
                                                                                                final byte[] content) {
        return dslContext.update(NEXTGEN_DOCUMENT)
                .set(NEXTGEN_DOCUMENT.NAME, name)
                .set(NEXTGEN_DOCUMENT.CONTENT, content)
                .where(NEXTGEN_DOCUMENT.ID.eq(id))
                .returningResult(NEXTGEN_DOCUMENT.fields())
                .fetchOne()
                .into(com.calvitra.documentstore.db.tables.pojos.NextgenDocument.class);
    }

    /**
     * Records who converted the document and when. No row count is returned, so a missing id
     * passes without notice.
     */
    public void markConvertedToVtEditor(final Integer id, final String username, final OffsetDateTime convertedAt) {
        dslContext.update(NEXTGEN_DOCUMENT)
                .set(NEXTGEN_DOCUMENT.CONVERTED_TO_VT_EDITOR_AT, convertedAt)
                .set(NEXTGEN_DOCUMENT.CONVERTED_TO_VT_EDITOR_BY, username)
                .where(NEXTGEN_DOCUMENT.ID.eq(id))
                .execute();
    }

    /**
     * Copies the five analysis-related values from the given pojo onto the row with its id and
     * leaves every other column untouched. A null getter writes SQL NULL.
     */
    public com.calvitra.documentstore.db.tables.pojos.NextgenDocument updateDocumentStats(
            com.calvitra.documentstore.db.tables.pojos.NextgenDocument nextgenDocument) {
        return dslContext.update(NEXTGEN_DOCUMENT)
                .set(NEXTGEN_DOCUMENT.LANGUAGE_DETECTED, nextgenDocument.getLanguageDetected())
                .set(NEXTGEN_DOCUMENT.ANALYSIS, nextgenDocument.getAnalysis())
                .set(NEXTGEN_DOCUMENT.WORD_COUNT, nextgenDocument.getWordCount())
                .set(NEXTGEN_DOCUMENT.PARAGRAPH_COUNT, nextgenDocument.getParagraphCount())
                .set(NEXTGEN_DOCUMENT.READABILITY_HASH, nextgenDocument.getReadabilityHash())
                .where(NEXTGEN_DOCUMENT.ID.eq(nextgenDocument.getId()))
                .returningResult(NEXTGEN_DOCUMENT.fields())
                .fetchOne()
                .into(com.calvitra.documentstore.db.tables.pojos.NextgenDocument.class);
    }

    /**
     * Empty when no row has the id; the returned pojo never carries content.
     */
    public Optional<com.calvitra.documentstore.db.tables.pojos.NextgenDocument> findById(final Integer docId) {
        return Optional.ofNullable(selectFromNextGenDocument()
                .where(NEXTGEN_DOCUMENT.ID.eq(docId))
                .fetchOneInto(com.calvitra.documentstore.db.tables.pojos.NextgenDocument.class));
    }

    /**
     * Returns null, not an Optional, when the document is missing or not reachable from the
     * workspace; fetchNextgenDocument with a workspace id turns that null into an exception.
     */
    public com.calvitra.documentstore.db.tables.pojos.NextgenDocument findByIdAndWorkspace(final Integer docId,
                                                                                                 final Integer workspaceId) {
        return selectFromNextGenDocument()
                .where(NEXTGEN_DOCUMENT.ID.eq(docId))
                .and(reachableFromWorkspace(workspaceId))
                .fetchOneInto(com.calvitra.documentstore.db.tables.pojos.NextgenDocument.class);
    }

    /**
     * Keeps only the requested ids that are both reachable from the workspace and fully processed.
     * Ids that fail either test are dropped without notice, so the result may be shorter than
     * docIds.
     */
    public List<com.calvitra.documentstore.db.tables.pojos.NextgenDocument> findReachableFromWorkspace(
            final Collection<Integer> docIds, final Integer workspaceId) {
        return selectFromNextGenDocument()
                .where(NEXTGEN_DOCUMENT.ID.in(docIds))
                .and(reachableFromWorkspace(workspaceId))
                .and(hasCompletedProcessingStatus())
                .fetchInto(com.calvitra.documentstore.db.tables.pojos.NextgenDocument.class);
    }

    /**
     * True when the outer NEXTGEN_DOCUMENT row is linked to any opportunity, contract, proposal,
     * undeleted misc analysis or unlinked entity in the workspace. Each EXISTS is correlated on
     * NEXTGEN_DOCUMENT.ID, so the condition only works in queries that select from that table.
     */
    private Condition reachableFromWorkspace(Integer workspaceId) {
        return DSL.or(
                DSL.exists(dslContext.selectOne()
                        .from(OPPORTUNITY_DOCS)
                        .join(OPPORTUNITY).on(OPPORTUNITY.ID.eq(OPPORTUNITY_DOCS.OPPORTUNITY_ID))
                        .where(OPPORTUNITY_DOCS.NEXTGEN_DOCUMENT_ID.eq(NEXTGEN_DOCUMENT.ID))
                        .and(OPPORTUNITY.WORKSPACE_ID.eq(workspaceId))),
                DSL.exists(dslContext.selectOne()
                        .from(CONTRACT_DOCS)
                        .join(CONTRACT).on(CONTRACT.ID.eq(CONTRACT_DOCS.CONTRACT_ID))
                        .where(CONTRACT_DOCS.NEXTGEN_DOCUMENT_ID.eq(NEXTGEN_DOCUMENT.ID))
                        .and(CONTRACT.WORKSPACE_ID.eq(workspaceId))),
                DSL.exists(dslContext.selectOne()
                        .from(Tables.PROPOSAL_DOCS)
                        .join(Tables.PROPOSAL).on(Tables.PROPOSAL.ID.eq(Tables.PROPOSAL_DOCS.PROPOSAL_ID))
                        .where(Tables.PROPOSAL_DOCS.NEXTGEN_DOCUMENT_ID.eq(NEXTGEN_DOCUMENT.ID))
                        .and(Tables.PROPOSAL.WORKSPACE_ID.eq(workspaceId))),
                DSL.exists(dslContext.selectOne()
                        .from(MISC_ANALYSIS_DOCS)
                        .join(MISC_ANALYSIS).on(MISC_ANALYSIS.ID.eq(MISC_ANALYSIS_DOCS.MISC_ANALYSIS_ID))
                        .where(MISC_ANALYSIS_DOCS.NEXTGEN_DOCUMENT_ID.eq(NEXTGEN_DOCUMENT.ID))
                        .and(MISC_ANALYSIS.WORKSPACE_ID.eq(workspaceId))
                        .and(MiscAnalysisRepository.NOT_DELETED)),
                DSL.exists(dslContext.selectOne()
                        .from(Tables.UNLINKED_ENTITY_DOCS)
                        .join(Tables.UNLINKED_ENTITY).on(Tables.UNLINKED_ENTITY.ID.eq(Tables.UNLINKED_ENTITY_DOCS.UNLINKED_ENTITY_ID))
                        .where(Tables.UNLINKED_ENTITY_DOCS.NEXTGEN_DOCUMENT_ID.eq(NEXTGEN_DOCUMENT.ID))
                        .and(Tables.UNLINKED_ENTITY.WORKSPACE_ID.eq(workspaceId)))
        );
    }

    /**
     * Throws SQLException with the not-found message when the id is absent; there is no workspace
     * check.
     */
    public com.calvitra.documentstore.db.tables.pojos.NextgenDocument fetchNextgenDocument(
            final Integer nextgenDocumentId) throws SQLException {
        return findById(nextgenDocumentId)
                .orElseThrow(() -> new SQLException(DOCUMENT_NOT_FOUND_MESSAGE + nextgenDocumentId));
    }

    /**
     * Workspace-checked variant. Its arguments run workspace first, while findByIdAndWorkspace
     * takes the document id first.
     */
    public com.calvitra.documentstore.db.tables.pojos.NextgenDocument fetchNextgenDocument(final Integer workspaceId,
                                                                                                 final Integer nextgenDocumentId)
            throws SQLException {
        com.calvitra.documentstore.db.tables.pojos.NextgenDocument document = findByIdAndWorkspace(nextgenDocumentId, workspaceId);
        // A null here covers both a missing document and one that is not reachable from the
        // workspace.
        if (document == null) {
            throw new SQLException(DOCUMENT_NOT_FOUND_MESSAGE + nextgenDocumentId);
        }
        return document;
    }

    /**
     * Like reachableFromWorkspace, but each EXISTS compares against the documentId parameter, and
     * unlinked entities are not among the accepted links. selectFrom fetches the whole record,
     * content included, before it is mapped to the DTO.
     */
    public Optional<NextgenDocument> findDocumentInWorkspace(Integer workspaceId, Integer documentId) {
        NextgenDocumentRecord nextgenDocumentRecord = dslContext.selectFrom(NEXTGEN_DOCUMENT)
                .where(NEXTGEN_DOCUMENT.ID.eq(documentId))
                .and(DSL.or(
                        exists(dslContext.selectOne()
                                .from(OPPORTUNITY_DOCS)
                                .join(OPPORTUNITY).on(OPPORTUNITY.ID.eq(OPPORTUNITY_DOCS.OPPORTUNITY_ID))
                                .where(OPPORTUNITY_DOCS.NEXTGEN_DOCUMENT_ID.eq(documentId))
                                .and(OPPORTUNITY.WORKSPACE_ID.eq(workspaceId))),
                        exists(dslContext.selectOne()
                                .from(PROPOSAL_DOCS)
                                .join(PROPOSAL).on(PROPOSAL.ID.eq(PROPOSAL_DOCS.PROPOSAL_ID))
                                .where(PROPOSAL_DOCS.NEXTGEN_DOCUMENT_ID.eq(documentId))
                                .and(PROPOSAL.WORKSPACE_ID.eq(workspaceId))),
                        exists(dslContext.selectOne()
                                .from(CONTRACT_DOCS)
                                .join(CONTRACT).on(CONTRACT.ID.eq(CONTRACT_DOCS.CONTRACT_ID))
                                .where(CONTRACT_DOCS.NEXTGEN_DOCUMENT_ID.eq(documentId))
                                .and(CONTRACT.WORKSPACE_ID.eq(workspaceId))),
                        exists(dslContext.selectOne()
                                .from(MISC_ANALYSIS_DOCS)
                                .join(MISC_ANALYSIS).on(MISC_ANALYSIS.ID.eq(MISC_ANALYSIS_DOCS.MISC_ANALYSIS_ID))
                                .where(MISC_ANALYSIS_DOCS.NEXTGEN_DOCUMENT_ID.eq(documentId))
                                .and(MISC_ANALYSIS.WORKSPACE_ID.eq(workspaceId))
                                .and(MiscAnalysisRepository.NOT_DELETED))))
                .fetchOne();
        // Empty when the document does not exist or no accepted link places it in the workspace.
        return Optional.ofNullable(nextgenDocumentRecord)
                .map(r -> r.into(NextgenDocument.class));
    }

    /**
     * DTO form of the lookup by id, without content; the first matching row is used, and an absent
     * id raises SQLException.
     */
    public NextgenDocument fetchNextgenDocumentAsDto(final Integer nextgenDocumentId) throws SQLException {
        return selectFromNextGenDocument()
                .where(NEXTGEN_DOCUMENT.ID.eq(nextgenDocumentId))
                .fetchInto(NextgenDocument.class)
                .stream()
                .findFirst()
                .orElseThrow(() -> new SQLException(DOCUMENT_NOT_FOUND_MESSAGE + nextgenDocumentId));
    }

    /**
     * stats is wrapped as JSONB text without being parsed in Java, and the word count is written
     * alongside it in the same statement.
     */
    public void updateDocumentAnalysis(int id, String stats, int wordCount) {
        dslContext.update(com.calvitra.documentstore.db.tables.NextgenDocument.NEXTGEN_DOCUMENT)
                .set(com.calvitra.documentstore.db.tables.NextgenDocument.NEXTGEN_DOCUMENT.ANALYSIS, JSONB.valueOf(stats))
                .set(com.calvitra.documentstore.db.tables.NextgenDocument.NEXTGEN_DOCUMENT.WORD_COUNT, wordCount)
                .where(com.calvitra.documentstore.db.tables.NextgenDocument.NEXTGEN_DOCUMENT.ID.equal(id))
                .execute();
    }
    /**
     * Locking records the user and the current JVM-local time; unlocking clears both. Through
     * these lock methods, UPDATED_BY and LAST_UPDATED are non-null only while a document is
     * locked. The EXISTS limits the update to documents linked to an opportunity in the workspace.
     * Otherwise no row updates, fetchOne returns null and the chained into throws
     * NullPointerException.
     */
    public NextgenDocument updateOpportunityDocumentLock(Integer documentId, boolean locked, String userName, Integer workspaceId) {
        return dslContext.update(NEXTGEN_DOCUMENT)
                .set(NEXTGEN_DOCUMENT.LOCKED, locked)
                .set(NEXTGEN_DOCUMENT.UPDATED_BY, locked ? userName : null)
                .set(NEXTGEN_DOCUMENT.LAST_UPDATED, locked ? LocalDateTime.now() : null)
                .where(NEXTGEN_DOCUMENT.ID.eq(documentId))
                .andExists(dslContext.selectOne()
                        .from(OPPORTUNITY_DOCS)
                        .join(OPPORTUNITY).on(OPPORTUNITY.ID.eq(OPPORTUNITY_DOCS.OPPORTUNITY_ID))
                        .where(OPPORTUNITY_DOCS.NEXTGEN_DOCUMENT_ID.eq(documentId))
                        .and(OPPORTUNITY.WORKSPACE_ID.eq(workspaceId)))
                .returningResult(NEXTGEN_DOCUMENT.fields())
                .fetchOne()
                .into(NextgenDocument.class);
    }

    /**
     * Contract counterpart, with the same workspace check and the same outcome when the document
     * is not linked in the workspace.
     */
    public NextgenDocument updateContractDocumentLock(Integer documentId, boolean locked, String userName, Integer workspaceId) {
        return dslContext.update(NEXTGEN_DOCUMENT)
                .set(NEXTGEN_DOCUMENT.LOCKED, locked)
                .set(NEXTGEN_DOCUMENT.UPDATED_BY, locked ? userName : null)
                .set(NEXTGEN_DOCUMENT.LAST_UPDATED, locked ? LocalDateTime.now() : null)
                .where(NEXTGEN_DOCUMENT.ID.eq(documentId))
                .andExists(dslContext.selectOne()
                        .from(CONTRACT_DOCS)
                        .join(CONTRACT).on(CONTRACT.ID.eq(CONTRACT_DOCS.CONTRACT_ID))
                        .where(CONTRACT_DOCS.NEXTGEN_DOCUMENT_ID.eq(documentId))
                        .and(CONTRACT.WORKSPACE_ID.eq(workspaceId)))
                .returningResult(NEXTGEN_DOCUMENT.fields())
                .fetchOne()
                .into(NextgenDocument.class);
    }

    // sets the lock state of ALL contract documents last updated by the given user
    public int updateAllContractDocumentLocks(String lockedBy, boolean locked) {
        // Matches rows by UPDATED_BY in every workspace, limited to documents with any contract
        // link. With locked false the user is cleared, so a repeat call finds nothing. With locked
        // true the user stays the same and LAST_UPDATED is refreshed. Returns the number of rows
        // changed.
        return dslContext.update(NEXTGEN_DOCUMENT)
                .set(NEXTGEN_DOCUMENT.LOCKED, locked)
                .set(NEXTGEN_DOCUMENT.UPDATED_BY, locked ? lockedBy : null)
                .set(NEXTGEN_DOCUMENT.LAST_UPDATED, locked ? LocalDateTime.now() : null)
                .where(NEXTGEN_DOCUMENT.UPDATED_BY.eq(lockedBy))
                .and(exists(dslContext.selectOne()
                        .from(CONTRACT_DOCS)
                        .join(CONTRACT).on(CONTRACT.ID.eq(CONTRACT_DOCS.CONTRACT_ID))
                        .where(CONTRACT_DOCS.NEXTGEN_DOCUMENT_ID.eq(NEXTGEN_DOCUMENT.ID))))
                .execute();
    }

    // sets the lock state of ALL opportunity documents last updated by the given user
    public int updateAllOpportunityDocumentLocks(String lockedBy, boolean locked) {
        // Opportunity counterpart, matched by UPDATED_BY across all workspaces.
        return dslContext.update(NEXTGEN_DOCUMENT)
                .set(NEXTGEN_DOCUMENT.LOCKED, locked)
                .set(NEXTGEN_DOCUMENT.UPDATED_BY, locked ? lockedBy : null)
                .set(NEXTGEN_DOCUMENT.LAST_UPDATED, locked ? LocalDateTime.now() : null)
                .where(NEXTGEN_DOCUMENT.UPDATED_BY.eq(lockedBy))
                .and(exists(dslContext.selectOne()
                        .from(OPPORTUNITY_DOCS)
                        .join(OPPORTUNITY).on(OPPORTUNITY.ID.eq(OPPORTUNITY_DOCS.OPPORTUNITY_ID))
                        .where(OPPORTUNITY_DOCS.NEXTGEN_DOCUMENT_ID.eq(NEXTGEN_DOCUMENT.ID))))
                .execute();
    }

    // unlocks ALL documents linked to all opportunities
    public void resetAllOpportunityDocumentLocks() {
        // Clears every locked opportunity-linked document in all workspaces. Rows that are already
        // unlocked are not touched, so their UPDATED_BY and LAST_UPDATED keep whatever they hold.
        // The casts select the typed set overloads for the null values.
        dslContext.update(NEXTGEN_DOCUMENT)
                .set(NEXTGEN_DOCUMENT.LOCKED, false)
                .set(NEXTGEN_DOCUMENT.UPDATED_BY, (String) null)
                .set(NEXTGEN_DOCUMENT.LAST_UPDATED, (LocalDateTime) null)
                .where(NEXTGEN_DOCUMENT.LOCKED.eq(true))
                .and(exists(dslContext.selectOne()
                        .from(OPPORTUNITY_DOCS)
                        .join(OPPORTUNITY).on(OPPORTUNITY.ID.eq(OPPORTUNITY_DOCS.OPPORTUNITY_ID))
                        .where(OPPORTUNITY_DOCS.NEXTGEN_DOCUMENT_ID.eq(NEXTGEN_DOCUMENT.ID))))
                .execute();
    }
    /**
     * Misc analysis counterpart of the per-document lock, limited to analyses in the given
     * workspace.
     */
    public NextgenDocument updateMiscAnalysisDocumentLock(Integer documentId, boolean locked, String userName, Integer workspaceId) {
        return dslContext.update(NEXTGEN_DOCUMENT)
                .set(NEXTGEN_DOCUMENT.LOCKED, locked)
                .set(NEXTGEN_DOCUMENT.UPDATED_BY, locked ? userName : null)
                .set(NEXTGEN_DOCUMENT.LAST_UPDATED, locked ? LocalDateTime.now() : null)
                .where(NEXTGEN_DOCUMENT.ID.eq(documentId))
                .andExists(dslContext.selectOne()
                        .from(MISC_ANALYSIS_DOCS)
                        .join(MISC_ANALYSIS).on(MISC_ANALYSIS.ID.eq(MISC_ANALYSIS_DOCS.MISC_ANALYSIS_ID))
                        .where(MISC_ANALYSIS_DOCS.NEXTGEN_DOCUMENT_ID.eq(documentId))
                        .and(MISC_ANALYSIS.WORKSPACE_ID.eq(workspaceId)))
                .returningResult(NEXTGEN_DOCUMENT.fields())
                .fetchOne()
                .into(NextgenDocument.class);
    }
    // sets the lock state of ALL misc analysis documents last updated by the given user
    public int updateAllMiscAnalysisDocumentLocks(String lockedBy, boolean locked) {
        // Misc analysis counterpart of the per-user bulk lock change, matched by UPDATED_BY across
        // all workspaces.
        return dslContext.update(NEXTGEN_DOCUMENT)
                .set(NEXTGEN_DOCUMENT.LOCKED, locked)
                .set(NEXTGEN_DOCUMENT.UPDATED_BY, locked ? lockedBy : null)
                .set(NEXTGEN_DOCUMENT.LAST_UPDATED, locked ? LocalDateTime.now() : null)
                .where(NEXTGEN_DOCUMENT.UPDATED_BY.eq(lockedBy))
                .and(exists(dslContext.selectOne()
                        .from(MISC_ANALYSIS_DOCS)
                        .join(MISC_ANALYSIS).on(MISC_ANALYSIS.ID.eq(MISC_ANALYSIS_DOCS.MISC_ANALYSIS_ID))
                        .where(MISC_ANALYSIS_DOCS.NEXTGEN_DOCUMENT_ID.eq(NEXTGEN_DOCUMENT.ID))))
                .execute();
    }

    /**
     * Deletes only when the document is linked to a misc analysis in the given workspace;
     * otherwise it returns 0.
     */
    public int deleteMiscAnalysisNextgenDocumentByIdAndWorkspaceId(Integer id, int workspaceId) {
        return dslContext.deleteFrom(NEXTGEN_DOCUMENT)
                .where(NEXTGEN_DOCUMENT.ID.eq(id))
                .and(NEXTGEN_DOCUMENT.ID.in(
                        dslContext.select(MISC_ANALYSIS_DOCS.NEXTGEN_DOCUMENT_ID)
                                .from(MISC_ANALYSIS_DOCS)
                                .join(MISC_ANALYSIS).on(MISC_ANALYSIS_DOCS.MISC_ANALYSIS_ID.eq(MISC_ANALYSIS.ID))
                                .where(MISC_ANALYSIS.WORKSPACE_ID.eq(workspaceId))
                                .and(MISC_ANALYSIS_DOCS.NEXTGEN_DOCUMENT_ID.eq(id))
                ))
                .execute();
    }

    /**
     * True when at least one shredding report references the document.
     */
    public boolean hasShreddingReports(Integer documentId) {
        return dslContext.fetchExists(
                dslContext.selectOne()
                        .from(SHREDDING_REPORT)
                        .where(SHREDDING_REPORT.NEXTGEN_DOCUMENT_ID.eq(documentId))
        );
    }

    /**
     * False both for an unknown id and for a row whose content is null.
     */
    public boolean hasContent(Integer id) {
        return dslContext.fetchExists(
                dslContext.selectOne()
                        .from(NEXTGEN_DOCUMENT)
                        .where(NEXTGEN_DOCUMENT.ID.eq(id))
                        .and(NEXTGEN_DOCUMENT.CONTENT.isNotNull())
        );
    }

    /**
     * Writes a file's bytes into CONTENT by streaming them through JDBC.
     */
    public void streamDocumentContentFromFile(Integer docId, File sourceFile) {
        // jOOQ is used only to render the SQL text. The first bind parameter belongs to the SET
        // clause and the second to the id in the WHERE, so the set-then-where order must match the
        // parameter indices used below.
        var query = dslContext.update(NEXTGEN_DOCUMENT)
                .set(NEXTGEN_DOCUMENT.CONTENT, (byte[]) null)
                .where(NEXTGEN_DOCUMENT.ID.eq(docId));

        dslContext.connection(conn -> {
            try (PreparedStatement ps = conn.prepareStatement(query.getSQL());
                 InputStream in = new FileInputStream(sourceFile)) {
                // Parameter 1 receives the file stream, with the length taken from the file.
                ps.setBinaryStream(1, in, sourceFile.length());
                ps.setObject(2, docId);
                var updated = ps.executeUpdate();
                // When no row has the id, SQLException with the not-found message is thrown from
                // inside the connection callback.
                if (updated == 0) {
                    throw new SQLException(DOCUMENT_NOT_FOUND_MESSAGE + docId);
                }
            }
        });
    }

    /**
     * Copies one document's CONTENT into a file through a raw JDBC statement.
     */
    public void streamDocumentContentToFile(Integer docId, File targetFile) {
        var queryDocumentContent = dslContext.select(NEXTGEN_DOCUMENT.CONTENT)
                .from(NEXTGEN_DOCUMENT)
                .where(NEXTGEN_DOCUMENT.ID.eq(docId));

        dslContext.connection(conn -> {
            // jOOQ only renders the SQL; its bind values are copied in order starting at index 1,
            // because JDBC parameters are 1-based.
            try (PreparedStatement ps = conn.prepareStatement(queryDocumentContent.getSQL())) {
                var index = 1;
                for (var value : queryDocumentContent.getBindValues()) {
                    ps.setObject(index++, value);
                }

                try (ResultSet rs = ps.executeQuery()) {
                    // The target file is opened only after a row is found, so a missing document
                    // leaves targetFile untouched.
                    if (!rs.next()) {
                        throw new SQLException(DOCUMENT_NOT_FOUND_MESSAGE + docId);
                    }

                    // FileOutputStream replaces any existing content of targetFile.
                    try (InputStream in = rs.getBinaryStream(1);
                         OutputStream out = new FileOutputStream(targetFile)) {

                        // Copies at most 16384 bytes per read until read returns -1, so content of
                        // 40000 bytes needs at least three reads.
                        byte[] buffer = new byte[STEAM_BUFFER_16KB];
                        int len;
                        while ((len = in.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                        }
                    }
                }
            }
        });
    }

    /**
     * Every column except CONTENT; used by the lookups that return document metadata.
     */
    private SelectJoinStep<?> selectFromNextGenDocument() {
        return dslContext.select(com.calvitra.documentstore.db.tables.NextgenDocument.NEXTGEN_DOCUMENT.asterisk().except(com.calvitra.documentstore.db.tables.NextgenDocument.NEXTGEN_DOCUMENT.CONTENT))
                .from(com.calvitra.documentstore.db.tables.NextgenDocument.NEXTGEN_DOCUMENT);
    }

    /**
     * Builds the ORDER BY shared by the opportunity and misc analysis listings.
     */
    private List<SortField<?>> documentOrderBy(String orderBy) {
        // A null or unknown orderBy falls through to name ordering, because equalsIgnoreCase is
        // called on the constant.
        if (ORDER_BY_LAST_UPDATED.equalsIgnoreCase(orderBy)) {
            // Despite the key's name, this sorts by CREATION_DATE, newest first, with nulls at the
            // end and the id descending as tie-break. Two documents created at the same instant
            // with ids 8 and 5 list 8 first.
            return List.of(
                    com.calvitra.documentstore.db.tables.NextgenDocument.NEXTGEN_DOCUMENT.CREATION_DATE.desc().nullsLast(),
                    com.calvitra.documentstore.db.tables.NextgenDocument.NEXTGEN_DOCUMENT.ID.desc()
            );
        }
        // Default order: lowercased name, then lowercased type name, both under the C collation. A
        // document with two types therefore appears twice, adjacent, ordered by type name.
        return List.of(
                lower(com.calvitra.documentstore.db.tables.NextgenDocument.NEXTGEN_DOCUMENT.NAME).collate("C").asc(),
                lower(DOCUMENT_TYPE.NAME).collate("C").asc()
        );
    }
}
