/*
 * Builds a ProposalFullDTO from one joined row that holds proposal, opportunity and optional
 * detail columns. The proposal's stored type decides which detail table, if any, is mapped. The
 * opportunity's tracked date is set by hand only when tracking is on.
 */
package com.calvitra.nextgen.mapper;

import com.calvitra.documentstore.db.Tables;
import com.calvitra.documentstore.db.enums.EntityType;
import com.calvitra.documentstore.db.tables.Proposal;
import com.calvitra.nextgen.domain.OpportunityDTO;
import com.calvitra.nextgen.dto.ProposalDTO;
import com.calvitra.nextgen.dto.ProposalDetailsDTO;
import com.calvitra.nextgen.dto.ProposalDetailsManualDTO;
import com.calvitra.nextgen.dto.ProposalDetailsSamGovDTO;
import com.calvitra.nextgen.dto.ProposalFullDTO;

import java.time.OffsetDateTime;

import org.jooq.Record;

public class ProposalMapper {

    private ProposalMapper() {
    }

    public static ProposalFullDTO mapFullProposal(Record row) {

        ProposalDTO proposalDTO = row.into(Proposal.PROPOSAL).into(ProposalDTO.class);

        ProposalDetailsDTO proposalDetailsDTO = null;

        // valueOf throws IllegalArgumentException when the stored type matches no EntityType
        // constant, and NullPointerException when it is null. A detail DTO is mapped only when its
        // proposal id column is non-null. A type with no matching detail row, or any other type,
        // leaves the details null.
        switch (EntityType.valueOf(proposalDTO.getProposalType())) {
            case SIMPLE -> {
                if (row.get(Tables.PROPOSAL_DETAILS_MANUAL.PROPOSAL_ID) != null) {
                    proposalDetailsDTO =
                            row.into(Tables.PROPOSAL_DETAILS_MANUAL)
                                    .into(ProposalDetailsManualDTO.class);
                }
            }
            case US_GOV_CON -> {
                if (row.get(Tables.PROPOSAL_DETAILS_SAM_GOV.PROPOSAL_ID) != null) {
                    proposalDetailsDTO =
                            row.into(Tables.PROPOSAL_DETAILS_SAM_GOV)
                                    .into(ProposalDetailsSamGovDTO.class);
                }
            }
            default -> {
            }
        }

        OpportunityDTO opportunityDTO = row.into(Tables.OPPORTUNITY).into(OpportunityDTO.class);

        // The Boolean is checked for null before unboxing. An untracked opportunity keeps whatever
        // trackedDate the into() conversion produced.
        if (opportunityDTO.getTracked() != null && opportunityDTO.getTracked()) {
            OffsetDateTime odt = row.get(Tables.OPPORTUNITY.TRACKED_DATE);
            opportunityDTO.setTrackedDate(odt != null ? odt.toLocalDateTime() : null);
        }

        ProposalFullDTO fullDTO = new ProposalFullDTO();
        fullDTO.setProposalDTO(proposalDTO);
        fullDTO.setOpportunityDTO(opportunityDTO);
        fullDTO.setProposalDetailsDTO(proposalDetailsDTO);

        return fullDTO;
    }
}
