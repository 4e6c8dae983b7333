/*
 * Stores a proposal's copy of its manual opportunity opportunity details in PROPOSAL_DETAILS_MANUAL. Workspace-scoped reads
 * join PROPOSAL.
 */
package com.calvitra.nextgen.repository;

import static com.calvitra.documentstore.db.Tables.OPPORTUNITY;
import static com.calvitra.documentstore.db.Tables.PROPOSAL;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_DETAILS_MANUAL;
import static com.calvitra.documentstore.db.Tables.PROPOSAL_DETAILS_MANUAL;

import com.calvitra.nextgen.domain.OpportunityDTO;
import com.calvitra.nextgen.dto.ProposalDTO;
import com.calvitra.nextgen.dto.ProposalDetailsDTO;
import com.calvitra.nextgen.dto.ProposalDetailsManualDTO;
import com.calvitra.nextgen.dto.ProposalFullDTO;

import java.time.ZoneOffset;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.jooq.Record;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

/**
 * Each proposal gets one row of customer and due date, copied from its opportunity's manual
 * details when the proposal is created and edited separately from then on.
 */
@Repository
@RequiredArgsConstructor
public class ProposalDetailsManualRepository implements ProposalDetailsRepository {

    private final DSLContext dslContext;

    @Override
    public void createProposalDetails(int workspaceId, int opportunityId, int proposalId) {
        // INSERT ... SELECT copies customer and due date unchanged. When the opportunity belongs
        // to another workspace or has no manual details, nothing is inserted and no error is
        // raised.
        dslContext.insertInto(PROPOSAL_DETAILS_MANUAL, PROPOSAL_DETAILS_MANUAL.PROPOSAL_ID, PROPOSAL_DETAILS_MANUAL.CUSTOMER_ID, PROPOSAL_DETAILS_MANUAL.DUE_DATE)
                .select(DSL.select(DSL.val(proposalId), OPPORTUNITY_DETAILS_MANUAL.CUSTOMER_ID, OPPORTUNITY_DETAILS_MANUAL.DUE_DATE)
                        .from(OPPORTUNITY_DETAILS_MANUAL)
                        .join(OPPORTUNITY).on(OPPORTUNITY.ID.eq(OPPORTUNITY_DETAILS_MANUAL.OPPORTUNITY_ID))
                        .where(OPPORTUNITY_DETAILS_MANUAL.OPPORTUNITY_ID.eq(opportunityId))
                        .and(OPPORTUNITY.WORKSPACE_ID.eq(workspaceId)))
                .execute();
    }

    @Override
    public ProposalDetailsDTO getProposalDetails(int workspaceId, int proposalId) {
        // The join to PROPOSAL keeps the read within the workspace; a proposal of another
        // workspace, or one without details, yields null.
        return dslContext.select(PROPOSAL_DETAILS_MANUAL.fields())
                .from(PROPOSAL_DETAILS_MANUAL)
                .join(PROPOSAL).on(PROPOSAL.ID.eq(PROPOSAL_DETAILS_MANUAL.PROPOSAL_ID))
                .where(PROPOSAL_DETAILS_MANUAL.PROPOSAL_ID.eq(proposalId))
                .and(PROPOSAL.WORKSPACE_ID.eq(workspaceId))
                .fetchOptional(this::toDetails)
                .orElse(null);
    }

    @Override
    public void deleteProposalDetails(int proposalId) {
        // Matches by proposal id alone, without a workspace check.
        dslContext.deleteFrom(PROPOSAL_DETAILS_MANUAL).where(PROPOSAL_DETAILS_MANUAL.PROPOSAL_ID.eq(proposalId)).execute();
    }

    @Override
    public Stream<ProposalFullDTO> streamAllByOpportunity(Integer opportunityId) {
        // Inner joins leave out proposals that have no manual details row. The stream keeps JDBC
        // resources open until it is closed, so callers must close it.
        return dslContext.select(PROPOSAL.fields()).select(PROPOSAL_DETAILS_MANUAL.fields()).select(OPPORTUNITY.fields())
                .from(PROPOSAL)
                .join(PROPOSAL_DETAILS_MANUAL).on(PROPOSAL_DETAILS_MANUAL.PROPOSAL_ID.eq(PROPOSAL.ID))
                .join(OPPORTUNITY).on(OPPORTUNITY.ID.eq(PROPOSAL.OPPORTUNITY_ID))
                .where(PROPOSAL.OPPORTUNITY_ID.eq(opportunityId))
                .orderBy(PROPOSAL.ID)
                .fetchStream()
                .map(r -> new ProposalFullDTO(r.into(PROPOSAL).into(ProposalDTO.class), toDetails(r),
                        r.into(OPPORTUNITY).into(OpportunityDTO.class)));
    }

    @Override
    public void updateProposalDetails(ProposalDetailsDTO details) {
        // Details of any other type are skipped without a write or an error.
        if (!(details instanceof ProposalDetailsManualDTO typed)) {
            return;
        }
        dslContext.update(PROPOSAL_DETAILS_MANUAL)
                .set(PROPOSAL_DETAILS_MANUAL.CUSTOMER_ID, typed.getCustomerId())
                .set(PROPOSAL_DETAILS_MANUAL.DUE_DATE, typed.getDueDate() == null ? null : typed.getDueDate().atOffset(ZoneOffset.UTC))
                .where(PROPOSAL_DETAILS_MANUAL.PROPOSAL_ID.eq(details.getProposalId()))
                .execute();
    }

    /**
     * Reads only details columns, so it serves both the single-table and the three-table query.
     */
    private ProposalDetailsManualDTO toDetails(Record r) {
        ProposalDetailsManualDTO details = new ProposalDetailsManualDTO();
        details.setProposalId(r.get(PROPOSAL_DETAILS_MANUAL.PROPOSAL_ID));
        details.setCustomerId(r.get(PROPOSAL_DETAILS_MANUAL.CUSTOMER_ID));
        // toLocalDateTime keeps the wall-clock time of the offset the value is read with. It
        // matches what updateProposalDetails wrote only when that offset is UTC.
        details.setDueDate(r.get(PROPOSAL_DETAILS_MANUAL.DUE_DATE) == null ? null : r.get(PROPOSAL_DETAILS_MANUAL.DUE_DATE).toLocalDateTime());
        return details;
    }
}
