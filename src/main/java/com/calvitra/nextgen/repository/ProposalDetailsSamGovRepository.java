/*
 * Stores a proposal's copy of its SAM.gov opportunity details in PROPOSAL_DETAILS_SAM_GOV. Workspace-scoped reads
 * join PROPOSAL.
 */
package com.calvitra.nextgen.repository;

import static com.calvitra.documentstore.db.Tables.OPPORTUNITY;
import static com.calvitra.documentstore.db.Tables.PROPOSAL;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_DETAILS_SAM_GOV;
import static com.calvitra.documentstore.db.Tables.PROPOSAL_DETAILS_SAM_GOV;

import com.calvitra.nextgen.domain.OpportunityDTO;
import com.calvitra.nextgen.dto.ProposalDTO;
import com.calvitra.nextgen.dto.ProposalDetailsDTO;
import com.calvitra.nextgen.dto.ProposalDetailsSamGovDTO;
import com.calvitra.nextgen.dto.ProposalFullDTO;

import java.time.ZoneOffset;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.jooq.Record;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

/**
 * Implements the SAM.gov kind of proposal details. Department or agency and response deadline are
 * copied at creation, read back in full, and can be rewritten through updateProposalDetails. The
 * deadline is an offset timestamp in the table and a local date-time in the DTO, converted at UTC
 * on write.
 */
@Repository
@RequiredArgsConstructor
public class ProposalDetailsSamGovRepository implements ProposalDetailsRepository {

    private final DSLContext dslContext;

    @Override
    public void createProposalDetails(int workspaceId, int opportunityId, int proposalId) {
        // Same insert-from-select as the OCDS kind, copying two columns. An opportunity outside
        // the workspace, or one without a SAM.gov detail row, inserts nothing.
        dslContext.insertInto(PROPOSAL_DETAILS_SAM_GOV, PROPOSAL_DETAILS_SAM_GOV.PROPOSAL_ID, PROPOSAL_DETAILS_SAM_GOV.DEPARTMENT_AGENCY, PROPOSAL_DETAILS_SAM_GOV.RESPONSE_DEADLINE)
                .select(DSL.select(DSL.val(proposalId), OPPORTUNITY_DETAILS_SAM_GOV.DEPARTMENT_AGENCY, OPPORTUNITY_DETAILS_SAM_GOV.RESPONSE_DEADLINE)
                        .from(OPPORTUNITY_DETAILS_SAM_GOV)
                        .join(OPPORTUNITY).on(OPPORTUNITY.ID.eq(OPPORTUNITY_DETAILS_SAM_GOV.OPPORTUNITY_ID))
                        .where(OPPORTUNITY_DETAILS_SAM_GOV.OPPORTUNITY_ID.eq(opportunityId))
                        .and(OPPORTUNITY.WORKSPACE_ID.eq(workspaceId)))
                .execute();
    }

    @Override
    public ProposalDetailsDTO getProposalDetails(int workspaceId, int proposalId) {
        // Scoped to the workspace through PROPOSAL. Returns null when no row matches, and
        // fetchOptional throws if several do.
        return dslContext.select(PROPOSAL_DETAILS_SAM_GOV.fields())
                .from(PROPOSAL_DETAILS_SAM_GOV)
                .join(PROPOSAL).on(PROPOSAL.ID.eq(PROPOSAL_DETAILS_SAM_GOV.PROPOSAL_ID))
                .where(PROPOSAL_DETAILS_SAM_GOV.PROPOSAL_ID.eq(proposalId))
                .and(PROPOSAL.WORKSPACE_ID.eq(workspaceId))
                .fetchOptional(this::toDetails)
                .orElse(null);
    }

    @Override
    public void deleteProposalDetails(int proposalId) {
        // No workspace check; removes every row with this proposal id.
        dslContext.deleteFrom(PROPOSAL_DETAILS_SAM_GOV).where(PROPOSAL_DETAILS_SAM_GOV.PROPOSAL_ID.eq(proposalId)).execute();
    }

    @Override
    public Stream<ProposalFullDTO> streamAllByOpportunity(Integer opportunityId) {
        // Only proposals with a SAM.gov detail row are streamed, ordered by proposal id. The
        // cursor behind fetchStream stays open until the stream is closed.
        return dslContext.select(PROPOSAL.fields()).select(PROPOSAL_DETAILS_SAM_GOV.fields()).select(OPPORTUNITY.fields())
                .from(PROPOSAL)
                .join(PROPOSAL_DETAILS_SAM_GOV).on(PROPOSAL_DETAILS_SAM_GOV.PROPOSAL_ID.eq(PROPOSAL.ID))
                .join(OPPORTUNITY).on(OPPORTUNITY.ID.eq(PROPOSAL.OPPORTUNITY_ID))
                .where(PROPOSAL.OPPORTUNITY_ID.eq(opportunityId))
                .orderBy(PROPOSAL.ID)
                .fetchStream()
                .map(r -> new ProposalFullDTO(r.into(PROPOSAL).into(ProposalDTO.class), toDetails(r),
                        r.into(OPPORTUNITY).into(OpportunityDTO.class)));
    }

    @Override
    public void updateProposalDetails(ProposalDetailsDTO details) {
        // With pattern matching, null or a details object of another kind fails the test, and the
        // method returns without touching the database.
        if (!(details instanceof ProposalDetailsSamGovDTO typed)) {
            return;
        }
        // Updates by proposal id only, with no workspace check; a missing row means zero rows
        // updated. A null deadline is stored as null. Otherwise the local value is read as UTC, so
        // 17:00 is written as 17:00+00:00.
        dslContext.update(PROPOSAL_DETAILS_SAM_GOV)
                .set(PROPOSAL_DETAILS_SAM_GOV.DEPARTMENT_AGENCY, typed.getDepartmentAgency())
                .set(PROPOSAL_DETAILS_SAM_GOV.RESPONSE_DEADLINE, typed.getResponseDeadline() == null ? null : typed.getResponseDeadline().atOffset(ZoneOffset.UTC))
                .where(PROPOSAL_DETAILS_SAM_GOV.PROPOSAL_ID.eq(details.getProposalId()))
                .execute();
    }

    private ProposalDetailsSamGovDTO toDetails(Record r) {
        ProposalDetailsSamGovDTO details = new ProposalDetailsSamGovDTO();
        details.setProposalId(r.get(PROPOSAL_DETAILS_SAM_GOV.PROPOSAL_ID));
        details.setDepartmentAgency(r.get(PROPOSAL_DETAILS_SAM_GOV.DEPARTMENT_AGENCY));
        // toLocalDateTime drops the offset and keeps the clock time at whatever offset the value
        // was read with. When that offset is UTC, this undoes the conversion in
        // updateProposalDetails.
        details.setResponseDeadline(r.get(PROPOSAL_DETAILS_SAM_GOV.RESPONSE_DEADLINE) == null ? null : r.get(PROPOSAL_DETAILS_SAM_GOV.RESPONSE_DEADLINE).toLocalDateTime());
        return details;
    }
}
