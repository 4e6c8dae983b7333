/*
 * Opportunity operations for UK tenders tracked from an OCDS source (Find a Tender). Such
 * opportunities come only from tracking a search result, so they cannot be created from a request
 * or change type; an update changes only the user fields and refreshes the proposals' copies.
 */
package com.calvitra.nextgen.service;

import com.calvitra.activitylog.service.ActivityLogService;
import com.calvitra.nextgen.domain.EntityRequest;
import com.calvitra.nextgen.domain.OpportunityDTO;
import com.calvitra.nextgen.domain.OpportunityDetailsOcdsDTO;
import com.calvitra.nextgen.domain.OpportunityFullDTO;
import com.calvitra.nextgen.enums.EntitySource;
import com.calvitra.nextgen.enums.EntityTypes;
import com.calvitra.nextgen.exception.InvalidOpportunityFieldException;
import com.calvitra.nextgen.exception.OpportunityException;
import com.calvitra.nextgen.factory.NextGenOpportunityDetailsRepositoryFactory;
import com.calvitra.nextgen.factory.NextGenProposalRepositoryFactory;
import com.calvitra.nextgen.repository.OpportunityDetailsOcdsRepository;
import com.calvitra.nextgen.repository.OpportunityRepository;
import com.calvitra.nextgen.repository.ProposalDetailsOcdsRepository;
import com.calvitra.nextgen.repository.ProposalRepository;

import java.util.stream.Stream;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Fills in the NextGenOpportunityService hooks for the OCDS type and the FIND_A_TENDER source. The
 * tender details of opportunities and proposals live in their own tables, reached through the two
 * OCDS repositories. An update loads the stored details, changes only the user fields, and then
 * rebuilds every proposal's copy of the details.
 */
@Service
public class OcdsOpportunityService extends NextGenOpportunityService<EntityRequest> {

    /**
     * Tender detail rows attached to an opportunity, read and written per workspace.
     */
    private final OpportunityDetailsOcdsRepository opportunityDetailsOcdsRepository;
    /**
     * Tender detail rows copied onto each proposal of an opportunity.
     */
    private final ProposalDetailsOcdsRepository proposalDetailsOcdsRepository;

    public OcdsOpportunityService(OpportunityRepository opportunityRepository,
                                  ProposalRepository proposalRepository,
                                  NextGenProposalRepositoryFactory proposalRepositoryFactory,
                                  NextGenOpportunityDetailsRepositoryFactory opportunityRepositoryFactory,
                                  OpportunityDetailsOcdsRepository opportunityDetailsOcdsRepository,
                                  ProposalDetailsOcdsRepository proposalDetailsOcdsRepository,
                                  ActivityLogService activityLogService) {
        // The shared repositories, factories and activity log go to the base service; only the
        // OCDS repositories are held here.
        super(opportunityRepository, proposalRepository, proposalRepositoryFactory,
                opportunityRepositoryFactory, activityLogService);
        this.opportunityDetailsOcdsRepository = opportunityDetailsOcdsRepository;
        this.proposalDetailsOcdsRepository = proposalDetailsOcdsRepository;
    }

    @Override
    protected EntityTypes supportedType() {
        // Together with supportedSource, names the opportunity type and source this service
        // answers for.
        return EntityTypes.OCDS;
    }

    @Override
    protected EntitySource supportedSource() {
        return EntitySource.FIND_A_TENDER;
    }

    /** An opportunity that is already stored (tracked before) is kept as it is and its id returned. */
    @Override
    public int insertOpportunity(OpportunityFullDTO opportunityFullDTO) {
        // A DTO that already carries an id is treated as stored: no row is written and that id is
        // returned. Without an id, the repository inserts the opportunity and its new id is
        // returned.
        Integer existingId = opportunityFullDTO.getOpportunityDTO().getId();
        return existingId != null ? existingId : opportunityDetailsOcdsRepository.insertOpportunity(opportunityFullDTO);
    }

    @Override
    public void updateOpportunity(OpportunityFullDTO opportunityFullDTO) {
        // Writes only the OCDS details table.
        opportunityDetailsOcdsRepository.updateOpportunityDetailsOcds(opportunityFullDTO);
    }

    @Override
    public OpportunityFullDTO createOpportunity(EntityRequest request, int workspaceId, String opportunityTitle) {
        // Always throws, whatever the request holds.
        throw new UnsupportedOperationException("UK tender opportunities are created by tracking a search result");
    }

    @Override
    protected OpportunityFullDTO changeOpportunityType(OpportunityDTO existing, EntityRequest request, int workspaceId) {
        // Always throws, so an update that would change the type never gets past this hook.
        throw new UnsupportedOperationException("UK tender opportunity type cannot be changed");
    }

    @Override
    protected EntityRequest castRequest(EntityRequest entityRequest) {
        // The generic request type here is EntityRequest itself, so no conversion is needed.
        return entityRequest;
    }

    @Override
    protected void verifyRequest(EntityRequest request) throws OpportunityException {
        // A request without an id is refused, since these opportunities can only be updated, never
        // created from a request.
        if (request.getId() == null) {
            throw new OpportunityException("Opportunity not found.");
        }
    }

    @Override
    protected void validateSource(OpportunityDTO existing) throws OpportunityException {
        // Compares the stored source string with the enum's toString, so a null or different
        // source is refused before any write.
        if (!EntitySource.FIND_A_TENDER.toString().equals(existing.getOpportunitySource())) {
            throw new OpportunityException("Opportunity is not a UK tender opportunity. Cannot update it.");
        }
    }

    @Override
    @Transactional
    protected OpportunityFullDTO performUpdate(EntityRequest request, OpportunityDTO existing, int workspaceId)
            throws OpportunityException, InvalidOpportunityFieldException {
        // Details are looked up within the workspace; if none are found, the update fails before
        // anything is changed.
        OpportunityDetailsOcdsDTO details = opportunityDetailsOcdsRepository
                .getOpportunityDetailsByOpportunityId(workspaceId, existing.getId())
                .orElseThrow(() -> new OpportunityException("UK tender opportunity details not found"));
        // The stored estimated value is passed in, not one taken from the request.
        OpportunityFullDTO result = updateUserFieldsOnly(request, existing, details.getEstimatedValue(), details);
        // The existing type and source are passed, since this kind of opportunity cannot change
        // either.
        syncProposals(result, existing.getOpportunityType(), existing.getOpportunitySource());
        return result;
    }

    /** Each proposal's copy of the tender details is taken again from the opportunity. */
    @Override
    protected void syncProposals(OpportunityFullDTO opportunityFullDTO, String oldType, String oldSource) {
        OpportunityDTO opportunity = opportunityFullDTO.getOpportunityDTO();
        // Try-with-resources closes the stream once every proposal is handled, releasing whatever
        // the repository opened to produce it.
        try (Stream<com.calvitra.nextgen.dto.ProposalFullDTO> stream =
                     proposalDetailsOcdsRepository.streamAllByOpportunity(opportunity.getId())) {
            stream.forEach(proposal -> {
                int proposalId = proposal.getProposalDTO().getId();
                // Each proposal's details are deleted and then created again from the opportunity,
                // so the copy matches the opportunity's current details.
                proposalDetailsOcdsRepository.deleteProposalDetails(proposalId);
                proposalDetailsOcdsRepository.createProposalDetails(opportunity.getWorkspaceId(), opportunity.getId(), proposalId);
            });
        }
    }
}
