/*
 * The proposal-side copy of an opportunity's source details, one implementation per detail kind.
 * Details are copied from the opportunity when the proposal starts and kept in step afterwards.
 */
package com.calvitra.nextgen.repository;

import com.calvitra.nextgen.dto.ProposalDetailsDTO;
import com.calvitra.nextgen.dto.ProposalFullDTO;

import java.util.stream.Stream;

public interface ProposalDetailsRepository {

    /** Copies the opportunity's details onto the new proposal. */
    void createProposalDetails(int workspaceId, int opportunityId, int proposalId);

    /** The proposal's details, or null when it has none of this kind. */
    ProposalDetailsDTO getProposalDetails(int workspaceId, int proposalId);

    void deleteProposalDetails(int proposalId);

    /** The opportunity's proposals with their details of this kind; close the stream after use. */
    Stream<ProposalFullDTO> streamAllByOpportunity(Integer opportunityId);

    void updateProposalDetails(ProposalDetailsDTO details);
}
