/*
 * Stores a proposal's copy of its UK tender opportunity details in PROPOSAL_DETAILS_OCDS. Workspace-scoped reads
 * join PROPOSAL.
 */
package com.calvitra.nextgen.repository;

import static com.calvitra.documentstore.db.Tables.OPPORTUNITY;
import static com.calvitra.documentstore.db.Tables.PROPOSAL;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_DETAILS_OCDS;
import static com.calvitra.documentstore.db.Tables.PROPOSAL_DETAILS_OCDS;

import com.calvitra.nextgen.domain.OpportunityDTO;
import com.calvitra.nextgen.dto.ProposalDTO;
import com.calvitra.nextgen.dto.ProposalDetailsDTO;
import com.calvitra.nextgen.dto.ProposalFullDTO;

import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.jooq.Record;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

/**
 * Implements the OCDS kind of proposal details. Four tender columns are copied from the
 * opportunity when the proposal is created, but only the proposal id is read back into the details
 * object.
 */
@Repository
@RequiredArgsConstructor
public class ProposalDetailsOcdsRepository implements ProposalDetailsRepository {

    private final DSLContext dslContext;

    @Override
    public void createProposalDetails(int workspaceId, int opportunityId, int proposalId) {
        // Insert-from-select copies the opportunity's submission deadline, estimated value,
        // currency and buyer name under the new proposal id. The OPPORTUNITY join checks the
        // workspace. An opportunity from another workspace, or one with no OCDS detail row, gives
        // an empty select, so nothing is inserted and no error is raised. Each matching detail row
        // gives one inserted row.
        dslContext.insertInto(PROPOSAL_DETAILS_OCDS, PROPOSAL_DETAILS_OCDS.PROPOSAL_ID, PROPOSAL_DETAILS_OCDS.SUBMISSION_DEADLINE, PROPOSAL_DETAILS_OCDS.ESTIMATED_VALUE, PROPOSAL_DETAILS_OCDS.CURRENCY, PROPOSAL_DETAILS_OCDS.BUYER_NAME)
                .select(DSL.select(DSL.val(proposalId), OPPORTUNITY_DETAILS_OCDS.SUBMISSION_DEADLINE, OPPORTUNITY_DETAILS_OCDS.ESTIMATED_VALUE, OPPORTUNITY_DETAILS_OCDS.CURRENCY, OPPORTUNITY_DETAILS_OCDS.BUYER_NAME)
                        .from(OPPORTUNITY_DETAILS_OCDS)
                        .join(OPPORTUNITY).on(OPPORTUNITY.ID.eq(OPPORTUNITY_DETAILS_OCDS.OPPORTUNITY_ID))
                        .where(OPPORTUNITY_DETAILS_OCDS.OPPORTUNITY_ID.eq(opportunityId))
                        .and(OPPORTUNITY.WORKSPACE_ID.eq(workspaceId)))
                .execute();
    }

    @Override
    public ProposalDetailsDTO getProposalDetails(int workspaceId, int proposalId) {
        // The PROPOSAL join limits the lookup to proposals of the given workspace, so a proposal
        // of another workspace returns null just like a missing row. fetchOptional throws if more
        // than one detail row matches.
        return dslContext.select(PROPOSAL_DETAILS_OCDS.fields())
                .from(PROPOSAL_DETAILS_OCDS)
                .join(PROPOSAL).on(PROPOSAL.ID.eq(PROPOSAL_DETAILS_OCDS.PROPOSAL_ID))
                .where(PROPOSAL_DETAILS_OCDS.PROPOSAL_ID.eq(proposalId))
                .and(PROPOSAL.WORKSPACE_ID.eq(workspaceId))
                .fetchOptional(this::toDetails)
                .orElse(null);
    }

    @Override
    public void deleteProposalDetails(int proposalId) {
        // Deletes by proposal id alone, with no workspace check. A proposal with no row is a
        // no-op.
        dslContext.deleteFrom(PROPOSAL_DETAILS_OCDS).where(PROPOSAL_DETAILS_OCDS.PROPOSAL_ID.eq(proposalId)).execute();
    }

    @Override
    public Stream<ProposalFullDTO> streamAllByOpportunity(Integer opportunityId) {
        // The inner joins keep only proposals that have an OCDS detail row, in proposal id order.
        // Each record is split three ways: PROPOSAL fields into ProposalDTO, detail fields through
        // toDetails, and OPPORTUNITY fields into OpportunityDTO. fetchStream keeps a database
        // cursor open until the stream is closed.
        return dslContext.select(PROPOSAL.fields()).select(PROPOSAL_DETAILS_OCDS.fields()).select(OPPORTUNITY.fields())
                .from(PROPOSAL)
                .join(PROPOSAL_DETAILS_OCDS).on(PROPOSAL_DETAILS_OCDS.PROPOSAL_ID.eq(PROPOSAL.ID))
                .join(OPPORTUNITY).on(OPPORTUNITY.ID.eq(PROPOSAL.OPPORTUNITY_ID))
                .where(PROPOSAL.OPPORTUNITY_ID.eq(opportunityId))
                .orderBy(PROPOSAL.ID)
                .fetchStream()
                .map(r -> new ProposalFullDTO(r.into(PROPOSAL).into(ProposalDTO.class), toDetails(r),
                        r.into(OPPORTUNITY).into(OpportunityDTO.class)));
    }

    @Override
    public void updateProposalDetails(ProposalDetailsDTO details) {
        // The copy of UK tender details is refreshed from the opportunity when its proposal starts;
        // no field of it is edited through a details object.
    }

    /**
     * Shared by getProposalDetails and streamAllByOpportunity. The record must carry
     * PROPOSAL_DETAILS_OCDS.PROPOSAL_ID, which both queries select.
     */
    private ProposalDetailsDTO toDetails(Record r) {
        ProposalDetailsDTO details = new ProposalDetailsDTO();
        details.setProposalId(r.get(PROPOSAL_DETAILS_OCDS.PROPOSAL_ID));
        return details;
    }
}
