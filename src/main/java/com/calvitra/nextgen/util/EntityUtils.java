/*
 * Keeps a proposal's copy of its opportunity's source details in step with the opportunity:
 * the department or agency and the deadline. The change checks say whether a copy is stale; the
 * sync methods update the copy in place and return the proposal, or null when the proposal holds
 * no details of the matching kind.
 */
package com.calvitra.nextgen.util;

import com.calvitra.ebuy.domain.OpportunityDetailsEbuyDTO;
import com.calvitra.nextgen.domain.OpportunityDetailsSamGovDTO;
import com.calvitra.nextgen.domain.OpportunityFullDTO;
import com.calvitra.nextgen.dto.ProposalDetailsEbuyDTO;
import com.calvitra.nextgen.dto.ProposalDetailsSamGovDTO;
import com.calvitra.nextgen.dto.ProposalFullDTO;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Objects;

public final class EntityUtils {

    private EntityUtils() {
    }

    /** True when the proposal's SAM.gov details differ from the opportunity's. */
    public static boolean isChanged(OpportunityFullDTO opportunity, ProposalFullDTO proposal) {
        if (!(opportunity.getOpportunityDetailsDTO() instanceof OpportunityDetailsSamGovDTO source)
                || !(proposal.getProposalDetailsDTO() instanceof ProposalDetailsSamGovDTO copy)) {
            return false;
        }
        return !Objects.equals(source.getDepartmentAgency(), copy.getDepartmentAgency())
                || !Objects.equals(source.getResponseDeadline(), copy.getResponseDeadline());
    }

    public static ProposalFullDTO syncProposal(OpportunityFullDTO opportunity, ProposalFullDTO proposal) {
        if (!(opportunity.getOpportunityDetailsDTO() instanceof OpportunityDetailsSamGovDTO source)
                || !(proposal.getProposalDetailsDTO() instanceof ProposalDetailsSamGovDTO copy)) {
            return null;
        }
        copy.setDepartmentAgency(source.getDepartmentAgency());
        copy.setResponseDeadline(source.getResponseDeadline());
        return proposal;
    }

    /** True when the proposal's eBuy details differ from the opportunity's. */
    public static boolean isEbuyProposalChanged(OpportunityFullDTO opportunity, ProposalFullDTO proposal) {
        if (!(opportunity.getOpportunityDetailsDTO() instanceof OpportunityDetailsEbuyDTO source)
                || !(proposal.getProposalDetailsDTO() instanceof ProposalDetailsEbuyDTO copy)) {
            return false;
        }
        return !Objects.equals(source.getDepartmentAgency(), copy.getDepartmentAgency())
                || !Objects.equals(toOffset(source), copy.getDueDate());
    }

    public static ProposalFullDTO syncEbuyProposal(OpportunityFullDTO opportunity, ProposalFullDTO proposal) {
        if (!(opportunity.getOpportunityDetailsDTO() instanceof OpportunityDetailsEbuyDTO source)
                || !(proposal.getProposalDetailsDTO() instanceof ProposalDetailsEbuyDTO copy)) {
            return null;
        }
        copy.setDepartmentAgency(source.getDepartmentAgency());
        copy.setDueDate(toOffset(source));
        return proposal;
    }

    /** eBuy due dates are held without an offset and read as UTC. */
    private static OffsetDateTime toOffset(OpportunityDetailsEbuyDTO details) {
        return details.getDueDate() == null ? null : details.getDueDate().atOffset(ZoneOffset.UTC);
    }
}
