/*
 * Maintains PROPOSAL_DOCS, the links between proposals and their nextgen documents, scoped to a
 * workspace through PROPOSAL where a workspace is given.
 */
package com.calvitra.nextgen.repository;

import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_DOCS;
import static com.calvitra.documentstore.db.Tables.PROPOSAL;
import static com.calvitra.documentstore.db.Tables.PROPOSAL_DOCS;

import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
public class ProposalDocsRepository {

    /**
     * Injected through the constructor Lombok generates for final fields.
     */
    private final DSLContext dslContext;

    public void createProposalDocumentLink(Integer proposalId, Integer documentId) {
        // A plain insert of one link with no workspace check; both ids are written as given.
        dslContext.insertInto(PROPOSAL_DOCS, PROPOSAL_DOCS.PROPOSAL_ID, PROPOSAL_DOCS.NEXTGEN_DOCUMENT_ID)
                .values(proposalId, documentId)
                .execute();
    }

    /**
     * Documents linked to the proposal and not also linked to its opportunity, which own them
     * otherwise.
     */
    public List<Integer> fetchProposalOnlyDocumentIds(int workspaceId, int proposalId) {
        // The NOT EXISTS subquery is correlated on the document id and checks OPPORTUNITY_DOCS as
        // a whole, not just this proposal's opportunity or workspace. So a document linked to any
        // opportunity is left out. A proposal outside the workspace gives an empty list.
        return dslContext.select(PROPOSAL_DOCS.NEXTGEN_DOCUMENT_ID)
                .from(PROPOSAL_DOCS)
                .join(PROPOSAL).on(PROPOSAL.ID.eq(PROPOSAL_DOCS.PROPOSAL_ID))
                .where(PROPOSAL.WORKSPACE_ID.eq(workspaceId))
                .and(PROPOSAL_DOCS.PROPOSAL_ID.eq(proposalId))
                .andNotExists(DSL.selectOne().from(OPPORTUNITY_DOCS)
                        .where(OPPORTUNITY_DOCS.NEXTGEN_DOCUMENT_ID.eq(PROPOSAL_DOCS.NEXTGEN_DOCUMENT_ID)))
                .fetch(PROPOSAL_DOCS.NEXTGEN_DOCUMENT_ID);
    }

    public Optional<Integer> findProposalIdByDocumentId(int workspaceId, Integer documentId) {
        // With no ORDER BY, limit 1 picks an arbitrary proposal when the document is linked to
        // several in the workspace. The result is empty when none is.
        return dslContext.select(PROPOSAL_DOCS.PROPOSAL_ID)
                .from(PROPOSAL_DOCS)
                .join(PROPOSAL).on(PROPOSAL.ID.eq(PROPOSAL_DOCS.PROPOSAL_ID))
                .where(PROPOSAL.WORKSPACE_ID.eq(workspaceId))
                .and(PROPOSAL_DOCS.NEXTGEN_DOCUMENT_ID.eq(documentId))
                .limit(1)
                .fetchOptional(PROPOSAL_DOCS.PROPOSAL_ID);
    }

    /** Ids of the documents linked to the proposal of the workspace. */
    public List<Integer> findDocumentIdsByProposalId(int workspaceId, int proposalId) {
        // Unlike fetchProposalOnlyDocumentIds, this keeps documents that are also linked to an
        // opportunity. The list is empty when the proposal belongs to another workspace.
        return dslContext.select(PROPOSAL_DOCS.NEXTGEN_DOCUMENT_ID)
                .from(PROPOSAL_DOCS)
                .join(PROPOSAL).on(PROPOSAL.ID.eq(PROPOSAL_DOCS.PROPOSAL_ID))
                .where(PROPOSAL.WORKSPACE_ID.eq(workspaceId))
                .and(PROPOSAL_DOCS.PROPOSAL_ID.eq(proposalId))
                .fetch(PROPOSAL_DOCS.NEXTGEN_DOCUMENT_ID);
    }
}
