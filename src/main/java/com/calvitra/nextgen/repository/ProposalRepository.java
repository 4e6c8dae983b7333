/*
 * Reads and writes proposal rows and their joined opportunity, document, kanban and archive data
 * through jOOQ, on behalf of services that pass a workspace id with nearly every call. Most
 * queries match the proposal id together with the workspace id, so a proposal from another
 * workspace looks the same as a missing one: null, an empty Optional, false or zero rows updated.
 * Creation fills in a style guide before inserting, and deletion removes the row and then the
 * stage audit inside one transaction. The list queries build their ORDER BY from getSortFields and
 * split active from archived proposals on whether ARCHIVED_AT is null.
 */
package com.calvitra.nextgen.repository;

import com.calvitra.documentstore.db.Tables;
import com.calvitra.documentstore.db.enums.EntitySource;
import com.calvitra.documentstore.db.enums.EntityType;
import com.calvitra.documentstore.db.tables.KanbanColumns;
import com.calvitra.documentstore.db.tables.Proposal;
import com.calvitra.documentstore.db.tables.ProposalKanbanPosition;
import com.calvitra.documentstore.db.tables.daos.ProposalDao;
import com.calvitra.documentstore.db.tables.records.NextgenDocumentRecord;
import com.calvitra.nextgen.domain.ResolvedEstimate;
import com.calvitra.nextgen.domain.enums.DocumentTypeEnum;
import com.calvitra.nextgen.domain.enums.ProposalStatus;
import com.calvitra.nextgen.dto.KanbanProposalRow;
import com.calvitra.nextgen.dto.NextgenDocument;
import com.calvitra.nextgen.dto.ProposalDTO;
import com.calvitra.nextgen.dto.ProposalFullDTO;
import com.calvitra.nextgen.dto.ProposalListItem;
import com.calvitra.nextgen.enums.BoardType;
import com.calvitra.nextgen.kanbanstages.service.StageMoveAuditService;
import com.calvitra.nextgen.mapper.KanbanProposalRowMapper;
import com.calvitra.nextgen.mapper.ProposalMapper;
import com.calvitra.styleguide.repository.StyleGuideRepository;
import com.calvitra.user.dto.UserSummary;

import java.math.BigDecimal;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.SelectSeekStepN;
import org.jooq.SortField;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

/**
 * Spring repository bean holding no mutable state beyond its collaborators, so one instance serves
 * concurrent callers as far as the injected DSLContext and services allow.
 */
@Slf4j
@Repository
public class ProposalRepository {
    /**
     * Shared jOOQ entry point; every query here and the DAO below run on its configuration.
     */
    private final DSLContext dslContext;
    /**
     * Used only for the insert in startProposal; all other statements are written out with
     * dslContext.
     */
    private final ProposalDao proposalDao;
    /**
     * Called only by deleteProposal, after a proposal row is actually removed, to drop that
     * proposal's stage-move audit entries.
     */
    private final StageMoveAuditService stageMoveAuditService;
    /**
     * Supplies the workspace default style guide when neither the proposal nor its opportunity
     * names one.
     */
    private final StyleGuideRepository styleGuideRepository;

    public ProposalRepository(DSLContext dslContext, StageMoveAuditService stageMoveAuditService, StyleGuideRepository styleGuideRepository) {
        this.dslContext = dslContext;
        // The DAO is built here from the same configuration rather than injected, so it uses the
        // same connection provider and settings as dslContext.
        this.proposalDao = new ProposalDao(dslContext.configuration());
        this.stageMoveAuditService = stageMoveAuditService;
        this.styleGuideRepository = styleGuideRepository;
    }

    /**
     * True when at least one proposal links this opportunity in this workspace, archived or not.
     */
    public boolean proposalExists(int workspaceId, int opportunityId) {
        return dslContext.fetchExists(dslContext.selectFrom(Proposal.PROPOSAL)
                .where(Proposal.PROPOSAL.WORKSPACE_ID.eq(workspaceId))
                .and(Proposal.PROPOSAL.OPPORTUNITY_ID.eq(opportunityId)));

    }

    /**
     * Inserts a new proposal and returns its generated id; the pojo passed in is changed in place,
     * since its style guide id may be filled in and its id is read back after the insert.
     */
    public int startProposal(com.calvitra.documentstore.db.tables.pojos.Proposal proposal) {
        // A style guide id the caller already set is kept; only a null one is resolved from the
        // opportunity or the workspace default.
        if (proposal.getStyleGuideId() == null) {
            proposal.setStyleGuideId(resolveStyleGuideId(proposal.getWorkspaceId(), proposal.getOpportunityId()));
        }
        // getId on the next line is read from the same pojo, so the id returned is the one the
        // insert filled in.
        proposalDao.insert(proposal);
        return proposal.getId();
    }

    /**
     * Prefers the opportunity's own style guide and falls back to the workspace default; for
     * example an opportunity with style guide 7 gives 7, while a null there, or no opportunity,
     * gives whatever findDefaultId returns.
     */
    private int resolveStyleGuideId(int workspaceId, Integer opportunityId) {
        Integer opportunityGuideId = findOpportunityStyleGuideId(workspaceId, opportunityId);
        return (opportunityGuideId != null) ? opportunityGuideId : styleGuideRepository.findDefaultId(workspaceId);
    }

    /**
     * Returns null when there is no opportunity id, when no opportunity with that id exists in
     * this workspace, or when its STYLE_GUIDE_ID column is null; resolveStyleGuideId treats all
     * three the same.
     */
    private Integer findOpportunityStyleGuideId(int workspaceId, Integer opportunityId) {
        // Skips the query entirely for proposals created without an opportunity.
        if (opportunityId == null) return null;
        return dslContext.select(Tables.OPPORTUNITY.STYLE_GUIDE_ID)
                .from(Tables.OPPORTUNITY)
                .where(Tables.OPPORTUNITY.ID.eq(opportunityId))
                .and(Tables.OPPORTUNITY.WORKSPACE_ID.eq(workspaceId))
                .fetchOne(Tables.OPPORTUNITY.STYLE_GUIDE_ID);
    }

    public void updateProposal(int workspaceId, ProposalDTO proposalDTO) {
        // Overwrites only title, description and proposal type, and only for a proposal in this
        // workspace; a null title or description is written as null. EntityType.valueOf throws for
        // a null or unknown type name while the statement is still being built, so nothing is
        // updated in that case.
        dslContext.update(Proposal.PROPOSAL)
                .set(Proposal.PROPOSAL.TITLE, proposalDTO.getTitle())
                .set(Proposal.PROPOSAL.DESCRIPTION, proposalDTO.getDescription())
                .set(Proposal.PROPOSAL.PROPOSAL_TYPE, EntityType.valueOf(proposalDTO.getProposalType()))
                .where(Proposal.PROPOSAL.ID.eq(proposalDTO.getId()))
                .and(Proposal.PROPOSAL.WORKSPACE_ID.eq(workspaceId))
                .execute();
    }

    /**
     * Returns the proposal with every column of its opportunity and of both detail tables, or null
     * when no row matches. The detail tables are left-joined, so their columns are null when
     * absent, but the opportunity is inner-joined, so a proposal whose opportunity row is missing
     * also gives null. fetchOne throws if the joins yield more than one row.
     */
    public ProposalFullDTO getFullProposal(int workspaceId, int proposalId) {
        return dslContext.select(Proposal.PROPOSAL.asterisk())
                .select(Tables.PROPOSAL_DETAILS_SAM_GOV.asterisk())
                .select(Tables.PROPOSAL_DETAILS_MANUAL.asterisk())
                .select(Tables.OPPORTUNITY.asterisk())
                .from(Proposal.PROPOSAL)
                .leftJoin(Tables.PROPOSAL_DETAILS_SAM_GOV)
                .on(Proposal.PROPOSAL.ID.eq(Tables.PROPOSAL_DETAILS_SAM_GOV.PROPOSAL_ID))
                .leftJoin(Tables.PROPOSAL_DETAILS_MANUAL)
                .on(Proposal.PROPOSAL.ID.eq(Tables.PROPOSAL_DETAILS_MANUAL.PROPOSAL_ID))
                .join(Tables.OPPORTUNITY)
                .on(Proposal.PROPOSAL.OPPORTUNITY_ID.eq(Tables.OPPORTUNITY.ID))
                .where(Proposal.PROPOSAL.WORKSPACE_ID.eq(workspaceId))
                .and(Proposal.PROPOSAL.ID.eq(proposalId))
                .fetchOne(ProposalMapper::mapFullProposal);
    }

    /**
     * Matches the id alone, in any workspace and whether archived or not.
     */
    public boolean existsById(int proposalId) {
        return dslContext.fetchExists(dslContext.selectFrom(Proposal.PROPOSAL)
                .where(Proposal.PROPOSAL.ID.eq(proposalId)));
    }

    /**
     * Returns a ProposalFullDTO that carries only the proposal part plus the archive status name;
     * nothing is joined apart from the archive status table. Gives null when the id is not in this
     * workspace.
     */
    public ProposalFullDTO getProposal(int workspaceId, int proposalId) {
        // The alias names the joined column so it can be read back after the proposal columns are
        // projected out of the record.
        Field<String> archiveStatusNameField = Tables.PROPOSAL_ARCHIVE_STATUSES.NAME.as("archiveStatusName");

        return dslContext.select(
                        Proposal.PROPOSAL.WORKSPACE_ID,
                        Proposal.PROPOSAL.ID,
                        Proposal.PROPOSAL.OPPORTUNITY_ID,
                        Proposal.PROPOSAL.STARTED_BY,
                        Proposal.PROPOSAL.STARTED_DATE,
                        Proposal.PROPOSAL.STATUS,
                        Proposal.PROPOSAL.OPPORTUNITY_ID,
                        Proposal.PROPOSAL.PROPOSAL_TYPE,
                        Proposal.PROPOSAL.TITLE,
                        Proposal.PROPOSAL.DESCRIPTION,
                        Proposal.PROPOSAL.ARCHIVED_AT,
                        Proposal.PROPOSAL.ARCHIVED_BY,
                        Proposal.PROPOSAL.ARCHIVE_STATUS_ID,
                        Proposal.PROPOSAL.ARCHIVE_NOTE,
                        archiveStatusNameField
                )
                .from(Proposal.PROPOSAL)
                .leftJoin(Tables.PROPOSAL_ARCHIVE_STATUSES)
                .on(Tables.PROPOSAL_ARCHIVE_STATUSES.ID.eq(Proposal.PROPOSAL.ARCHIVE_STATUS_ID))
                .where(Proposal.PROPOSAL.WORKSPACE_ID.eq(workspaceId))
                .and(Proposal.PROPOSAL.ID.eq(proposalId))
                .fetchOne(record -> {
                    // into(PROPOSAL) keeps only the proposal table's columns before mapping to the
                    // DTO, so the alias column never reaches it and has to be copied across on the
                    // next line.
                    ProposalDTO proposalDTO = record.into(Proposal.PROPOSAL).into(ProposalDTO.class);
                    proposalDTO.setArchiveStatusName(record.get(archiveStatusNameField));
                    // Only the proposal part is set; every other part of the full DTO keeps
                    // whatever its constructor leaves in place.
                    ProposalFullDTO fullProposalDTO = new ProposalFullDTO();
                    fullProposalDTO.setProposalDTO(proposalDTO);
                    return fullProposalDTO;
                });
    }

    /**
     * Returns the whole generated pojo, or an empty Optional when the id is not in this workspace.
     */
    public Optional<com.calvitra.documentstore.db.tables.pojos.Proposal> findByProposalIdAndWorkspace(Integer proposalId, Integer workspaceId) {
        return dslContext.selectFrom(Proposal.PROPOSAL)
                .where(Proposal.PROPOSAL.ID.eq(proposalId))
                .and(Proposal.PROPOSAL.WORKSPACE_ID.eq(workspaceId))
                .fetchOptionalInto(com.calvitra.documentstore.db.tables.pojos.Proposal.class);

    }

    /**
     * Stores the enum's name(), so the column holds the constant name exactly as spelled.
     */
    public Optional<com.calvitra.documentstore.db.tables.pojos.Proposal> updateStatus(Integer proposalId, Integer workspaceId, ProposalStatus newStatus) {
        return updateStatus(proposalId, workspaceId, newStatus.name());
    }

    /**
     * Writes any string without checking it against ProposalStatus. RETURNING sends back the
     * updated row, so the Optional is empty exactly when no proposal matched this id and
     * workspace, and otherwise holds the row as it is after the change.
     */
    public Optional<com.calvitra.documentstore.db.tables.pojos.Proposal> updateStatus(Integer proposalId, Integer workspaceId, String newStatus) {
        return dslContext.update(Proposal.PROPOSAL)
                .set(Proposal.PROPOSAL.STATUS, newStatus)
                .where(Proposal.PROPOSAL.ID.eq(proposalId))
                .and(Proposal.PROPOSAL.WORKSPACE_ID.eq(workspaceId))
                .returning()
                .fetchOptional()
                .map(dbRecord -> dbRecord.into(com.calvitra.documentstore.db.tables.pojos.Proposal.class));
    }

    /**
     * Loads the unarchived proposals placed in any of the given kanban columns, with their
     * position and opportunity data, for KanbanProposalRowMapper to turn into rows. The columns
     * themselves decide the scope, since there is no workspace filter. Rows are sorted by position
     * alone, so proposals from different columns are interleaved by position, and same-named
     * columns from different tables get distinct aliases so they can be told apart in one record.
     * The customer is reached only through the manual opportunity details, and a proposal or
     * opportunity missing from the inner joins never appears.
     */
    public List<KanbanProposalRow> getProposalOpportunitiesInKanbanColumns(List<Integer> columnIds) {
        return dslContext.select(
                        Proposal.PROPOSAL.asterisk(),
                        ProposalKanbanPosition.PROPOSAL_KANBAN_POSITION.COLUMN_ID,
                        ProposalKanbanPosition.PROPOSAL_KANBAN_POSITION.POSITION,
                        Proposal.PROPOSAL.STARTED_BY,
                        Tables.OPPORTUNITY.OPPORTUNITY_SOURCE,
                        Tables.OPPORTUNITY.ESTIMATED_VALUE.as("opp_estimated_value"),
                        Tables.OPPORTUNITY.ESTIMATED_VALUE_CURRENCY.as("opp_estimated_value_currency"),
                        Tables.PROPOSAL_DETAILS_OCDS.ESTIMATED_VALUE.as("ocds_estimated_value"),
                        Tables.PROPOSAL_DETAILS_OCDS.CURRENCY.as("ocds_estimated_value_currency"),
                        Tables.OPPORTUNITY_DETAILS_MANUAL.OPPORTUNITY_ID,
                        Tables.OPPORTUNITY_DETAILS_MANUAL.DUE_DATE.as("due_date"),
                        Tables.OPPORTUNITY_DETAILS_SAM_GOV.DEPARTMENT_AGENCY.as("sam_gov_department_agency"),
                        Tables.OPPORTUNITY_DETAILS_SAM_GOV.RESPONSE_DEADLINE.as("response_deadline"),
                        Tables.OPPORTUNITY_DETAILS_EBUY.DEPARTMENT_AGENCY.as("ebuy_department_agency"),
                        Tables.OPPORTUNITY_DETAILS_EBUY.DUE_DATE.as("ebuy_due_date"),
                        Tables.CUSTOMER.NAME.as("customer_name")
                )
                .from(ProposalKanbanPosition.PROPOSAL_KANBAN_POSITION)
                .join(Proposal.PROPOSAL)
                .on(ProposalKanbanPosition.PROPOSAL_KANBAN_POSITION.PROPOSAL_ID.eq(Proposal.PROPOSAL.ID))
                .join(Tables.OPPORTUNITY)
                .on(Tables.OPPORTUNITY.ID.eq(Proposal.PROPOSAL.OPPORTUNITY_ID))
                .leftJoin(Tables.OPPORTUNITY_DETAILS_MANUAL).on(Tables.OPPORTUNITY_DETAILS_MANUAL.OPPORTUNITY_ID.eq(Tables.OPPORTUNITY.ID))
                .leftJoin(Tables.OPPORTUNITY_DETAILS_SAM_GOV).on(Tables.OPPORTUNITY_DETAILS_SAM_GOV.OPPORTUNITY_ID.eq(Tables.OPPORTUNITY.ID))
                .leftJoin(Tables.OPPORTUNITY_DETAILS_EBUY).on(Tables.OPPORTUNITY_DETAILS_EBUY.OPPORTUNITY_ID.eq(Tables.OPPORTUNITY.ID))
                .leftJoin(Tables.CUSTOMER).on(Tables.CUSTOMER.ID.eq(Tables.OPPORTUNITY_DETAILS_MANUAL.CUSTOMER_ID))
                .leftJoin(Tables.PROPOSAL_DETAILS_OCDS).on(Tables.PROPOSAL_DETAILS_OCDS.PROPOSAL_ID.eq(Proposal.PROPOSAL.ID))
                .where(ProposalKanbanPosition.PROPOSAL_KANBAN_POSITION.COLUMN_ID.in(columnIds))
                .and(Proposal.PROPOSAL.ARCHIVED_AT.isNull())
                .orderBy(ProposalKanbanPosition.PROPOSAL_KANBAN_POSITION.POSITION.asc())
                .fetch(KanbanProposalRowMapper::fromRecord);
    }

    /**
     * Returns null when the proposal does not exist or its opportunity row is gone, because of the
     * inner join. Takes no workspace id.
     */
    public Integer getOpportunityIdForProposal(int proposalId) {
        return dslContext.select(Tables.OPPORTUNITY.ID)
                .from(Proposal.PROPOSAL)
                .join(Tables.OPPORTUNITY)
                .on(Proposal.PROPOSAL.OPPORTUNITY_ID.eq(Tables.OPPORTUNITY.ID))
                .where(Proposal.PROPOSAL.ID.eq(proposalId))
                .fetchOneInto(Integer.class);
    }

    /**
     * Fetches a document only if it is attached to the given proposal and that proposal belongs to
     * the workspace; the EXISTS subquery joins the document link table to the proposal to check
     * both. A document that exists but is linked elsewhere gives an empty Optional, the same as an
     * unknown id.
     */
    public Optional<NextgenDocument> getProposalDocument(int workspaceId, int entityId, int documentId) {
        NextgenDocumentRecord record = dslContext.selectFrom(Tables.NEXTGEN_DOCUMENT)
                .where(Tables.NEXTGEN_DOCUMENT.ID.eq(documentId))
                .andExists(
                        dslContext.selectOne()
                                .from(Tables.PROPOSAL_DOCS)
                                .join(Tables.PROPOSAL).on(Tables.PROPOSAL.ID.eq(Tables.PROPOSAL_DOCS.PROPOSAL_ID))
                                .where(Tables.PROPOSAL_DOCS.NEXTGEN_DOCUMENT_ID.eq(Tables.NEXTGEN_DOCUMENT.ID))
                                .and(Tables.PROPOSAL_DOCS.PROPOSAL_ID.eq(entityId))
                                .and(Tables.PROPOSAL.WORKSPACE_ID.eq(workspaceId))
                )
                .fetchOne();

        // fetchOne gives null when nothing matches, and this turns that into an empty Optional
        // before mapping the record to the DTO.
        return Optional.ofNullable(record)
                .map(r -> r.into(NextgenDocument.class));
    }

    public boolean deleteProposal(int workspaceId, int proposalId) {
        // Runs the delete and the audit cleanup as one jOOQ transaction; an exception thrown from
        // either leaves the lambda and rolls the delete back.
        return dslContext.transactionResult(configuration -> {
            // Statements inside the lambda must use this context, which is bound to the
            // transaction's configuration, rather than the outer dslContext.
            DSLContext tx = DSL.using(configuration);
            // Scoping to the workspace means a proposal in another workspace is left untouched and
            // the method returns false.
            boolean deleted = tx.deleteFrom(Proposal.PROPOSAL)
                    .where(Proposal.PROPOSAL.ID.eq(proposalId))
                    .and(Proposal.PROPOSAL.WORKSPACE_ID.eq(workspaceId))
                    .execute() > 0;
            // Audit entries are cleared only when a row was really removed, so a repeated or
            // mismatched delete does not call the audit service.
            if (deleted) {
                stageMoveAuditService.deleteAuditForEntity(BoardType.PROPOSAL, proposalId);
            }
            return deleted;
        });
    }

    /**
     * Counts only unarchived proposals of the workspace.
     */
    public int countProposalsByWorkspace(Integer workspaceId) {
        return dslContext.fetchCount(dslContext.selectFrom(Proposal.PROPOSAL)
                .where(Proposal.PROPOSAL.WORKSPACE_ID.eq(workspaceId))
                .and(Proposal.PROPOSAL.ARCHIVED_AT.isNull()));
    }

    /**
     * Active (unarchived) proposals with no row limit.
     */
    public List<ProposalListItem> getProposalsForListView(int workspaceId, String sortColumn, String sortDirection) {
        return getProposals(workspaceId, sortColumn, sortDirection, false, null);
    }

    /**
     * Active proposals; a null limit returns every row, otherwise at most limit rows in the sort
     * order.
     */
    public List<ProposalListItem> getProposalsForListView(int workspaceId, String sortColumn, String sortDirection, Integer limit) {
        return getProposals(workspaceId, sortColumn, sortDirection, false, limit);
    }

    /**
     * Active or archived proposals depending on the flag, with no limit.
     */
    public List<ProposalListItem> getProposals(int workspaceId, String sortColumn, String sortDirection, boolean archived) {
        return getProposals(workspaceId, sortColumn, sortDirection, archived, null);
    }

    /**
     * Builds one query for the proposal list. It joins each proposal to its opportunity,
     * per-source details, customer, business score, kanban stage and archive status, adds
     * correlated subqueries for per-proposal counts, filters by workspace and archive state,
     * sorts, optionally limits, and maps each record into a ProposalListItem whose due date,
     * agency and customer come from whichever source the opportunity has.
     */
    public List<ProposalListItem> getProposals(int workspaceId, String sortColumn, String sortDirection, boolean archived, Integer limit) {
        // Resolved first because the ORDER BY may use the coalesced columns and the kanban
        // position from the joins below.
        List<SortField<?>> sortField = getSortFields(sortColumn, sortDirection);

        // The aliased fields are kept in variables so the mapper below can read them back with the
        // same Field objects used in the SELECT.
        Field<String> stageNameField = KanbanColumns.KANBAN_COLUMNS.NAME.as("stage_name");
        Field<String> stageColorField = KanbanColumns.KANBAN_COLUMNS.COLOR.as("stage_color");
        Field<String> simpleExternalLink = Tables.OPPORTUNITY.EXTERNAL_LINK.as("simple_external_link");
        Field<OffsetDateTime> simpleDueDate = Tables.OPPORTUNITY_DETAILS_MANUAL.DUE_DATE.as("simple_due_date");
        Field<String> customerNameField = Tables.CUSTOMER.NAME.as("customer_name");
        Field<String> ebuyDepartmentAgency = Tables.OPPORTUNITY_DETAILS_EBUY.DEPARTMENT_AGENCY.as("ebuy_department_agency");
        Field<OffsetDateTime> ebuyDueDate = Tables.OPPORTUNITY_DETAILS_EBUY.DUE_DATE.as("ebuy_due_date");
        Field<String> archiveStatusNameField = Tables.PROPOSAL_ARCHIVE_STATUSES.NAME.as("archiveStatusName");
        Field<BigDecimal> oppEstimatedValue = Tables.OPPORTUNITY.ESTIMATED_VALUE.as("opp_estimated_value");
        Field<String> oppEstimatedValueCurrency = Tables.OPPORTUNITY.ESTIMATED_VALUE_CURRENCY.as("opp_estimated_value_currency");
        Field<BigDecimal> ocdsEstimatedValue = Tables.PROPOSAL_DETAILS_OCDS.ESTIMATED_VALUE.as("ocds_estimated_value");
        Field<String> ocdsEstimatedValueCurrency = Tables.PROPOSAL_DETAILS_OCDS.CURRENCY.as("ocds_estimated_value_currency");

        // Sum of two correlated counts: documents linked to the proposal plus documents linked to
        // its opportunity. For example 3 proposal documents and 2 opportunity documents give
        // DOCUMENT_COUNT 5; a document linked both ways is counted twice.
        Field<Integer> documentCountField = DSL.selectCount()
                .from(Tables.PROPOSAL_DOCS)
                .where(Tables.PROPOSAL_DOCS.PROPOSAL_ID.eq(Proposal.PROPOSAL.ID))
                .<Integer>asField()
                .add(DSL.selectCount()
                        .from(Tables.OPPORTUNITY_DOCS)
                        .where(Tables.OPPORTUNITY_DOCS.OPPORTUNITY_ID.eq(Proposal.PROPOSAL.OPPORTUNITY_ID))
                        .asField())
                .as("DOCUMENT_COUNT");

        // Counts the proposal's documents that carry a document type named RESEARCH; a document
        // tagged with that type once counts once, and documents on the opportunity are not
        // included.
        Field<Integer> researchCountField = DSL.selectCount()
                .from(Tables.PROPOSAL_DOCS)
                .join(Tables.NEXTGEN_DOCUMENT_TYPES)
                .on(Tables.PROPOSAL_DOCS.NEXTGEN_DOCUMENT_ID.eq(Tables.NEXTGEN_DOCUMENT_TYPES.NEXTGEN_DOCUMENT_ID))
                .join(Tables.DOCUMENT_TYPE)
                .on(Tables.NEXTGEN_DOCUMENT_TYPES.DOCUMENT_TYPE_ID.eq(Tables.DOCUMENT_TYPE.ID))
                .where(Tables.PROPOSAL_DOCS.PROPOSAL_ID.eq(Proposal.PROPOSAL.ID))
                .and(Tables.DOCUMENT_TYPE.NAME.eq("RESEARCH"))
                .asField("RESEARCH_DOC_COUNT");

        // Same count as above, but matching the type name against the string form of
        // DocumentTypeEnum.PROPOSAL_WRITING.
        Field<Integer> proposalWritingCountField = DSL.selectCount()
                .from(Tables.PROPOSAL_DOCS)
                .join(Tables.NEXTGEN_DOCUMENT_TYPES)
                .on(Tables.PROPOSAL_DOCS.NEXTGEN_DOCUMENT_ID.eq(Tables.NEXTGEN_DOCUMENT_TYPES.NEXTGEN_DOCUMENT_ID))
                .join(Tables.DOCUMENT_TYPE)
                .on(Tables.NEXTGEN_DOCUMENT_TYPES.DOCUMENT_TYPE_ID.eq(Tables.DOCUMENT_TYPE.ID))
                .where(Tables.PROPOSAL_DOCS.PROPOSAL_ID.eq(Proposal.PROPOSAL.ID))
                .and(Tables.DOCUMENT_TYPE.NAME.eq(String.valueOf(DocumentTypeEnum.PROPOSAL_WRITING)))
                .asField("PROPOSAL_WRITING_COUNT");

        // This and the next three are plain per-proposal row counts in their own tables; each
        // correlated subquery returns 0, not null, when there are no rows.
        Field<Integer> shreddingCountField = DSL.selectCount()
                .from(Tables.PROPOSAL_SHREDDING)
                .where(Tables.PROPOSAL_SHREDDING.PROPOSAL_ID.eq(Proposal.PROPOSAL.ID))
                .asField("SHREDDING_REPORT_COUNT");

        Field<Integer> matrixShredCountField = DSL.selectCount()
                .from(Tables.MATRIX_SHRED)
                .where(Tables.MATRIX_SHRED.PROPOSAL_ID.eq(Proposal.PROPOSAL.ID))
                .asField("MATRIX_SHRED_COUNT");

        Field<Integer> amendmentCountField = DSL.selectCount()
                .from(Tables.PROPOSAL_AMENDMENT)
                .where(Tables.PROPOSAL_AMENDMENT.PROPOSAL_ID.eq(Proposal.PROPOSAL.ID))
                .asField("AMENDMENT_REPORT_COUNT");

        Field<Integer> acronymCountField = DSL.selectCount()
                .from(Tables.PROPOSAL_ACRONYM)
                .where(Tables.PROPOSAL_ACRONYM.PROPOSAL_ID.eq(Proposal.PROPOSAL.ID))
                .asField("ACRONYM_REPORT_COUNT");

        // CASE over EXISTS, so the value is always true or false, never null: true only when some
        // outline owned by this proposal has processing status COMPLETED.
        Field<Boolean> hasProposalOutlineField = DSL.case_()
                .when(DSL.exists(
                        DSL.selectOne()
                                .from(Tables.PROPOSAL_OUTLINE)
                                .where(Tables.PROPOSAL_OUTLINE.OWNER_ID.eq(Proposal.PROPOSAL.ID))
                                .and(Tables.PROPOSAL_OUTLINE.PROCESSING_STATUS.eq("COMPLETED"))
                ), true)
                .otherwise(false)
                .as("HAS_PROPOSAL_OUTLINE");

        // The joins after the opportunity are all left joins, so a proposal missing details,
        // customer, score, stage or archive status still appears, with nulls in those columns. The
        // opportunity is inner-joined, so a proposal without one never appears. The archived flag
        // chooses between ARCHIVED_AT not null and ARCHIVED_AT null.
        SelectSeekStepN<org.jooq.Record> orderedQuery = dslContext.select(
                        // Proposal fields
                        Proposal.PROPOSAL.ID,
                        Proposal.PROPOSAL.OPPORTUNITY_ID,

                        // Opportunity fields
                        Tables.OPPORTUNITY_DETAILS_SAM_GOV.EXTERNAL_ID,
                        Tables.OPPORTUNITY.TITLE,
                        Tables.OPPORTUNITY.ARCHIVED_AT,
                        Tables.OPPORTUNITY.OPPORTUNITY_SOURCE,
                        Tables.OPPORTUNITY_DETAILS_SAM_GOV.DEPARTMENT_AGENCY,
                        Tables.OPPORTUNITY_DETAILS_SAM_GOV.RESPONSE_DEADLINE,

                        // Manual fields
                        Tables.OPPORTUNITY_DETAILS_MANUAL.OPPORTUNITY_ID,
                        simpleExternalLink,
                        simpleDueDate,

                        // Customer fields for manual
                        customerNameField,

                        // User fields
                        Proposal.PROPOSAL.STARTED_BY,
                        Proposal.PROPOSAL.STARTED_DATE,

                        // Archive fields
                        Proposal.PROPOSAL.ARCHIVED_AT,
                        Proposal.PROPOSAL.ARCHIVED_BY,
                        Proposal.PROPOSAL.ARCHIVE_STATUS_ID,
                        Proposal.PROPOSAL.ARCHIVE_NOTE,
                        archiveStatusNameField,

                        // Business Alignment from SAM_GOV table
                        Tables.OPPORTUNITY_BUSINESS_ALIGNMENT_SAM_GOV.SCORE,

                        // EBUY fields
                        ebuyDepartmentAgency,
                        ebuyDueDate,

                        // Proposal status
                        Proposal.PROPOSAL.STATUS,

                        // Stage fields
                        stageNameField,
                        stageColorField,

                        Proposal.PROPOSAL.STATUS,

                        // Document counts
                        documentCountField,
                        researchCountField,
                        proposalWritingCountField,
                        shreddingCountField,
                        matrixShredCountField,
                        amendmentCountField,
                        acronymCountField,
                        hasProposalOutlineField,

                        // Estimated value
                        oppEstimatedValue,
                        oppEstimatedValueCurrency,
                        ocdsEstimatedValue,
                        ocdsEstimatedValueCurrency
                )
                .from(Proposal.PROPOSAL)

                .join(Tables.OPPORTUNITY)
                .on(Proposal.PROPOSAL.OPPORTUNITY_ID.eq(Tables.OPPORTUNITY.ID))

                .leftJoin(Tables.PROPOSAL_DETAILS_OCDS)
                .on(Tables.PROPOSAL_DETAILS_OCDS.PROPOSAL_ID.eq(Proposal.PROPOSAL.ID))

                // Opportunity-specific joins
                .leftJoin(Tables.OPPORTUNITY_DETAILS_SAM_GOV)
                .on(Tables.OPPORTUNITY_DETAILS_SAM_GOV.OPPORTUNITY_ID.eq(Tables.OPPORTUNITY.ID))

                .leftJoin(Tables.OPPORTUNITY_DETAILS_MANUAL)
                .on(Tables.OPPORTUNITY_DETAILS_MANUAL.OPPORTUNITY_ID.eq(Tables.OPPORTUNITY.ID))

                .leftJoin(Tables.OPPORTUNITY_DETAILS_EBUY)
                .on(Tables.OPPORTUNITY_DETAILS_EBUY.OPPORTUNITY_ID.eq(Tables.OPPORTUNITY.ID))

                // Customer table joins
                .leftJoin(Tables.CUSTOMER)
                .on(Tables.CUSTOMER.ID.eq(Tables.OPPORTUNITY_DETAILS_MANUAL.CUSTOMER_ID))

                // Business Alignment joins from SAM_GOV table
                .leftJoin(Tables.OPPORTUNITY_BUSINESS_ALIGNMENT_SAM_GOV)
                .on(Tables.OPPORTUNITY_BUSINESS_ALIGNMENT_SAM_GOV.OPPORTUNITY_ID.eq(Tables.OPPORTUNITY.ID))

                // Kanban joins
                .leftJoin(ProposalKanbanPosition.PROPOSAL_KANBAN_POSITION)
                .on(ProposalKanbanPosition.PROPOSAL_KANBAN_POSITION.PROPOSAL_ID.eq(Proposal.PROPOSAL.ID))
                .leftJoin(KanbanColumns.KANBAN_COLUMNS)
                .on(KanbanColumns.KANBAN_COLUMNS.ID.eq(ProposalKanbanPosition.PROPOSAL_KANBAN_POSITION.COLUMN_ID))
                .leftJoin(Tables.PROPOSAL_ARCHIVE_STATUSES)
                .on(Tables.PROPOSAL_ARCHIVE_STATUSES.ID.eq(Proposal.PROPOSAL.ARCHIVE_STATUS_ID))

                .where(Proposal.PROPOSAL.WORKSPACE_ID.eq(workspaceId))
                .and(archived ?
                        Proposal.PROPOSAL.ARCHIVED_AT.isNotNull() :
                        Proposal.PROPOSAL.ARCHIVED_AT.isNull())
                .orderBy(sortField);

        // A null limit leaves the query unbounded; the ID tiebreaker from getSortFields keeps
        // limited pages in a repeatable order.
        var query = limit != null ? orderedQuery.limit(limit) : orderedQuery;

        // Maps every record straight to the DTO; timestamps are turned into LocalDateTime with
        // toLocalDateTime, which keeps the wall-clock part and drops the offset, and nulls stay
        // null.
        return query.fetch(dbRecord -> {
            // Fields common to all sources are set first; the branch below adds the
            // source-specific due date, agency, customer, link or external id.
            ProposalListItem.ProposalListItemBuilder builder = ProposalListItem.builder()
                    .id(dbRecord.get(Proposal.PROPOSAL.ID))
                    .opportunityId(dbRecord.get(Proposal.PROPOSAL.OPPORTUNITY_ID))
                    .title(dbRecord.get(Tables.OPPORTUNITY.TITLE))
                    .startedBy(UserSummary.of(dbRecord.get(Proposal.PROPOSAL.STARTED_BY)))
                    .startedDate(dbRecord.get(Proposal.PROPOSAL.STARTED_DATE) != null ?
                            dbRecord.get(Proposal.PROPOSAL.STARTED_DATE).toLocalDateTime() : null)
                    .archivedBy(dbRecord.get(Proposal.PROPOSAL.ARCHIVED_BY))
                    .archivedAt(dbRecord.get(Proposal.PROPOSAL.ARCHIVED_AT) != null ?
                            dbRecord.get(Proposal.PROPOSAL.ARCHIVED_AT).toLocalDateTime() : null)
                    .archiveStatusId(dbRecord.get(Proposal.PROPOSAL.ARCHIVE_STATUS_ID))
                    .archiveStatusName(dbRecord.get(archiveStatusNameField))
                    .archiveNote(dbRecord.get(Proposal.PROPOSAL.ARCHIVE_NOTE))
                    .businessAlignmentScore(dbRecord.get(Tables.OPPORTUNITY_BUSINESS_ALIGNMENT_SAM_GOV.SCORE))
                    .status(dbRecord.get(Proposal.PROPOSAL.STATUS))
                    .stageName(dbRecord.get(stageNameField))
                    .stageColor(dbRecord.get(stageColorField))
                    .documentCount(dbRecord.get("DOCUMENT_COUNT", Integer.class))
                    .researchDocCount(dbRecord.get("RESEARCH_DOC_COUNT", Integer.class))
                    .proposalWritingCount(dbRecord.get("PROPOSAL_WRITING_COUNT", Integer.class))
                    .shreddingReportCount(dbRecord.get("SHREDDING_REPORT_COUNT", Integer.class))
                    .matrixShredCount(dbRecord.get(matrixShredCountField))
                    .amendmentReportCount(dbRecord.get("AMENDMENT_REPORT_COUNT", Integer.class))
                    .acronymCount(dbRecord.get("ACRONYM_REPORT_COUNT", Integer.class))
                    .hasProposalOutline(dbRecord.get("HAS_PROPOSAL_OUTLINE", Boolean.class))
                    .hasArchivedOpportunity(dbRecord.get(Tables.OPPORTUNITY.ARCHIVED_AT) != null)
                    .resolvedEstimate(ResolvedEstimate.of(
                            dbRecord.get(ocdsEstimatedValue),
                            dbRecord.get(ocdsEstimatedValueCurrency),
                            dbRecord.get(oppEstimatedValue),
                            dbRecord.get(oppEstimatedValueCurrency)
                    ));

            // A manual details row takes priority over the recorded source, so an opportunity with
            // a manual row uses the manual link, customer and due date even when its source is
            // EBUY.
            if (dbRecord.get(Tables.OPPORTUNITY_DETAILS_MANUAL.OPPORTUNITY_ID) != null) {
                String customerName = dbRecord.get(customerNameField);

                builder.externalLink(dbRecord.get(simpleExternalLink))
                        .customer(customerName)
                        .dueDate(dbRecord.get(simpleDueDate) != null ?
                                dbRecord.get(simpleDueDate).toLocalDateTime() : null);
            } else if (EntitySource.EBUY == dbRecord.get(Tables.OPPORTUNITY.OPPORTUNITY_SOURCE)) {
                // eBuy opportunities get agency and due date from the eBuy details; no external id
                // or customer is set.
                builder.departmentAgency(dbRecord.get(ebuyDepartmentAgency))
                        .dueDate(dbRecord.get(ebuyDueDate) != null ?
                                dbRecord.get(ebuyDueDate).toLocalDateTime() : null);
            } else {
                // Every remaining opportunity is read as SAM.gov; when it has no SAM.gov details
                // row these three values are simply null.
                builder.externalId(dbRecord.get(Tables.OPPORTUNITY_DETAILS_SAM_GOV.EXTERNAL_ID))
                        .departmentAgency(dbRecord.get(Tables.OPPORTUNITY_DETAILS_SAM_GOV.DEPARTMENT_AGENCY))
                        .dueDate(dbRecord.get(Tables.OPPORTUNITY_DETAILS_SAM_GOV.RESPONSE_DEADLINE) != null ?
                                dbRecord.get(Tables.OPPORTUNITY_DETAILS_SAM_GOV.RESPONSE_DEADLINE).toLocalDateTime() : null);
            }

            return builder.build();
        });
    }

    /**
     * Turns the requested column and direction into an ORDER BY list; the last key is always ID
     * ascending, so rows that tie on the other keys still come back in a fixed order.
     */
    private List<SortField<?>> getSortFields(String sortColumn, String sortDirection) {
        // A null column sorts by started date, and so does any name not matched below, through the
        // switch default.
        String col = sortColumn == null ? "startedDate" : sortColumn;
        // Only the string DESC in any letter case gives descending; null, ASC or anything else
        // gives ascending.
        boolean desc = "DESC".equalsIgnoreCase(sortDirection);

        // Sorting by status orders by the kanban column's position, not by the status text.
        // Proposals without a stage go last in both directions.
        if ("status".equals(col)) {
            SortField<?> stageSort = desc
                    ? KanbanColumns.KANBAN_COLUMNS.POSITION.desc().nullsLast()
                    : KanbanColumns.KANBAN_COLUMNS.POSITION.asc().nullsLast();
            // Within a stage the newest started proposals come first, whatever the requested
            // direction.
            SortField<?> tiebreaker = Proposal.PROPOSAL.STARTED_DATE.desc().nullsLast();
            return List.of(stageSort, tiebreaker, Proposal.PROPOSAL.ID.asc());
        }

        // Column names are matched exactly and case-sensitively.
        Field<?> field = switch (col) {
            case "title" -> Tables.OPPORTUNITY.TITLE;
            // Takes the SAM.gov agency, then the manual customer name, then the eBuy agency, the
            // first that is not null.
            case "departmentAgency" -> DSL.coalesce(
                    Tables.OPPORTUNITY_DETAILS_SAM_GOV.DEPARTMENT_AGENCY,
                    Tables.CUSTOMER.NAME,
                    Tables.OPPORTUNITY_DETAILS_EBUY.DEPARTMENT_AGENCY);
            // Same order of sources for the due date. For example sortColumn dueDate with desc
            // gives this coalesce descending with nulls last, then ID ascending.
            case "dueDate" -> DSL.coalesce(
                    Tables.OPPORTUNITY_DETAILS_SAM_GOV.RESPONSE_DEADLINE,
                    Tables.OPPORTUNITY_DETAILS_MANUAL.DUE_DATE,
                    Tables.OPPORTUNITY_DETAILS_EBUY.DUE_DATE);
            case "startedBy" -> Proposal.PROPOSAL.STARTED_BY;
            case "businessAlignmentScore" -> Tables.OPPORTUNITY_BUSINESS_ALIGNMENT_SAM_GOV.SCORE;
            default -> Proposal.PROPOSAL.STARTED_DATE;
        };

        // Nulls go last both ways, so rows lacking the value stay at the end whether ascending or
        // descending.
        return List.of(desc ? field.desc().nullsLast() : field.asc().nullsLast(),
                Proposal.PROPOSAL.ID.asc());
    }

    public void archiveProposal(int workspaceId, int proposalId, String archivedBy,
                                Integer archiveStatusId, String archiveNote) {
        // The ARCHIVED_AT null condition makes archiving an already archived proposal change
        // nothing, so its first archive time, user, status and note are kept. The time comes from
        // the application clock, not the database. Callers get no row count and cannot tell
        // whether anything changed.
        dslContext.update(Proposal.PROPOSAL)
                .set(Proposal.PROPOSAL.ARCHIVED_AT, OffsetDateTime.now())
                .set(Proposal.PROPOSAL.ARCHIVED_BY, archivedBy)
                .set(Proposal.PROPOSAL.ARCHIVE_STATUS_ID, archiveStatusId)
                .set(Proposal.PROPOSAL.ARCHIVE_NOTE, archiveNote)
                .where(Proposal.PROPOSAL.ID.eq(proposalId))
                .and(Proposal.PROPOSAL.WORKSPACE_ID.eq(workspaceId))
                .and(Proposal.PROPOSAL.ARCHIVED_AT.isNull())
                .execute();
    }

    /**
     * Replaces the archive status and note whether or not the proposal is archived; archived time
     * and user stay as they are.
     */
    public void updateArchiveReason(int workspaceId, int proposalId, Integer archiveStatusId, String archiveNote) {
        dslContext.update(Proposal.PROPOSAL)
                .set(Proposal.PROPOSAL.ARCHIVE_STATUS_ID, archiveStatusId)
                .set(Proposal.PROPOSAL.ARCHIVE_NOTE, archiveNote)
                .where(Proposal.PROPOSAL.ID.eq(proposalId))
                .and(Proposal.PROPOSAL.WORKSPACE_ID.eq(workspaceId))
                .execute();
    }

    public void unarchiveProposal(int workspaceId, int proposalId) {
        // Clears all four archive columns together, and only for an archived proposal of this
        // workspace; for one that is not archived nothing changes.
        dslContext.update(Proposal.PROPOSAL)
                .setNull(Proposal.PROPOSAL.ARCHIVED_AT)
                .setNull(Proposal.PROPOSAL.ARCHIVED_BY)
                .setNull(Proposal.PROPOSAL.ARCHIVE_STATUS_ID)
                .setNull(Proposal.PROPOSAL.ARCHIVE_NOTE)
                .where(Proposal.PROPOSAL.ID.eq(proposalId))
                .and(Proposal.PROPOSAL.WORKSPACE_ID.eq(workspaceId))
                .and(Proposal.PROPOSAL.ARCHIVED_AT.isNotNull())
                .execute();
    }

    /**
     * Returns the proposal with its archive status name whether or not it is archived, or null
     * when the id is not in this workspace.
     */
    public ProposalDTO findByIdIncludingArchived(int workspaceId, int proposalId) {
        Field<String> archiveStatusNameField = Tables.PROPOSAL_ARCHIVE_STATUSES.NAME.as("archiveStatusName");
        return dslContext.select(Proposal.PROPOSAL.asterisk(), archiveStatusNameField)
                .from(Proposal.PROPOSAL)
                .leftJoin(Tables.PROPOSAL_ARCHIVE_STATUSES)
                .on(Tables.PROPOSAL_ARCHIVE_STATUSES.ID.eq(Proposal.PROPOSAL.ARCHIVE_STATUS_ID))
                .where(Proposal.PROPOSAL.ID.eq(proposalId))
                .and(Proposal.PROPOSAL.WORKSPACE_ID.eq(workspaceId))
                .fetchOne(row -> {
                    // Same projection as in getProposal: only the proposal columns go into the
                    // DTO, and the aliased status name is copied in afterwards.
                    ProposalDTO dto = row.into(Proposal.PROPOSAL).into(ProposalDTO.class);
                    dto.setArchiveStatusName(row.get(archiveStatusNameField));
                    return dto;
                });
    }

    /**
     * Archived proposals of the workspace, with no row limit.
     */
    public List<ProposalListItem> getProposalsForListViewArchived(int workspaceId, String sortColumn, String sortDirection) {
        return getProposals(workspaceId, sortColumn, sortDirection, true);
    }
}
