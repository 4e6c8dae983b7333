/*
 * Reads and writes misc analysis rows and their archive state using jOOQ, scoped to a workspace id
 * in every method except existsById. Every read and mutation filters out soft-deleted rows through
 * NOT_DELETED, except the archive, archive-reason and unarchive updates. List and summary reads
 * also split rows by whether ARCHIVED_AT is set. Related work is never loaded as rows: shredding,
 * amendment, acronym and matrix shred reports, documents of given types, and completed technical
 * alignment analyses and proposal outlines are folded into each query as correlated subqueries
 * keyed on MISC_ANALYSIS.ID. They come back as counts or booleans, mapped straight into DTO
 * builders or records, and the style guide repository is used only when inserting.
 */
package com.calvitra.nextgen.miscanalysis.repository;

import static com.calvitra.documentstore.db.tables.DocumentType.DOCUMENT_TYPE;
import static com.calvitra.documentstore.db.tables.MatrixShred.MATRIX_SHRED;
import static com.calvitra.documentstore.db.tables.MiscAnalysis.MISC_ANALYSIS;
import static com.calvitra.documentstore.db.tables.MiscAnalysisAcronym.MISC_ANALYSIS_ACRONYM;
import static com.calvitra.documentstore.db.tables.MiscAnalysisAmendment.MISC_ANALYSIS_AMENDMENT;
import static com.calvitra.documentstore.db.tables.MiscAnalysisArchiveStatuses.MISC_ANALYSIS_ARCHIVE_STATUSES;
import static com.calvitra.documentstore.db.tables.MiscAnalysisDocs.MISC_ANALYSIS_DOCS;
import static com.calvitra.documentstore.db.tables.MiscAnalysisShredding.MISC_ANALYSIS_SHREDDING;
import static com.calvitra.documentstore.db.tables.NextgenDocumentTypes.NEXTGEN_DOCUMENT_TYPES;
import static com.calvitra.documentstore.db.tables.ProposalOutline.PROPOSAL_OUTLINE;
import static com.calvitra.documentstore.db.tables.TaAnalyses.TA_ANALYSES;
import static com.calvitra.documentstore.db.tables.TaAnalysisStatus.TA_ANALYSIS_STATUS;
import static org.jooq.impl.DSL.coalesce;
import static org.jooq.impl.DSL.exists;
import static org.jooq.impl.DSL.field;
import static org.jooq.impl.DSL.inline;
import static org.jooq.impl.DSL.selectCount;
import static org.jooq.impl.DSL.selectOne;

import com.calvitra.documentstore.db.enums.TaOwnerType;
import com.calvitra.documentstore.db.tables.pojos.MiscAnalysis;
import com.calvitra.nextgen.domain.enums.DocumentTypeEnum;
import com.calvitra.nextgen.miscanalysis.domain.MiscAnalysisSummaryDTO;
import com.calvitra.nextgen.miscanalysis.dto.MiscAnalysisDTO;
import com.calvitra.nextgen.miscanalysis.dto.MiscAnalysisListDTO;
import com.calvitra.styleguide.repository.StyleGuideRepository;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.SelectForUpdateStep;
import org.jooq.SortField;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

/**
 * Spring-managed repository whose only state is the two final collaborators set in the
 * constructor.
 */
@Slf4j
@Repository
public class MiscAnalysisRepository {

    /**
     * Soft delete condition - misc_analysis has deleted column.
     */
    public static final Condition NOT_DELETED = MISC_ANALYSIS.DELETED.eq(false);

    /**
     * Builds and executes every statement in this class; no method here opens or commits a
     * transaction itself.
     */
    private final DSLContext dslContext;
    /**
     * Used only by create, to look up the workspace's default style guide id for a new row.
     */
    private final StyleGuideRepository styleGuideRepository;

    /**
     * Constructor injection; create needs both dependencies, while every other method uses only
     * dslContext.
     */
    public MiscAnalysisRepository(DSLContext dslContext, StyleGuideRepository styleGuideRepository) {
        this.dslContext = dslContext;
        this.styleGuideRepository = styleGuideRepository;
    }

    /**
     * Create a new misc analysis
     */
    public Integer create(MiscAnalysis miscAnalysis) {
        // Inserts the row with DELETED forced to false and the style guide taken from the
        // workspace default, so any style guide id on the argument is not used. The id, the
        // archive columns and any other column not set here are left to the database.
        Integer id = dslContext.insertInto(MISC_ANALYSIS)
                .set(MISC_ANALYSIS.WORKSPACE_ID, miscAnalysis.getWorkspaceId())
                .set(MISC_ANALYSIS.STYLE_GUIDE_ID, styleGuideRepository.findDefaultId(miscAnalysis.getWorkspaceId()))
                .set(MISC_ANALYSIS.NAME, miscAnalysis.getName())
                .set(MISC_ANALYSIS.DESCRIPTION, miscAnalysis.getDescription())
                .set(MISC_ANALYSIS.CREATED_BY, miscAnalysis.getCreatedBy())
                .set(MISC_ANALYSIS.CREATED_DATE, miscAnalysis.getCreatedDate())
                .set(MISC_ANALYSIS.UPDATED_DATE, miscAnalysis.getUpdatedDate())
                .set(MISC_ANALYSIS.DELETED, false)
                .returning(MISC_ANALYSIS.ID)
                .fetchOne()
                .get(MISC_ANALYSIS.ID);
        
        // The result is the generated id returned by the insert statement above.
        return id;
    }

    /**
     * Find misc analysis by ID and workspace
     */
    public Optional<MiscAnalysisDTO> findById(Integer workspaceId, Integer id) {
        // Check if misc analysis has a completed technical alignment analysis
        Field<Boolean> hasTechnicalAlignmentField = 
            DSL.case_()
                .when(DSL.exists(
                    selectOne()
                        .from(TA_ANALYSES)
                        .join(TA_ANALYSIS_STATUS).on(TA_ANALYSIS_STATUS.TA_ANALYSES_ID.eq(TA_ANALYSES.ID))
                        .where(TA_ANALYSES.OWNER_TYPE.eq(TaOwnerType.MISC_ANALYSIS))
                        .and(TA_ANALYSES.OWNER_ID.eq(MISC_ANALYSIS.ID))
                        .and(TA_ANALYSIS_STATUS.PROCESSING_STATUS.eq("COMPLETED"))
                ), true)
                .otherwise(false)
                .as("has_technical_alignment");

        // Check if misc analysis has a completed proposal outline
        Field<Boolean> hasProposalOutlineField = 
            DSL.case_()
                .when(DSL.exists(
                    selectOne()
                        .from(PROPOSAL_OUTLINE)
                        .where(PROPOSAL_OUTLINE.OWNER_TYPE.eq("MISC_ANALYSIS"))
                        .and(PROPOSAL_OUTLINE.OWNER_ID.eq(MISC_ANALYSIS.ID))
                        .and(PROPOSAL_OUTLINE.PROCESSING_STATUS.eq("COMPLETED"))
                ), true)
                .otherwise(false)
                .as("has_proposal_outline");

        // Aliased so the mapper can read it back through this same Field instance; because of the
        // left join it is null when the row has no archive status.
        Field<String> archiveStatusNameField = MISC_ANALYSIS_ARCHIVE_STATUSES.NAME.as("archiveStatusName");
        // Returns empty when the id does not exist, belongs to another workspace or is
        // soft-deleted; archived rows are still returned. Both CASE fields are correlated on
        // MISC_ANALYSIS.ID, so each is true only if at least one matching row has processing
        // status COMPLETED. ARCHIVED_AT holds an OffsetDateTime and is converted to LocalDateTime,
        // which keeps the stored wall-clock time and drops the offset.
        return dslContext
                .select(
                    MISC_ANALYSIS.ID,
                    MISC_ANALYSIS.WORKSPACE_ID,
                    MISC_ANALYSIS.NAME,
                    MISC_ANALYSIS.DESCRIPTION,
                    MISC_ANALYSIS.CREATED_BY,
                    MISC_ANALYSIS.CREATED_DATE,
                    MISC_ANALYSIS.UPDATED_DATE,
                    MISC_ANALYSIS.ARCHIVED_AT,
                    MISC_ANALYSIS.ARCHIVED_BY,
                    MISC_ANALYSIS.ARCHIVE_STATUS_ID,
                    MISC_ANALYSIS.ARCHIVE_NOTE,
                    archiveStatusNameField,
                    hasTechnicalAlignmentField,
                    hasProposalOutlineField
                )
                .from(MISC_ANALYSIS)
                .leftJoin(MISC_ANALYSIS_ARCHIVE_STATUSES)
                    .on(MISC_ANALYSIS_ARCHIVE_STATUSES.ID.eq(MISC_ANALYSIS.ARCHIVE_STATUS_ID))
                .where(MISC_ANALYSIS.ID.eq(id))
                .and(MISC_ANALYSIS.WORKSPACE_ID.eq(workspaceId))
                .and(NOT_DELETED)
                .fetchOptional()
                .map(record -> MiscAnalysisDTO.builder()
                        .id(record.get(MISC_ANALYSIS.ID))
                        .workspaceId(record.get(MISC_ANALYSIS.WORKSPACE_ID))
                        .name(record.get(MISC_ANALYSIS.NAME))
                        .description(record.get(MISC_ANALYSIS.DESCRIPTION))
                        .createdBy(record.get(MISC_ANALYSIS.CREATED_BY))
                        .createdDate(record.get(MISC_ANALYSIS.CREATED_DATE))
                        .updatedDate(record.get(MISC_ANALYSIS.UPDATED_DATE))
                        .archivedAt(record.get(MISC_ANALYSIS.ARCHIVED_AT) != null 
                                ? record.get(MISC_ANALYSIS.ARCHIVED_AT).toLocalDateTime() 
                                : null)
                        .archivedBy(record.get(MISC_ANALYSIS.ARCHIVED_BY))
                        .archiveStatusId(record.get(MISC_ANALYSIS.ARCHIVE_STATUS_ID))
                        .archiveStatusName(record.get(archiveStatusNameField))
                        .archiveNote(record.get(MISC_ANALYSIS.ARCHIVE_NOTE))
                        .hasTechnicalAlignment(record.get(hasTechnicalAlignmentField))
                        .hasProposalOutline(record.get(hasProposalOutlineField))
                        .build());
    }

    /**
     * Find all misc analyses by workspace ID with sorting and search
     */
    public List<MiscAnalysisListDTO> findAllByWorkspaceId(
            Integer workspaceId,
            String sortColumn,
            String sortOrder,
            String searchQuery) {
        // Active list with no row cap: delegates with includeArchived false and a null limit,
        // which adds no LIMIT clause.
        return findMiscAnalysis(
                workspaceId,
                sortColumn,
                sortOrder,
                searchQuery,
                false,
                null);
    }

    /**
     * Archived counterpart: returns only rows whose ARCHIVED_AT is set, with no row cap.
     */
    public List<MiscAnalysisListDTO> findAllByWorkspaceIdArchived(
            Integer workspaceId,
            String sortColumn,
            String sortOrder,
            String searchQuery) {
        // includeArchived true yields only archived rows here, not archived plus active ones.
        return findMiscAnalysis(
                workspaceId,
                sortColumn,
                sortOrder,
                searchQuery,
                true,
                null);
    }

    /**
     * Overload that caps the active list at limit rows after sorting; a null limit behaves like
     * the four-argument version.
     */
    public List<MiscAnalysisListDTO> findAllByWorkspaceId(
            Integer workspaceId,
            String sortColumn,
            String sortOrder,
            String searchQuery,
            Integer limit) {
        return findMiscAnalysis(
                workspaceId,
                sortColumn,
                sortOrder,
                searchQuery,
                false,
                limit);
    }

    /**
     * Archived list capped at limit rows after sorting; a null limit means no cap.
     */
    public List<MiscAnalysisListDTO> findAllByWorkspaceIdArchived(
            Integer workspaceId,
            String sortColumn,
            String sortOrder,
            String searchQuery,
            Integer limit) {
        return findMiscAnalysis(
                workspaceId,
                sortColumn,
                sortOrder,
                searchQuery,
                true,
                limit);
    }

    /**
     * Find misc analysis with document counts, sorting, and search
     */
    public List<MiscAnalysisListDTO> findMiscAnalysis(
            Integer workspaceId,
            String sortColumn,
            String sortOrder,
            String searchQuery,
            boolean includeArchived,
            Integer limit) {
        
        // Count of documents in the misc analysis
        Field<Integer> documentCountField = coalesce(
                selectCount()
                        .from(MISC_ANALYSIS_DOCS)
                        .where(MISC_ANALYSIS_DOCS.MISC_ANALYSIS_ID.eq(MISC_ANALYSIS.ID))
                        .and(includeArchived 
                                ? MISC_ANALYSIS.ARCHIVED_AT.isNotNull()
                                : MISC_ANALYSIS.ARCHIVED_AT.isNull()),
                inline(0)).cast(Integer.class).as("document_count");

        // Count of shredding reports
        Field<Integer> shreddingCountField = coalesce(
                selectCount()
                        .from(MISC_ANALYSIS_SHREDDING)
                        .where(MISC_ANALYSIS_SHREDDING.MISC_ANALYSIS_ID.eq(MISC_ANALYSIS.ID)),
                inline(0)).cast(Integer.class).as("shredding_report_count");
        // Matrix shreds are counted from their own table by MISC_ANALYSIS_ID. As with the other
        // counts, COALESCE with an inline 0 keeps the column non-null, and the cast makes it read
        // back as Integer.
        Field<Integer> matrixShredCountField = coalesce(
                selectCount()
                        .from(MATRIX_SHRED)
                        .where(MATRIX_SHRED.MISC_ANALYSIS_ID.eq(MISC_ANALYSIS.ID)),
                inline(0)).cast(Integer.class).as("matrix_shred_count");

        // Count of amendment reports
        Field<Integer> amendmentCountField = coalesce(
                selectCount()
                        .from(MISC_ANALYSIS_AMENDMENT)
                        .where(MISC_ANALYSIS_AMENDMENT.MISC_ANALYSIS_ID.eq(MISC_ANALYSIS.ID)),
                inline(0)).cast(Integer.class).as("amendment_report_count");

        // Count of research reports (by document type)
        Field<Integer> writingAndEditingCountField = coalesce(
                selectCount()
                        .from(MISC_ANALYSIS_DOCS)
                        .join(NEXTGEN_DOCUMENT_TYPES)
                            .on(MISC_ANALYSIS_DOCS.NEXTGEN_DOCUMENT_ID.eq(NEXTGEN_DOCUMENT_TYPES.NEXTGEN_DOCUMENT_ID))
                        .join(DOCUMENT_TYPE)
                            .on(NEXTGEN_DOCUMENT_TYPES.DOCUMENT_TYPE_ID.eq(DOCUMENT_TYPE.ID))
                        .where(MISC_ANALYSIS_DOCS.MISC_ANALYSIS_ID.eq(MISC_ANALYSIS.ID))
                        .and(DOCUMENT_TYPE.NAME.eq(String.valueOf(DocumentTypeEnum.RESEARCH))),
                inline(0)).cast(Integer.class).as("writing_and_editing_count");

        // Count of proposal writing documents (by document type)
        Field<Integer> proposalWritingCountField = coalesce(
                selectCount()
                        .from(MISC_ANALYSIS_DOCS)
                        .join(NEXTGEN_DOCUMENT_TYPES)
                            .on(MISC_ANALYSIS_DOCS.NEXTGEN_DOCUMENT_ID.eq(NEXTGEN_DOCUMENT_TYPES.NEXTGEN_DOCUMENT_ID))
                        .join(DOCUMENT_TYPE)
                            .on(NEXTGEN_DOCUMENT_TYPES.DOCUMENT_TYPE_ID.eq(DOCUMENT_TYPE.ID))
                        .where(MISC_ANALYSIS_DOCS.MISC_ANALYSIS_ID.eq(MISC_ANALYSIS.ID))
                        .and(DOCUMENT_TYPE.NAME.eq(String.valueOf(DocumentTypeEnum.PROPOSAL_WRITING))),
                inline(0)).cast(Integer.class).as("proposal_writing_count");

        // Count of acronym reports
        Field<Integer> acronymReportCountField = coalesce(
                selectCount()
                        .from(MISC_ANALYSIS_ACRONYM)
                        .where(MISC_ANALYSIS_ACRONYM.MISC_ANALYSIS_ID.eq(MISC_ANALYSIS.ID)),
                inline(0)).cast(Integer.class).as("acronym_report_count");

        // Same completed-technical-alignment test as in findById, evaluated for each listed row.
        // An analysis counts only if its owner type is MISC_ANALYSIS and a joined status row says
        // COMPLETED; any other status leaves the flag false.
        Field<Boolean> hasTechnicalAlignmentField = 
            DSL.case_()
                .when(DSL.exists(
                                selectOne()
                                        .from(TA_ANALYSES)
                                        .join(TA_ANALYSIS_STATUS).on(TA_ANALYSIS_STATUS.TA_ANALYSES_ID.eq(TA_ANALYSES.ID))
                                        .where(TA_ANALYSES.OWNER_TYPE.eq(TaOwnerType.MISC_ANALYSIS))
                                        .and(TA_ANALYSES.OWNER_ID.eq(MISC_ANALYSIS.ID))
                                        .and(TA_ANALYSIS_STATUS.PROCESSING_STATUS.eq("COMPLETED"))
                        ), true)
                        .otherwise(false)
                        .as("has_technical_alignment");

        // Proposal outlines are matched on a plain string owner type, whereas technical alignment
        // uses the TaOwnerType enum. Only an outline with status COMPLETED sets the flag.
        Field<Boolean> hasProposalOutlineField = 
            DSL.case_()
                .when(DSL.exists(
                                selectOne()
                                        .from(PROPOSAL_OUTLINE)
                                        .where(PROPOSAL_OUTLINE.OWNER_TYPE.eq("MISC_ANALYSIS"))
                                        .and(PROPOSAL_OUTLINE.OWNER_ID.eq(MISC_ANALYSIS.ID))
                                        .and(PROPOSAL_OUTLINE.PROCESSING_STATUS.eq("COMPLETED"))
                        ), true)
                .otherwise(false)
                .as("has_proposal_outline");

        // Aliased so the mapper reads it through the same Field; null for rows without an archive
        // status because of the left join.
        Field<String> archiveStatusNameField = MISC_ANALYSIS_ARCHIVE_STATUSES.NAME.as("archiveStatusName");
        
        // Base query: one row per non-deleted analysis in the workspace, restricted to archived or
        // active rows by includeArchived. Each count and flag is a scalar subquery evaluated per
        // returned row, so no GROUP BY is needed and adding a new count means adding one more
        // correlated field.
        var query = dslContext
                .select(
                    MISC_ANALYSIS.ID,
                    MISC_ANALYSIS.WORKSPACE_ID,
                    MISC_ANALYSIS.NAME,
                    MISC_ANALYSIS.DESCRIPTION,
                    MISC_ANALYSIS.CREATED_BY,
                    MISC_ANALYSIS.CREATED_DATE,
                    MISC_ANALYSIS.UPDATED_DATE,
                    MISC_ANALYSIS.ARCHIVED_AT,
                    MISC_ANALYSIS.ARCHIVED_BY,
                    MISC_ANALYSIS.ARCHIVE_STATUS_ID,
                    MISC_ANALYSIS.ARCHIVE_NOTE,
                    archiveStatusNameField,
                    documentCountField,
                    shreddingCountField,
                    matrixShredCountField,
                    amendmentCountField,
                    writingAndEditingCountField,
                    proposalWritingCountField,
                    acronymReportCountField,
                    hasTechnicalAlignmentField,
                    hasProposalOutlineField
                )
                .from(MISC_ANALYSIS)
                .leftJoin(MISC_ANALYSIS_ARCHIVE_STATUSES)
                    .on(MISC_ANALYSIS_ARCHIVE_STATUSES.ID.eq(MISC_ANALYSIS.ARCHIVE_STATUS_ID))
                .where(MISC_ANALYSIS.WORKSPACE_ID.eq(workspaceId))
                .and(NOT_DELETED)
                .and(includeArchived 
                        ? MISC_ANALYSIS.ARCHIVED_AT.isNotNull()
                        : MISC_ANALYSIS.ARCHIVED_AT.isNull());

        // Add search filter
        if (searchQuery != null && !searchQuery.isBlank()) {
            // Wraps the term for a substring match, so "plan" matches "Q3 Plan Review";
            // likeIgnoreCase ignores case. A null or blank search leaves the list unfiltered.
            String searchPattern = "%" + searchQuery + "%";
            // Reassigned because each and() returns the next builder step; the name filter is
            // added only when a term was given.
            query = query.and(
                    MISC_ANALYSIS.NAME.likeIgnoreCase(searchPattern));
        }

        // A null or unknown column name falls back to creation date, so the list is always ordered
        // on exactly one column with no secondary key.
        SortField<?> sortField = getSortField(sortColumn, sortOrder);
        // Ordering is applied before the limit, so a capped list keeps the first rows of the
        // sorted order.
        var orderedQuery = query.orderBy(sortField);
        // A null limit leaves the query uncapped; the shared SelectForUpdateStep type lets both
        // branches be fetched the same way.
        SelectForUpdateStep<?> limitedQuery = limit != null 
                ? orderedQuery.limit(limit) : orderedQuery;
        
        // Reads each value back through the same Field objects used in the select, which is why
        // the aliased fields are kept in locals. lastActivityDate is a copy of UPDATED_DATE and
        // does not move when rows are added to the counted report tables.
        return limitedQuery
                .fetch(record -> MiscAnalysisListDTO.builder()
                        .id(record.get(MISC_ANALYSIS.ID))
                        .workspaceId(record.get(MISC_ANALYSIS.WORKSPACE_ID))
                        .name(record.get(MISC_ANALYSIS.NAME))
                        .description(record.get(MISC_ANALYSIS.DESCRIPTION))
                        .createdBy(record.get(MISC_ANALYSIS.CREATED_BY))
                        .createdDate(record.get(MISC_ANALYSIS.CREATED_DATE))
                        .updatedDate(record.get(MISC_ANALYSIS.UPDATED_DATE))
                        .archivedBy(record.get(MISC_ANALYSIS.ARCHIVED_BY))
                        .archivedAt(record.get(MISC_ANALYSIS.ARCHIVED_AT) != null 
                                ? record.get(MISC_ANALYSIS.ARCHIVED_AT).toLocalDateTime() 
                                : null)
                        .archiveStatusId(record.get(MISC_ANALYSIS.ARCHIVE_STATUS_ID))
                        .archiveStatusName(record.get(archiveStatusNameField))
                        .archiveNote(record.get(MISC_ANALYSIS.ARCHIVE_NOTE))
                        .documentCount(record.get(documentCountField))
                        .shreddingReportCount(record.get(shreddingCountField))
                        .matrixShredCount(record.get(matrixShredCountField))
                        .amendmentReportCount(record.get(amendmentCountField))
                        .writingAndEditingCount(record.get(writingAndEditingCountField))
                        .proposalWritingCount(record.get(proposalWritingCountField))
                        .acronymReportCount(record.get(acronymReportCountField))
                        .hasTechnicalAlignment(record.get(hasTechnicalAlignmentField))
                        .hasProposalOutline(record.get(hasProposalOutlineField))
                        .lastActivityDate(record.get(MISC_ANALYSIS.UPDATED_DATE))
                        .build());
    }

    /**
     * Compute aggregated misc analysis counts for a workspace.
     * Single SQL query returns total + all per-type counts.
     */
    public MiscAnalysisSummaryDTO summarizeByWorkspaceId(Integer workspaceId) {
        // Each per-type field counts rows for one analysis in a correlated subquery, then SUMs
        // those counts across all matched analyses. For example, two analyses with 3 and 0
        // shredding reports give 3. field() turns the subquery into a column so it can be
        // aggregated.
        Field<Integer> shreddingField = DSL.sum(
                field(DSL.selectCount()
                        .from(MISC_ANALYSIS_SHREDDING)
                        .where(MISC_ANALYSIS_SHREDDING.MISC_ANALYSIS_ID.eq(MISC_ANALYSIS.ID))))
                .cast(Integer.class).as("shredding");

        // Counts linked documents whose type name equals the string form of RESEARCH, joining
        // through NEXTGEN_DOCUMENT_TYPES to DOCUMENT_TYPE; reported as research_note.
        Field<Integer> researchNoteField = DSL.sum(
                field(DSL.selectCount()
                        .from(MISC_ANALYSIS_DOCS)
                        .join(NEXTGEN_DOCUMENT_TYPES)
                            .on(MISC_ANALYSIS_DOCS.NEXTGEN_DOCUMENT_ID.eq(NEXTGEN_DOCUMENT_TYPES.NEXTGEN_DOCUMENT_ID))
                        .join(DOCUMENT_TYPE)
                            .on(NEXTGEN_DOCUMENT_TYPES.DOCUMENT_TYPE_ID.eq(DOCUMENT_TYPE.ID))
                        .where(MISC_ANALYSIS_DOCS.MISC_ANALYSIS_ID.eq(MISC_ANALYSIS.ID))
                        .and(DOCUMENT_TYPE.NAME.eq(String.valueOf(DocumentTypeEnum.RESEARCH)))))
                .cast(Integer.class).as("research_note");

        // Counts completed technical alignment analyses rather than testing for one. An analysis
        // with two completed runs adds 2 here, even though findById shows only a true flag.
        Field<Integer> technicalAlignmentField = DSL.sum(
                field(DSL.selectCount()
                        .from(TA_ANALYSES)
                        .join(TA_ANALYSIS_STATUS).on(TA_ANALYSIS_STATUS.TA_ANALYSES_ID.eq(TA_ANALYSES.ID))
                        .where(TA_ANALYSES.OWNER_TYPE.eq(TaOwnerType.MISC_ANALYSIS))
                        .and(TA_ANALYSES.OWNER_ID.eq(MISC_ANALYSIS.ID))
                        .and(TA_ANALYSIS_STATUS.PROCESSING_STATUS.eq("COMPLETED"))))
                .cast(Integer.class).as("technical_alignment");

        // Amendment reports counted per analysis, then summed over the workspace's active
        // analyses.
        Field<Integer> amendmentHandlingField = DSL.sum(
                field(DSL.selectCount()
                        .from(MISC_ANALYSIS_AMENDMENT)
                        .where(MISC_ANALYSIS_AMENDMENT.MISC_ANALYSIS_ID.eq(MISC_ANALYSIS.ID))))
                .cast(Integer.class).as("amendment_handling");

        // Only proposal outlines owned by a misc analysis with status COMPLETED count toward this
        // total.
        Field<Integer> proposalOutlineField = DSL.sum(
                field(DSL.selectCount()
                        .from(PROPOSAL_OUTLINE)
                        .where(PROPOSAL_OUTLINE.OWNER_TYPE.eq("MISC_ANALYSIS"))
                        .and(PROPOSAL_OUTLINE.OWNER_ID.eq(MISC_ANALYSIS.ID))
                        .and(PROPOSAL_OUTLINE.PROCESSING_STATUS.eq("COMPLETED"))))
                .cast(Integer.class).as("proposal_outline");

        // Same join chain as the research count, filtered on the string form of PROPOSAL_WRITING.
        Field<Integer> proposalWritingsField = DSL.sum(
                field(DSL.selectCount()
                        .from(MISC_ANALYSIS_DOCS)
                        .join(NEXTGEN_DOCUMENT_TYPES)
                            .on(MISC_ANALYSIS_DOCS.NEXTGEN_DOCUMENT_ID.eq(NEXTGEN_DOCUMENT_TYPES.NEXTGEN_DOCUMENT_ID))
                        .join(DOCUMENT_TYPE)
                            .on(NEXTGEN_DOCUMENT_TYPES.DOCUMENT_TYPE_ID.eq(DOCUMENT_TYPE.ID))
                        .where(MISC_ANALYSIS_DOCS.MISC_ANALYSIS_ID.eq(MISC_ANALYSIS.ID))
                        .and(DOCUMENT_TYPE.NAME.eq(String.valueOf(DocumentTypeEnum.PROPOSAL_WRITING)))))
                .cast(Integer.class).as("proposal_writings");

        // Acronym reports counted per analysis, then summed.
        Field<Integer> acronymReportField = DSL.sum(
                field(DSL.selectCount()
                        .from(MISC_ANALYSIS_ACRONYM)
                        .where(MISC_ANALYSIS_ACRONYM.MISC_ANALYSIS_ID.eq(MISC_ANALYSIS.ID))))
                .cast(Integer.class).as("acronym_report");

        // Counts the analysis rows themselves; unlike the SUM fields it is 0, not null, when no
        // row matches.
        Field<Integer> totalField = DSL.count().as("total");

        // Every column shares one scope: active, non-deleted analyses in the workspace. An
        // aggregate query without GROUP BY always yields exactly one row, so fetchOne always has a
        // row to map. With no matching analyses, the total is 0 and every SUM is null, which
        // coalesceZero turns into 0.
        return dslContext
                .select(totalField, shreddingField, researchNoteField, technicalAlignmentField,
                        amendmentHandlingField, proposalOutlineField, proposalWritingsField,
                        acronymReportField)
                .from(MISC_ANALYSIS)
                .where(MISC_ANALYSIS.WORKSPACE_ID.eq(workspaceId))
                .and(NOT_DELETED)
                .and(MISC_ANALYSIS.ARCHIVED_AT.isNull())
                .fetchOne(rec -> new MiscAnalysisSummaryDTO(
                        rec.get(totalField),
                        new MiscAnalysisSummaryDTO.TypeBreakdown(
                                coalesceZero(rec.get(shreddingField)),
                                coalesceZero(rec.get(researchNoteField)),
                                coalesceZero(rec.get(technicalAlignmentField)),
                                coalesceZero(rec.get(amendmentHandlingField)),
                                coalesceZero(rec.get(proposalOutlineField)),
                                coalesceZero(rec.get(proposalWritingsField)),
                                coalesceZero(rec.get(acronymReportField)))));
    }

    /**
     * Maps the null that SQL SUM gives over an empty set to 0, so the breakdown receives 0 instead
     * of null.
     */
    private static int coalesceZero(Integer value) {
        return value != null ? value : 0;
    }

    /**
     * Archive a misc analysis
     */
    public void archiveMiscAnalysis(Integer workspaceId, Integer id, String archivedByUser, Integer archiveStatusId, String archiveNote) {
        // Changes only an analysis that is not yet archived, so archiving twice keeps the first
        // timestamp and user. A missing id, another workspace or an already archived row updates
        // nothing, and the method returns without signalling it. The timestamp comes from the
        // application clock, with its offset.
        dslContext.update(MISC_ANALYSIS)
                .set(MISC_ANALYSIS.ARCHIVED_AT, OffsetDateTime.now())
                .set(MISC_ANALYSIS.ARCHIVED_BY, archivedByUser)
                .set(MISC_ANALYSIS.ARCHIVE_STATUS_ID, archiveStatusId)
                .set(MISC_ANALYSIS.ARCHIVE_NOTE, archiveNote)
                .where(MISC_ANALYSIS.ID.eq(id))
                .and(MISC_ANALYSIS.WORKSPACE_ID.eq(workspaceId))
                .and(MISC_ANALYSIS.ARCHIVED_AT.isNull())
                .execute();
    }

    /**
     * Changes only the reason fields, whether or not the row is archived or soft-deleted; it
     * neither sets nor clears ARCHIVED_AT. A null archiveNote clears the stored note.
     */
    public void updateArchiveReason(Integer workspaceId, Integer id, Integer archiveStatusId, String archiveNote) {
        dslContext.update(MISC_ANALYSIS)
                .set(MISC_ANALYSIS.ARCHIVE_STATUS_ID, archiveStatusId)
                .set(MISC_ANALYSIS.ARCHIVE_NOTE, archiveNote)
                .where(MISC_ANALYSIS.ID.eq(id))
                .and(MISC_ANALYSIS.WORKSPACE_ID.eq(workspaceId))
                .execute();
    }

    /**
     * Unarchive a misc analysis
     */
    public void unarchiveMiscAnalysis(Integer workspaceId, Integer id) {
        // Clears all four archive columns together, but only when the row is currently archived;
        // on an active row it changes nothing. The casts select the typed set overloads for a null
        // value.
        dslContext.update(MISC_ANALYSIS)
                .set(MISC_ANALYSIS.ARCHIVED_AT, (OffsetDateTime) null)
                .set(MISC_ANALYSIS.ARCHIVED_BY, (String) null)
                .setNull(MISC_ANALYSIS.ARCHIVE_STATUS_ID)
                .setNull(MISC_ANALYSIS.ARCHIVE_NOTE)
                .where(MISC_ANALYSIS.ID.eq(id))
                .and(MISC_ANALYSIS.WORKSPACE_ID.eq(workspaceId))
                .and(MISC_ANALYSIS.ARCHIVED_AT.isNotNull())
                .execute();
    }

    /**
     * Update misc analysis name and description
     */
    public boolean update(Integer workspaceId, Integer id, String name, String description) {
        // Also refreshes UPDATED_DATE, which drives sorting by updated date and the list's
        // lastActivityDate. Archived and soft-deleted rows are left unchanged.
        int rowsAffected = dslContext
                .update(MISC_ANALYSIS)
                .set(MISC_ANALYSIS.NAME, name)
                .set(MISC_ANALYSIS.DESCRIPTION, description)
                .set(MISC_ANALYSIS.UPDATED_DATE, LocalDateTime.now())
                .where(MISC_ANALYSIS.ID.eq(id))
                .and(MISC_ANALYSIS.WORKSPACE_ID.eq(workspaceId))
                .and(NOT_DELETED)
                .and(MISC_ANALYSIS.ARCHIVED_AT.isNull())
                .execute();
        // False when nothing matched: wrong id or workspace, a soft-deleted row or an archived
        // one.
        return rowsAffected > 0;
    }

    /**
     * Soft delete a misc analysis
     */
    public boolean delete(Integer workspaceId, Integer id) {
        // Soft delete: the row stays in the table with DELETED true. This hides it from every
        // method here that applies NOT_DELETED, including the name checks, so its name can be
        // reused. Archived rows can be deleted too.
        int rowsAffected = dslContext
                .update(MISC_ANALYSIS)
                .set(MISC_ANALYSIS.DELETED, true)
                .set(MISC_ANALYSIS.UPDATED_DATE, LocalDateTime.now())
                .where(MISC_ANALYSIS.ID.eq(id))
                .and(MISC_ANALYSIS.WORKSPACE_ID.eq(workspaceId))
                .and(NOT_DELETED)
                .execute();
        // A second delete of the same row returns false, because NOT_DELETED no longer matches.
        return rowsAffected > 0;
    }

    /**
     * Check if a misc analysis with the given name exists in a workspace
     */
    public boolean existsByName(Integer workspaceId, String name) {
        // Case-insensitive comparison, so "Plan" and "PLAN" collide; archived rows still count
        // here, soft-deleted ones do not.
        return dslContext.fetchExists(
                dslContext.selectFrom(MISC_ANALYSIS)
                        .where(MISC_ANALYSIS.WORKSPACE_ID.eq(workspaceId))
                        .and(MISC_ANALYSIS.NAME.equalIgnoreCase(name))
                        .and(NOT_DELETED)
        );
    }

    /**
     * Check if a misc analysis with the given name exists in a workspace, excluding a specific ID
     */
    public boolean existsByNameExcludingId(Integer workspaceId, String name, Integer excludeId) {
        // For renames: the row being edited is excluded, so keeping its own name does not report a
        // clash with itself.
        return dslContext.fetchExists(
                dslContext.selectFrom(MISC_ANALYSIS)
                        .where(MISC_ANALYSIS.WORKSPACE_ID.eq(workspaceId))
                        .and(MISC_ANALYSIS.NAME.equalIgnoreCase(name))
                        .and(NOT_DELETED)
                        .and(MISC_ANALYSIS.ID.ne(excludeId))
        );
    }

    /**
     * Check if misc analysis exists
     */
    public boolean exists(Integer workspaceId, Integer id) {
        // True only for a non-deleted row in the given workspace; archived rows still count as
        // existing.
        return dslContext.fetchExists(
                dslContext.selectFrom(MISC_ANALYSIS)
                        .where(MISC_ANALYSIS.ID.eq(id))
                        .and(MISC_ANALYSIS.WORKSPACE_ID.eq(workspaceId))
                        .and(NOT_DELETED)
        );
    }

    /**
     * Check if misc analysis exists by ID only (no workspace check)
     */
    public boolean existsById(Integer id) {
        // No workspace filter, so this answers for any workspace; use exists(workspaceId, id) when
        // the row must belong to a particular workspace.
        return dslContext.fetchExists(
                dslContext.selectFrom(MISC_ANALYSIS)
                        .where(MISC_ANALYSIS.ID.eq(id))
                        .and(NOT_DELETED)
        );
    }

    /**
     * Get sort field based on column and order
     */
    private SortField<?> getSortField(String sortColumn, String sortOrder) {
        // Any value other than DESC in any letter case, including null, sorts ascending.
        boolean isDescending = "DESC".equalsIgnoreCase(sortOrder);
        
        // Column names are lowercased first, so "CreatedBy" becomes "createdby" and selects
        // CREATED_BY. Both underscored and joined spellings are accepted for the two-word columns.
        Field<?> field = switch (sortColumn != null ? sortColumn.toLowerCase() : "created_date") {
            case "name" -> MISC_ANALYSIS.NAME;
            case "description" -> MISC_ANALYSIS.DESCRIPTION;
            case "created_by", "createdby" -> MISC_ANALYSIS.CREATED_BY;
            case "updated_date", "updateddate" -> MISC_ANALYSIS.UPDATED_DATE;
            // Also reached for "created_date" itself and for any unrecognised name such as
            // "document_count", so the computed counts are never a sort key.
            default -> MISC_ANALYSIS.CREATED_DATE;
        };
        
        // Nulls go last when descending and first when ascending, so they sort as the smallest
        // value either way; for example, a null description appears first in an ascending list.
        return isDescending ? field.desc().nullsLast() : field.asc().nullsFirst();
    }

    /**
     * Get all names equal to the base name or of the form "baseName (...)"
     */
    public List<String> getMatchingNames(Integer workspaceId, String baseName) {
        // Escapes LIKE wildcards in the base name with a backslash, so only the literal name
        // followed by " (" and ")" matches. For "Plan" the pattern is "Plan (%)", which matches
        // "Plan (2)" and "Plan (copy)" but not "Planning"; the parentheses need no escaping
        // because they are not LIKE wildcards.
        String likePattern = DSL.escape(baseName, '\\') + " (%)";
        // Also returns the exact base name through the separate eq. It uses plain eq and like with
        // no explicit case folding, unlike existsByName. Archived rows are included and
        // soft-deleted ones are not.
        return dslContext
                .select(MISC_ANALYSIS.NAME)
                .from(MISC_ANALYSIS)
                .where(MISC_ANALYSIS.WORKSPACE_ID.eq(workspaceId))
                .and(NOT_DELETED)
                .and(MISC_ANALYSIS.NAME.eq(baseName)
                        .or(MISC_ANALYSIS.NAME.like(likePattern, '\\')))
                .fetch(MISC_ANALYSIS.NAME);
    }
}
