/*
 * Builds a jOOQ condition that keeps a document row only when it is linked to the given workspace
 * through a link table and its parent record. Each of the four paths is an EXISTS subquery that
 * joins a link table to its parent and filters on the parent's workspace id. The subqueries are
 * correlated with NEXTGEN_DOCUMENT.ID, so the condition only works inside a query that selects
 * from NEXTGEN_DOCUMENT.
 */
package com.calvitra.technicalalignment.repository;

import static com.calvitra.documentstore.db.tables.Contract.CONTRACT;
import static com.calvitra.documentstore.db.tables.ContractDocs.CONTRACT_DOCS;
import static com.calvitra.documentstore.db.tables.MiscAnalysis.MISC_ANALYSIS;
import static com.calvitra.documentstore.db.tables.MiscAnalysisDocs.MISC_ANALYSIS_DOCS;
import static com.calvitra.documentstore.db.tables.NextgenDocument.NEXTGEN_DOCUMENT;
import static com.calvitra.documentstore.db.tables.Opportunity.OPPORTUNITY;
import static com.calvitra.documentstore.db.tables.OpportunityDocs.OPPORTUNITY_DOCS;
import static com.calvitra.documentstore.db.tables.Proposal.PROPOSAL;
import static com.calvitra.documentstore.db.tables.ProposalDocs.PROPOSAL_DOCS;

import com.calvitra.nextgen.miscanalysis.repository.MiscAnalysisRepository;

import org.jooq.Condition;
import org.jooq.impl.DSL;

/**
 * Predicate that decides whether a document row is reachable from a workspace
 * through at least one of the four reference paths (Opportunity, Proposal, Contract, MiscAnalysis).
 */
final class WorkspaceDocumentReachability {

    /**
     * Private so no instances exist; the class is used only through its static method.
     */
    private WorkspaceDocumentReachability() {
    }

    /**
     * Builds a condition that is true when the outer query's {@code NEXTGEN_DOCUMENT} row is reachable
     * from {@code workspaceId} via any of the four parent-reference paths. Deleted misc analyses are
     * not counted.
     */
    static Condition reachableFromWorkspace(Integer workspaceId) {
        // The branches are ORed EXISTS checks, so a document linked through several paths still
        // counts once and no outer rows are duplicated. For example, a document linked only to a
        // proposal in workspace 7 matches reachableFromWorkspace(7) through the second branch. A
        // document linked only to a misc analysis that fails NOT_DELETED matches no branch.
        return DSL.or(
                DSL.exists(DSL.selectOne()
                        .from(OPPORTUNITY_DOCS)
                        .join(OPPORTUNITY).on(OPPORTUNITY.ID.eq(OPPORTUNITY_DOCS.OPPORTUNITY_ID))
                        .where(OPPORTUNITY_DOCS.NEXTGEN_DOCUMENT_ID.eq(NEXTGEN_DOCUMENT.ID))
                        .and(OPPORTUNITY.WORKSPACE_ID.eq(workspaceId))),
                DSL.exists(DSL.selectOne()
                        .from(PROPOSAL_DOCS)
                        .join(PROPOSAL).on(PROPOSAL.ID.eq(PROPOSAL_DOCS.PROPOSAL_ID))
                        .where(PROPOSAL_DOCS.NEXTGEN_DOCUMENT_ID.eq(NEXTGEN_DOCUMENT.ID))
                        .and(PROPOSAL.WORKSPACE_ID.eq(workspaceId))),
                DSL.exists(DSL.selectOne()
                        .from(CONTRACT_DOCS)
                        .join(CONTRACT).on(CONTRACT.ID.eq(CONTRACT_DOCS.CONTRACT_ID))
                        .where(CONTRACT_DOCS.NEXTGEN_DOCUMENT_ID.eq(NEXTGEN_DOCUMENT.ID))
                        .and(CONTRACT.WORKSPACE_ID.eq(workspaceId))),
                DSL.exists(DSL.selectOne()
                        .from(MISC_ANALYSIS_DOCS)
                        .join(MISC_ANALYSIS).on(MISC_ANALYSIS.ID.eq(MISC_ANALYSIS_DOCS.MISC_ANALYSIS_ID))
                        .where(MISC_ANALYSIS_DOCS.NEXTGEN_DOCUMENT_ID.eq(NEXTGEN_DOCUMENT.ID))
                        .and(MISC_ANALYSIS.WORKSPACE_ID.eq(workspaceId))
                        .and(MiscAnalysisRepository.NOT_DELETED)));
    }
}
