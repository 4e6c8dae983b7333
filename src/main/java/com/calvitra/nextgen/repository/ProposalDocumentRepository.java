/*
 * Reads, deletes and locks documents that are linked to proposals through the proposal_docs join
 * table, always scoped by the workspace of the owning proposal. The list queries start from one of
 * two shared select builders, join the link table, the proposal and the document type tables, then
 * keep only rows passing hasCompletedProcessingStatus before mapping into NextgenDocument by
 * column name. The delete and lock methods instead check workspace ownership with IN or EXISTS
 * subqueries, so the document table is never joined directly in those statements. The class holds
 * no state besides the injected DSLContext, so calls need no particular order.
 */
package com.calvitra.nextgen.repository;

import static com.calvitra.documentstore.db.tables.DocumentType.DOCUMENT_TYPE;
import static com.calvitra.documentstore.db.tables.NextgenDocument.NEXTGEN_DOCUMENT;
import static com.calvitra.documentstore.db.tables.NextgenDocumentTypes.NEXTGEN_DOCUMENT_TYPES;
import static com.calvitra.documentstore.db.tables.OpportunityDocs.OPPORTUNITY_DOCS;
import static com.calvitra.documentstore.db.tables.ProposalDocs.PROPOSAL_DOCS;
import static com.calvitra.nextgen.repository.NextgenDocumentRepository.hasCompletedProcessingStatus;
import static org.jooq.impl.DSL.field;
import static org.jooq.impl.DSL.lower;

import com.calvitra.documentstore.db.tables.Opportunity;
import com.calvitra.documentstore.db.tables.Proposal;
import com.calvitra.nextgen.dto.NextgenDocument;
import com.calvitra.nextgen.dto.NextgenDocumentLockSummary;

import java.time.LocalDateTime;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.jooq.SelectJoinStep;
import org.jooq.SortField;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

/**
 * Lombok builds the constructor for the final dslContext field, which Spring injects.
 */
@Repository
@RequiredArgsConstructor
public class ProposalDocumentRepository {

    /**
     * Postgres template that turns the creation timestamp into a day-only text value shaped
     * year-month-day, so the time part is dropped.
     */
    private static final String TO_CHAR_DATE_FORMAT = "to_char({0}, 'YYYY-MM-DD')";
    /**
     * Postgres octet_length on the content column gives the stored size in bytes, not characters,
     * returned as a Long.
     */
    private static final String OCTET_LENGTH_TEMPLATE = "octet_length({0})";
    /**
     * into(NextgenDocument.class) matches result columns by name, so these aliases decide which
     * DTO properties the derived and renamed columns fill.
     */
    private static final String UPLOAD_DATE_ALIAS = "uploadDate";
    private static final String UPLOADED_BY_ALIAS = "uploadedBy";
    private static final String FILE_SIZE_ALIAS = "fileSize";
    private static final String ORIGIN_NAME_ALIAS = "originName";
    /**
     * Compared case-insensitively against the caller's orderBy in documentOrderBy; any other
     * value, including null, gives name ordering.
     */
    private static final String ORDER_BY_LAST_UPDATED = "lastUpdated";

    /**
     * Every query and update in this class runs through this context, so they share its connection
     * and transaction settings.
     */
    private final DSLContext dslContext;

    /**
     * Convenience overload that applies no row limit and the default name ordering.
     */
    public List<NextgenDocument> findProposalDocumentsByWorkspaceAndOpportunityId(
            Integer workspaceId,
            Integer opportunityId) {
        return findProposalDocumentsByWorkspaceAndOpportunityId(
                workspaceId,
                opportunityId,
                null,
                null);
    }

    public List<NextgenDocument> findProposalDocumentsByWorkspaceAndOpportunityId(
            Integer workspaceId,
            Integer opportunityId,
            Integer limit,
            String orderBy) {
        // Inner joins drop documents with no proposal link or no document type, and a document
        // carrying several types comes back once per type.
        var orderedQuery = selectFromNextGenDocumentFields()
                .join(PROPOSAL_DOCS)
                .on(NEXTGEN_DOCUMENT.ID.eq(PROPOSAL_DOCS.NEXTGEN_DOCUMENT_ID))
                .join(Proposal.PROPOSAL)
                .on(PROPOSAL_DOCS.PROPOSAL_ID.eq(Proposal.PROPOSAL.ID))
                .join(NEXTGEN_DOCUMENT_TYPES)
                .on(NEXTGEN_DOCUMENT_TYPES.NEXTGEN_DOCUMENT_ID.eq(NEXTGEN_DOCUMENT.ID))
                .join(DOCUMENT_TYPE)
                .on(DOCUMENT_TYPE.ID.eq(NEXTGEN_DOCUMENT_TYPES.DOCUMENT_TYPE_ID))
                .where(Proposal.PROPOSAL.WORKSPACE_ID.eq(workspaceId))
                .and(Proposal.PROPOSAL.OPPORTUNITY_ID.eq(opportunityId))
                .and(hasCompletedProcessingStatus(dslContext))
                .orderBy(documentOrderBy(orderBy));
        // A null limit leaves the query unbounded; a limit of 5 after ordering returns the first
        // five rows of the chosen sort, counting each document-type row separately.
        return (limit != null ? orderedQuery.limit(limit) : orderedQuery)
                .fetch()
                .into(NextgenDocument.class);
    }

    /**
     * Like the opportunity query above but also returns the proposal id as originId, always in
     * name order and without a limit.
     */
    public List<NextgenDocument> findProposalDocumentsWithOriginByWorkspaceAndOpportunityId(
            Integer workspaceId,
            Integer opportunityId) {
        // The column list is written out here rather than taken from
        // selectFromNextGenDocumentFieldsWithOriginInfo, so no proposal title is selected.
        return dslContext
                .select(
                        NEXTGEN_DOCUMENT.ID,
                        NEXTGEN_DOCUMENT.NAME,
                        DOCUMENT_TYPE.NAME.as("type"),
                        field(TO_CHAR_DATE_FORMAT, String.class, NEXTGEN_DOCUMENT.CREATION_DATE).as(UPLOAD_DATE_ALIAS),
                        NEXTGEN_DOCUMENT.CREATION_DATE,
                        NEXTGEN_DOCUMENT.CREATED_BY.as(UPLOADED_BY_ALIAS),
                        NEXTGEN_DOCUMENT.SOURCE,
                        NEXTGEN_DOCUMENT.WORD_COUNT,
                        field(OCTET_LENGTH_TEMPLATE, Long.class, NEXTGEN_DOCUMENT.CONTENT).as(FILE_SIZE_ALIAS),
                        Proposal.PROPOSAL.ID.as("originId"))
                .from(NEXTGEN_DOCUMENT)
                .join(PROPOSAL_DOCS)
                .on(NEXTGEN_DOCUMENT.ID.eq(PROPOSAL_DOCS.NEXTGEN_DOCUMENT_ID))
                .join(Proposal.PROPOSAL)
                .on(PROPOSAL_DOCS.PROPOSAL_ID.eq(Proposal.PROPOSAL.ID))
                .join(NEXTGEN_DOCUMENT_TYPES)
                .on(NEXTGEN_DOCUMENT_TYPES.NEXTGEN_DOCUMENT_ID.eq(NEXTGEN_DOCUMENT.ID))
                .join(DOCUMENT_TYPE)
                .on(DOCUMENT_TYPE.ID.eq(NEXTGEN_DOCUMENT_TYPES.DOCUMENT_TYPE_ID))
                .where(Proposal.PROPOSAL.WORKSPACE_ID.eq(workspaceId))
                .and(Proposal.PROPOSAL.OPPORTUNITY_ID.eq(opportunityId))
                .and(hasCompletedProcessingStatus(dslContext))
                .orderBy(lower(NEXTGEN_DOCUMENT.NAME).collate("C").asc(), lower(DOCUMENT_TYPE.NAME).collate("C").asc())
                .fetch()
                .into(NextgenDocument.class);
    }

    /**
     * Convenience overload for a single proposal, with no limit and name ordering.
     */
    public List<NextgenDocument> findProposalDocumentsByWorkspaceAndProposalId(
            Integer workspaceId,
            Integer proposalId) {
        return findProposalDocumentsByWorkspaceAndProposalId(
                workspaceId,
                proposalId,
                null,
                null);
    }

    /**
     * Unlike the opportunity variant, this filters on the proposal's own id, but the workspace
     * check still applies, so a proposal id from another workspace yields an empty list.
     */
    public List<NextgenDocument> findProposalDocumentsByWorkspaceAndProposalId(
            Integer workspaceId,
            Integer proposalId,
            Integer limit,
            String orderBy) {
        var orderedQuery = selectFromNextGenDocumentFields()
                .join(PROPOSAL_DOCS)
                .on(NEXTGEN_DOCUMENT.ID.eq(PROPOSAL_DOCS.NEXTGEN_DOCUMENT_ID))
                .join(Proposal.PROPOSAL)
                .on(PROPOSAL_DOCS.PROPOSAL_ID.eq(Proposal.PROPOSAL.ID))
                .join(NEXTGEN_DOCUMENT_TYPES)
                .on(NEXTGEN_DOCUMENT_TYPES.NEXTGEN_DOCUMENT_ID.eq(NEXTGEN_DOCUMENT.ID))
                .join(DOCUMENT_TYPE)
                .on(DOCUMENT_TYPE.ID.eq(NEXTGEN_DOCUMENT_TYPES.DOCUMENT_TYPE_ID))
                .where(Proposal.PROPOSAL.WORKSPACE_ID.eq(workspaceId))
                .and(Proposal.PROPOSAL.ID.eq(proposalId))
                .and(hasCompletedProcessingStatus(dslContext))
                .orderBy(documentOrderBy(orderBy));
        return (limit != null ? orderedQuery.limit(limit) : orderedQuery)
                .fetch()
                .into(NextgenDocument.class);
    }

    /**
     * Returns lock state and the user who last set it for every document of one proposal in the
     * workspace.
     */
    public List<NextgenDocumentLockSummary> findProposalDocumentLockSummaries(
            Integer workspaceId,
            Integer proposalId) {
        // No type join and no processing-status filter here, so documents that are still
        // processing or have no type are included, each appearing once per proposal link; rows are
        // unordered.
        return dslContext
                .select(
                        NEXTGEN_DOCUMENT.ID,
                        NEXTGEN_DOCUMENT.NAME,
                        NEXTGEN_DOCUMENT.LOCKED,
                        NEXTGEN_DOCUMENT.UPDATED_BY)
                .from(NEXTGEN_DOCUMENT)
                .join(PROPOSAL_DOCS)
                .on(NEXTGEN_DOCUMENT.ID.eq(PROPOSAL_DOCS.NEXTGEN_DOCUMENT_ID))
                .join(Proposal.PROPOSAL)
                .on(PROPOSAL_DOCS.PROPOSAL_ID.eq(Proposal.PROPOSAL.ID))
                .where(Proposal.PROPOSAL.WORKSPACE_ID.eq(workspaceId))
                .and(Proposal.PROPOSAL.ID.eq(proposalId))
                .fetchInto(NextgenDocumentLockSummary.class);
    }

    /**
     * Lists every completed proposal document in the workspace, each tagged with its proposal id
     * and title, sorted by lowercased name alone.
     */
    public List<NextgenDocument> findAllProposalDocumentsByWorkspace(Integer workspaceId) {
        return selectFromNextGenDocumentFieldsWithOriginInfo()
                .join(PROPOSAL_DOCS)
                .on(NEXTGEN_DOCUMENT.ID.eq(PROPOSAL_DOCS.NEXTGEN_DOCUMENT_ID))
                .join(Proposal.PROPOSAL)
                .on(PROPOSAL_DOCS.PROPOSAL_ID.eq(Proposal.PROPOSAL.ID))
                .join(NEXTGEN_DOCUMENT_TYPES)
                .on(NEXTGEN_DOCUMENT_TYPES.NEXTGEN_DOCUMENT_ID.eq(NEXTGEN_DOCUMENT.ID))
                .join(DOCUMENT_TYPE)
                .on(DOCUMENT_TYPE.ID.eq(NEXTGEN_DOCUMENT_TYPES.DOCUMENT_TYPE_ID))
                .where(Proposal.PROPOSAL.WORKSPACE_ID.eq(workspaceId))
                .and(hasCompletedProcessingStatus(dslContext))
                .orderBy(lower(NEXTGEN_DOCUMENT.NAME).collate("C").asc())
                .fetch()
                .into(NextgenDocument.class);
    }

    /**
     * Returns the number of rows deleted: 1 when the document belongs to a proposal in the given
     * workspace, otherwise 0.
     */
    public int deleteProposalNextgenDocumentByIdAndWorkspaceId(Integer id, int workspaceId) {
        // The subquery limits the delete to ids linked to a proposal in this workspace, so an id
        // from another workspace or one linked only to an opportunity is left untouched.
        return dslContext
                .deleteFrom(NEXTGEN_DOCUMENT)
                .where(NEXTGEN_DOCUMENT.ID.eq(id))
                .and(NEXTGEN_DOCUMENT.ID.in(
                        dslContext
                                .select(PROPOSAL_DOCS.NEXTGEN_DOCUMENT_ID)
                                .from(PROPOSAL_DOCS)
                                .join(Proposal.PROPOSAL)
                                .on(PROPOSAL_DOCS.PROPOSAL_ID.eq(Proposal.PROPOSAL.ID))
                                .where(Proposal.PROPOSAL.WORKSPACE_ID.eq(workspaceId))
                                .and(PROPOSAL_DOCS.NEXTGEN_DOCUMENT_ID.eq(id))))
                .execute();
    }

    /**
     * Bulk form of the scoped delete; the result counts only the ids that passed the workspace
     * check, so passing three ids of which one is foreign returns 2.
     */
    public int deleteNextgenDocumentsByIdsAndWorkspace(
            Integer workspaceId,
            List<Integer> nextgenDocumentIds) {
        // jOOQ renders an IN over an empty collection as a false condition, so an empty id list
        // deletes nothing.
        return dslContext
                .deleteFrom(NEXTGEN_DOCUMENT)
                .where(NEXTGEN_DOCUMENT.ID.in(
                        dslContext
                                .select(PROPOSAL_DOCS.NEXTGEN_DOCUMENT_ID)
                                .from(PROPOSAL_DOCS)
                                .join(Proposal.PROPOSAL)
                                .on(PROPOSAL_DOCS.PROPOSAL_ID.eq(Proposal.PROPOSAL.ID))
                                .where(Proposal.PROPOSAL.WORKSPACE_ID.eq(workspaceId)
                                        .and(PROPOSAL_DOCS.NEXTGEN_DOCUMENT_ID.in(nextgenDocumentIds)))))
                .execute();
    }

    /**
     * Locking records the user and the current time; unlocking clears both, so an unlocked row
     * always has null UPDATED_BY and LAST_UPDATED after this call.
     */
    public NextgenDocument updateProposalDocumentLock(Integer documentId, boolean locked, String userName, Integer workspaceId) {
        // The OR of two EXISTS checks accepts a document linked either to a proposal or to an
        // opportunity in the workspace, and returning the updated row means the caller sees the
        // stored values without a second query.
        return dslContext
                .update(NEXTGEN_DOCUMENT)
                .set(NEXTGEN_DOCUMENT.LOCKED, locked)
                .set(NEXTGEN_DOCUMENT.UPDATED_BY, locked ? userName : null)
                .set(NEXTGEN_DOCUMENT.LAST_UPDATED, locked ? LocalDateTime.now() : null)
                .where(NEXTGEN_DOCUMENT.ID.eq(documentId))
                .and(DSL.or(
                        DSL.exists(dslContext.selectOne()
                                .from(PROPOSAL_DOCS)
                                .join(Proposal.PROPOSAL).on(Proposal.PROPOSAL.ID.eq(PROPOSAL_DOCS.PROPOSAL_ID))
                                .where(PROPOSAL_DOCS.NEXTGEN_DOCUMENT_ID.eq(documentId))
                                .and(Proposal.PROPOSAL.WORKSPACE_ID.eq(workspaceId))),
                        DSL.exists(dslContext.selectOne()
                                .from(OPPORTUNITY_DOCS)
                                .join(Opportunity.OPPORTUNITY).on(Opportunity.OPPORTUNITY.ID.eq(OPPORTUNITY_DOCS.OPPORTUNITY_ID))
                                .where(OPPORTUNITY_DOCS.NEXTGEN_DOCUMENT_ID.eq(documentId))
                                .and(Opportunity.OPPORTUNITY.WORKSPACE_ID.eq(workspaceId)))))
                .returningResult(NEXTGEN_DOCUMENT.fields())
                .fetchOne()
                .into(NextgenDocument.class);
    }

    /**
     * Sets the lock flag on every proposal-linked document whose UPDATED_BY equals lockedBy, in
     * every workspace, and returns the row count.
     */
    public int updateAllProposalDocumentLocks(String lockedBy, boolean locked) {
        // With locked false the same user filter matches the rows first, then UPDATED_BY and
        // LAST_UPDATED are cleared in that statement, so a second identical unlock call matches
        // nothing and returns 0.
        return dslContext
                .update(NEXTGEN_DOCUMENT)
                .set(NEXTGEN_DOCUMENT.LOCKED, locked)
                .set(NEXTGEN_DOCUMENT.UPDATED_BY, locked ? lockedBy : null)
                .set(NEXTGEN_DOCUMENT.LAST_UPDATED, locked ? LocalDateTime.now() : null)
                .where(NEXTGEN_DOCUMENT.UPDATED_BY.eq(lockedBy))
                .and(DSL.exists(dslContext.selectOne()
                        .from(PROPOSAL_DOCS)
                        .join(Proposal.PROPOSAL).on(Proposal.PROPOSAL.ID.eq(PROPOSAL_DOCS.PROPOSAL_ID))
                        .where(PROPOSAL_DOCS.NEXTGEN_DOCUMENT_ID.eq(NEXTGEN_DOCUMENT.ID))))
                .execute();
    }

    /**
     * Clears every lock on proposal-linked documents across all workspaces; opportunity-only
     * documents keep their locks.
     */
    public void resetAllProposalDocumentLocks() {
        // The LOCKED filter skips rows that are already unlocked, and the casts tell jOOQ which
        // set overload to use for the null values.
        dslContext
                .update(NEXTGEN_DOCUMENT)
                .set(NEXTGEN_DOCUMENT.LOCKED, false)
                .set(NEXTGEN_DOCUMENT.UPDATED_BY, (String) null)
                .set(NEXTGEN_DOCUMENT.LAST_UPDATED, (LocalDateTime) null)
                .where(NEXTGEN_DOCUMENT.LOCKED.eq(true))
                .and(DSL.exists(dslContext.selectOne()
                        .from(PROPOSAL_DOCS)
                        .join(Proposal.PROPOSAL).on(Proposal.PROPOSAL.ID.eq(PROPOSAL_DOCS.PROPOSAL_ID))
                        .where(PROPOSAL_DOCS.NEXTGEN_DOCUMENT_ID.eq(NEXTGEN_DOCUMENT.ID))))
                .execute();
    }

    /**
     * Base select shared by the two limited queries; callers must add the joins to PROPOSAL_DOCS,
     * NEXTGEN_DOCUMENT_TYPES and DOCUMENT_TYPE, since DOCUMENT_TYPE.NAME is selected before any
     * join exists.
     */
    private SelectJoinStep<?> selectFromNextGenDocumentFields() {
        return dslContext
                .select(
                        NEXTGEN_DOCUMENT.ID,
                        NEXTGEN_DOCUMENT.NAME,
                        DOCUMENT_TYPE.NAME.as("type"),
                        field(TO_CHAR_DATE_FORMAT, String.class, NEXTGEN_DOCUMENT.CREATION_DATE).as(UPLOAD_DATE_ALIAS),
                        NEXTGEN_DOCUMENT.CREATION_DATE,
                        NEXTGEN_DOCUMENT.CREATED_BY.as(UPLOADED_BY_ALIAS),
                        NEXTGEN_DOCUMENT.SOURCE,
                        NEXTGEN_DOCUMENT.WORD_COUNT,
                        field(OCTET_LENGTH_TEMPLATE, Long.class, NEXTGEN_DOCUMENT.CONTENT).as(FILE_SIZE_ALIAS))
                .from(NEXTGEN_DOCUMENT);
    }

    /**
     * Same columns as selectFromNextGenDocumentFields plus the proposal id and title, so the
     * caller must also join Proposal.PROPOSAL.
     */
    private SelectJoinStep<?> selectFromNextGenDocumentFieldsWithOriginInfo() {
        return dslContext
                .select(
                        NEXTGEN_DOCUMENT.ID,
                        NEXTGEN_DOCUMENT.NAME,
                        DOCUMENT_TYPE.NAME.as("type"),
                        field(TO_CHAR_DATE_FORMAT, String.class, NEXTGEN_DOCUMENT.CREATION_DATE).as(UPLOAD_DATE_ALIAS),
                        NEXTGEN_DOCUMENT.CREATION_DATE,
                        NEXTGEN_DOCUMENT.CREATED_BY.as(UPLOADED_BY_ALIAS),
                        NEXTGEN_DOCUMENT.SOURCE,
                        NEXTGEN_DOCUMENT.WORD_COUNT,
                        field(OCTET_LENGTH_TEMPLATE, Long.class, NEXTGEN_DOCUMENT.CONTENT).as(FILE_SIZE_ALIAS),
                        Proposal.PROPOSAL.ID.as("originId"),
                        Proposal.PROPOSAL.TITLE.as(ORIGIN_NAME_ALIAS))
                .from(NEXTGEN_DOCUMENT);
    }

    /**
     * Builds the sort for the limited queries; it runs before the limit, so it decides which rows
     * survive.
     */
    private List<SortField<?>> documentOrderBy(String orderBy) {
        // A value of "lastUpdated" in any case sorts by creation date newest first with nulls
        // last, then by id descending so rows with equal dates keep a stable order across pages.
        if (ORDER_BY_LAST_UPDATED.equalsIgnoreCase(orderBy)) {
            return List.of(
                    NEXTGEN_DOCUMENT.CREATION_DATE.desc().nullsLast(),
                    NEXTGEN_DOCUMENT.ID.desc());
        }

        // Lowercasing with the C collation compares bytes, independent of the database locale:
        // "Zeta" and "alpha" become "zeta" and "alpha", so alpha comes first, and ties on name
        // fall back to the type name.
        return List.of(
                lower(NEXTGEN_DOCUMENT.NAME).collate("C").asc(),
                lower(DOCUMENT_TYPE.NAME).collate("C").asc());
    }
}
