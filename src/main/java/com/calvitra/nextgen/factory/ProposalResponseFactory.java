/*
 * Builds the proposal page response from a loaded proposal: the proposal's own fields with its
 * starter resolved to a user summary, its source details, and the opportunity it answers built by
 * OpportunityResponseFactory (with its source details) for that opportunity's source, with scores and the workspace currency.
 */
package com.calvitra.nextgen.factory;

import com.calvitra.nextgen.domain.BaseProposalResponse;
import com.calvitra.nextgen.domain.OpportunityDTO;
import com.calvitra.nextgen.domain.OpportunityFullDTO;
import com.calvitra.nextgen.dto.ProposalDTO;
import com.calvitra.nextgen.dto.ProposalFullDTO;
import com.calvitra.nextgen.enums.EntitySource;
import com.calvitra.nextgen.repository.OpportunityRepository;
import com.calvitra.user.dto.UserSummary;
import com.calvitra.user.service.ActorEnricher;
import com.calvitra.user.service.ActorField;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class ProposalResponseFactory {

    /**
     * The single actor field: startedBy is first filled from the stored value by UserSummary.of.
     * This getter and setter pair is what actorEnricher receives at the end of createResponse to
     * read and replace that summary.
     */
    private static final List<ActorField<BaseProposalResponse>> ACTORS = List.of(ActorField.of(
            BaseProposalResponse::getStartedBy, BaseProposalResponse::setStartedBy));

    private final OpportunityResponseFactory opportunityResponseFactory;
    private final ActorEnricher actorEnricher;
    private final OpportunityRepository opportunityRepository;

    /**
     * workspaceId is used only for the opportunity part, where it selects the scores and the
     * currency. The proposal fields and the proposal's source details are copied as they are.
     */
    public BaseProposalResponse createResponse(ProposalFullDTO proposalFullDTO, int workspaceId) {
        ProposalDTO proposal = proposalFullDTO.getProposalDTO();
        BaseProposalResponse response = BaseProposalResponse.builder()
                .id(proposal.getId())
                .workspaceId(proposal.getWorkspaceId())
                .opportunityId(proposal.getOpportunityId())
                .title(proposal.getTitle())
                .description(proposal.getDescription())
                .proposalType(proposal.getProposalType())
                .status(proposal.getStatus())
                .startedBy(UserSummary.of(proposal.getStartedBy()))
                .startedDate(proposal.getStartedDate())
                .archivedAt(proposal.getArchivedAt())
                .archivedBy(proposal.getArchivedBy())
                .archiveStatusId(proposal.getArchiveStatusId())
                .archiveStatusName(proposal.getArchiveStatusName())
                .archiveNote(proposal.getArchiveNote())
                .styleGuideId(proposal.getStyleGuideId())
                .proposalDetails(proposalFullDTO.getProposalDetailsDTO())
                .build();

        // The opportunity part is left unset when the proposal has no opportunity or the
        // opportunity has no source, because the source decides which response shape to build.
        OpportunityDTO opportunity = proposalFullDTO.getOpportunityDTO();
        if (opportunity != null && opportunity.getOpportunitySource() != null) {
            OpportunityFullDTO opportunityFull = opportunityRepository.findFullById(opportunity.getId());
            // When no full row is found, an empty holder is used instead of null. The response
            // then still carries the base opportunity, just without source details.
            if (opportunityFull == null) {
                opportunityFull = new OpportunityFullDTO();
            }
            // The opportunity DTO that came with the proposal replaces whatever base part
            // findFullById loaded.
            opportunityFull.setOpportunityDTO(opportunity);
            // EntitySource.valueOf throws IllegalArgumentException when the stored source string
            // is not exactly a constant name. That exception fails the whole response, not just
            // its opportunity part.
            response.setOpportunity(opportunityResponseFactory.createResponseWithScores(
                    EntitySource.valueOf(opportunity.getOpportunitySource()), opportunityFull, opportunity.getId(),
                    workspaceId));
        }
        // This runs after the opportunity is attached, but ACTORS covers only the proposal's
        // startedBy, so the nested opportunity is not enriched here.
        actorEnricher.enrich(response, ACTORS);
        return response;
    }
}
