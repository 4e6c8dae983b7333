/*
 * Stores a proposal's copy of its eBuy opportunity details in PROPOSAL_DETAILS_EBUY. Workspace-scoped reads
 * join PROPOSAL.
 */
package com.calvitra.nextgen.repository;

import static com.calvitra.documentstore.db.Tables.OPPORTUNITY;
import static com.calvitra.documentstore.db.Tables.PROPOSAL;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_DETAILS_EBUY;
import static com.calvitra.documentstore.db.Tables.PROPOSAL_DETAILS_EBUY;

import com.calvitra.nextgen.domain.OpportunityDTO;
import com.calvitra.nextgen.dto.ProposalDTO;
import com.calvitra.nextgen.dto.ProposalDetailsDTO;
import com.calvitra.nextgen.dto.ProposalDetailsEbuyDTO;
import com.calvitra.nextgen.dto.ProposalFullDTO;

import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.jooq.Record;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

/**
 * Each proposal gets one row, copied from its opportunity's eBuy details when the proposal is
 * created and edited separately from then on.
 */
@Repository
@RequiredArgsConstructor
public class ProposalDetailsEbuyRepository implements ProposalDetailsRepository {

    private final DSLContext dslContext;

    @Override
    public void createProposalDetails(int workspaceId, int opportunityId, int proposalId) {
        // INSERT ... SELECT copies the agency and due date in one statement. When the opportunity
        // belongs to another workspace or has no eBuy details, the select is empty and no row is
        // inserted, without any error.
        dslContext.insertInto(PROPOSAL_DETAILS_EBUY, PROPOSAL_DETAILS_EBUY.PROPOSAL_ID, PROPOSAL_DETAILS_EBUY.DEPARTMENT_AGENCY, PROPOSAL_DETAILS_EBUY.DUE_DATE)
                .select(DSL.select(DSL.val(proposalId), OPPORTUNITY_DETAILS_EBUY.DEPARTMENT_AGENCY, OPPORTUNITY_DETAILS_EBUY.DUE_DATE)
                        .from(OPPORTUNITY_DETAILS_EBUY)
                        .join(OPPORTUNITY).on(OPPORTUNITY.ID.eq(OPPORTUNITY_DETAILS_EBUY.OPPORTUNITY_ID))
                        .where(OPPORTUNITY_DETAILS_EBUY.OPPORTUNITY_ID.eq(opportunityId))
                        .and(OPPORTUNITY.WORKSPACE_ID.eq(workspaceId)))
                .execute();
    }

    @Override
    public ProposalDetailsDTO getProposalDetails(int workspaceId, int proposalId) {
        // The join to PROPOSAL checks the workspace, so a proposal of another workspace, or one
        // without details, yields null. fetchOptional throws if more than one details row matches.
        return dslContext.select(PROPOSAL_DETAILS_EBUY.fields())
                .from(PROPOSAL_DETAILS_EBUY)
                .join(PROPOSAL).on(PROPOSAL.ID.eq(PROPOSAL_DETAILS_EBUY.PROPOSAL_ID))
                .where(PROPOSAL_DETAILS_EBUY.PROPOSAL_ID.eq(proposalId))
                .and(PROPOSAL.WORKSPACE_ID.eq(workspaceId))
                .fetchOptional(this::toDetails)
                .orElse(null);
    }

    @Override
    public void deleteProposalDetails(int proposalId) {
        // Only the proposal id is matched here; there is no workspace check.
        dslContext.deleteFrom(PROPOSAL_DETAILS_EBUY).where(PROPOSAL_DETAILS_EBUY.PROPOSAL_ID.eq(proposalId)).execute();
    }

    @Override
    public Stream<ProposalFullDTO> streamAllByOpportunity(Integer opportunityId) {
        // Inner joins leave out proposals without an eBuy details row. fetchStream holds the JDBC
        // result open until the stream is closed, so callers must close it, for example with
        // try-with-resources.
        return dslContext.select(PROPOSAL.fields()).select(PROPOSAL_DETAILS_EBUY.fields()).select(OPPORTUNITY.fields())
                .from(PROPOSAL)
                .join(PROPOSAL_DETAILS_EBUY).on(PROPOSAL_DETAILS_EBUY.PROPOSAL_ID.eq(PROPOSAL.ID))
                .join(OPPORTUNITY).on(OPPORTUNITY.ID.eq(PROPOSAL.OPPORTUNITY_ID))
                .where(PROPOSAL.OPPORTUNITY_ID.eq(opportunityId))
                .orderBy(PROPOSAL.ID)
                .fetchStream()
                .map(r -> new ProposalFullDTO(r.into(PROPOSAL).into(ProposalDTO.class), toDetails(r),
                        r.into(OPPORTUNITY).into(OpportunityDTO.class)));
    }

    @Override
    public void updateProposalDetails(ProposalDetailsDTO details) {
        // Details of any other type are ignored silently, so nothing is written. The update is
        // keyed by proposal id alone.
        if (!(details instanceof ProposalDetailsEbuyDTO typed)) {
            return;
        }
        dslContext.update(PROPOSAL_DETAILS_EBUY)
                .set(PROPOSAL_DETAILS_EBUY.DEPARTMENT_AGENCY, typed.getDepartmentAgency())
                .set(PROPOSAL_DETAILS_EBUY.DUE_DATE, typed.getDueDate())
                .where(PROPOSAL_DETAILS_EBUY.PROPOSAL_ID.eq(details.getProposalId()))
                .execute();
    }

    /**
     * Reads only the details columns, so it works both on the details-only row and on the
     * three-table row of streamAllByOpportunity.
     */
    private ProposalDetailsEbuyDTO toDetails(Record r) {
        ProposalDetailsEbuyDTO details = new ProposalDetailsEbuyDTO();
        details.setProposalId(r.get(PROPOSAL_DETAILS_EBUY.PROPOSAL_ID));
        details.setDepartmentAgency(r.get(PROPOSAL_DETAILS_EBUY.DEPARTMENT_AGENCY));
        details.setDueDate(r.get(PROPOSAL_DETAILS_EBUY.DUE_DATE));
        return details;
    }
}
