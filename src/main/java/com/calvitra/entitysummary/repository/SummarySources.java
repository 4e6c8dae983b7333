/*
 * Maps each summary entity type to one fixed SummarySource. The source names the owner table and
 * its workspace column, the report link tables, the matrix shred column, the outline and technical
 * alignment owner types, and a query that yields candidate document ids. All sources are immutable
 * constants built when the class loads and handed out only through `of`. Document id queries are
 * lambdas over a DSL context, so nothing runs until a caller supplies the context, workspace and
 * entity id.
 */
package com.calvitra.entitysummary.repository;

import com.calvitra.documentstore.db.enums.TaOwnerType;
import com.calvitra.entitysummary.type.SummaryEntityType;
import com.calvitra.proposaloutline.owner.OutlineOwnerType;

import static com.calvitra.documentstore.db.Tables.*;
import static org.jooq.impl.DSL.noCondition;

final class SummarySources {

    /**
     * The third OwnerScope argument is an extra filter on the owner row. noCondition() adds no
     * restriction, so only misc analyses are narrowed, to rows whose DELETED flag is false.
     */
    private static final SummarySource.OwnerScope OPPORTUNITY_OWNER = new SummarySource.OwnerScope(
            OPPORTUNITY.ID,
            OPPORTUNITY.WORKSPACE_ID,
            noCondition()
    );
    private static final SummarySource.OwnerScope PROPOSAL_OWNER = new SummarySource.OwnerScope(
            PROPOSAL.ID,
            PROPOSAL.WORKSPACE_ID,
            noCondition()
    );
    private static final SummarySource.OwnerScope CONTRACT_OWNER = new SummarySource.OwnerScope(
            CONTRACT.ID,
            CONTRACT.WORKSPACE_ID,
            noCondition()
    );
    private static final SummarySource.OwnerScope MISC_ANALYSIS_OWNER = new SummarySource.OwnerScope(
            MISC_ANALYSIS.ID,
            MISC_ANALYSIS.WORKSPACE_ID,
            MISC_ANALYSIS.DELETED.eq(false)
    );

    /**
     * Opportunities have no acronym report link, so the third ReportLinks entry is null; they pass
     * a technical alignment owner type but null for the outline owner type.
     */
    private static final SummarySource OPPORTUNITY_SOURCE = new SummarySource(
            OPPORTUNITY_OWNER,
            new SummarySource.ReportLinks(
                    new SummarySource.EntityLink(OPPORTUNITY_SHREDDING.OPPORTUNITY_ID, OPPORTUNITY_SHREDDING.SHREDDING_REPORT_ID),
                    new SummarySource.EntityLink(OPPORTUNITY_AMENDMENT.OPPORTUNITY_ID, OPPORTUNITY_AMENDMENT.AMENDMENT_REPORT_ID),
                    null
            ),
            MATRIX_SHRED.OPPORTUNITY_ID,
            null,
            TaOwnerType.OPPORTUNITY,
            linkedDocuments(
                    OPPORTUNITY_OWNER,
                    new SummarySource.EntityLink(OPPORTUNITY_DOCS.OPPORTUNITY_ID, OPPORTUNITY_DOCS.NEXTGEN_DOCUMENT_ID)
            )
    );

    /**
     * Proposals pass an outline owner type but null for the technical alignment type, and their
     * candidate documents also include those of the parent opportunity.
     */
    private static final SummarySource PROPOSAL_SOURCE = new SummarySource(
            PROPOSAL_OWNER,
            new SummarySource.ReportLinks(
                    new SummarySource.EntityLink(PROPOSAL_SHREDDING.PROPOSAL_ID, PROPOSAL_SHREDDING.SHREDDING_REPORT_ID),
                    new SummarySource.EntityLink(PROPOSAL_AMENDMENT.PROPOSAL_ID, PROPOSAL_AMENDMENT.AMENDMENT_REPORT_ID),
                    new SummarySource.EntityLink(PROPOSAL_ACRONYM.PROPOSAL_ID, PROPOSAL_ACRONYM.ACRONYM_REPORT_ID)
            ),
            MATRIX_SHRED.PROPOSAL_ID,
            OutlineOwnerType.PROPOSAL,
            null,
            proposalAndOpportunityDocuments()
    );

    /**
     * Contracts pass null for both the outline and the technical alignment owner types, and they
     * have no acronym link.
     */
    private static final SummarySource CONTRACT_SOURCE = new SummarySource(
            CONTRACT_OWNER,
            new SummarySource.ReportLinks(
                    new SummarySource.EntityLink(CONTRACT_SHREDDING.CONTRACT_ID, CONTRACT_SHREDDING.SHREDDING_REPORT_ID),
                    new SummarySource.EntityLink(CONTRACT_AMENDMENT.CONTRACT_ID, CONTRACT_AMENDMENT.AMENDMENT_REPORT_ID),
                    null
            ),
            MATRIX_SHRED.CONTRACT_ID,
            null,
            null,
            linkedDocuments(
                    CONTRACT_OWNER,
                    new SummarySource.EntityLink(CONTRACT_DOCS.CONTRACT_ID, CONTRACT_DOCS.NEXTGEN_DOCUMENT_ID)
            )
    );

    /**
     * This is the only source with all three report links and both owner types; because
     * linkedDocuments reuses MISC_ANALYSIS_OWNER, documents of deleted misc analyses are excluded
     * too.
     */
    private static final SummarySource MISC_ANALYSIS_SOURCE = new SummarySource(
            MISC_ANALYSIS_OWNER,
            new SummarySource.ReportLinks(
                    new SummarySource.EntityLink(MISC_ANALYSIS_SHREDDING.MISC_ANALYSIS_ID, MISC_ANALYSIS_SHREDDING.SHREDDING_REPORT_ID),
                    new SummarySource.EntityLink(MISC_ANALYSIS_AMENDMENT.MISC_ANALYSIS_ID, MISC_ANALYSIS_AMENDMENT.AMENDMENT_REPORT_ID),
                    new SummarySource.EntityLink(MISC_ANALYSIS_ACRONYM.MISC_ANALYSIS_ID, MISC_ANALYSIS_ACRONYM.ACRONYM_REPORT_ID)
            ),
            MATRIX_SHRED.MISC_ANALYSIS_ID,
            OutlineOwnerType.MISC_ANALYSIS,
            TaOwnerType.MISC_ANALYSIS,
            linkedDocuments(
                    MISC_ANALYSIS_OWNER,
                    new SummarySource.EntityLink(MISC_ANALYSIS_DOCS.MISC_ANALYSIS_ID, MISC_ANALYSIS_DOCS.NEXTGEN_DOCUMENT_ID)
            )
    );

    private SummarySources() {
    }

    /**
     * The switch expression has no default, so adding a SummaryEntityType constant without a case
     * here fails compilation instead of returning null.
     */
    static SummarySource of(SummaryEntityType entityType) {
        return switch (entityType) {
            case OPPORTUNITY -> OPPORTUNITY_SOURCE;
            case PROPOSAL -> PROPOSAL_SOURCE;
            case CONTRACT -> CONTRACT_SOURCE;
            case MISC_ANALYSIS -> MISC_ANALYSIS_SOURCE;
        };
    }

    /**
     * Joins the link table to the owner table on the owner id, so the owner scope's filter, such
     * as the deleted flag, also limits which document ids come back.
     */
    private static SummarySource.CandidateDocuments linkedDocuments(SummarySource.OwnerScope owner,
                                                                   SummarySource.EntityLink link) {
        return (dsl, workspaceId, entityId) -> dsl.select(link.targetId())
                .from(link.table())
                .join(owner.table())
                .on(owner.id().eq(link.ownerId()))
                .where(owner.matches(workspaceId, entityId));
    }

    private static SummarySource.CandidateDocuments proposalAndOpportunityDocuments() {
        var proposalDocuments = linkedDocuments(
                PROPOSAL_OWNER,
                new SummarySource.EntityLink(PROPOSAL_DOCS.PROPOSAL_ID, PROPOSAL_DOCS.NEXTGEN_DOCUMENT_ID)
        );

        // Selects documents of the opportunity that the proposal points to through
        // PROPOSAL.OPPORTUNITY_ID, filtered by the proposal's own scope, then adds the proposal's
        // own documents; SQL UNION drops duplicates, so a document linked to both appears once.
        return (dsl, workspaceId, entityId) -> dsl.select(OPPORTUNITY_DOCS.NEXTGEN_DOCUMENT_ID)
                .from(OPPORTUNITY_DOCS)
                .join(PROPOSAL)
                .on(PROPOSAL.OPPORTUNITY_ID.eq(OPPORTUNITY_DOCS.OPPORTUNITY_ID))
                .where(PROPOSAL_OWNER.matches(workspaceId, entityId))
                .union(proposalDocuments.ids(dsl, workspaceId, entityId));
    }
}
