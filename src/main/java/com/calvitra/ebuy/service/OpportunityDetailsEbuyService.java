/*
 * Handles edits to opportunities of type US_GOV_CON whose source is eBuy, as one implementation of
 * the generic NextGen opportunity service. performUpdate loads the eBuy detail row, overwrites it
 * from the request and lets the base class apply the user-editable fields. It then stores the
 * estimated value through writeLegacyValue and brings every linked proposal in line. Creating such
 * opportunities or changing their type through this service always throws, and title validation is
 * skipped. Inserting and updating the opportunity itself is delegated to the eBuy details
 * repository.
 */
package com.calvitra.ebuy.service;

import com.calvitra.activitylog.service.ActivityLogService;
import com.calvitra.ebuy.domain.EbuyRequest;
import com.calvitra.ebuy.domain.OpportunityDetailsEbuyDTO;
import com.calvitra.ebuy.repository.OpportunityDetailsEbuyRepository;
import com.calvitra.nextgen.domain.EntityRequest;
import com.calvitra.nextgen.domain.OpportunityDTO;
import com.calvitra.nextgen.domain.OpportunityFullDTO;
import com.calvitra.nextgen.dto.ProposalFullDTO;
import com.calvitra.nextgen.enums.EntitySource;
import com.calvitra.nextgen.enums.EntityTypes;
import com.calvitra.nextgen.exception.InvalidOpportunityFieldException;
import com.calvitra.nextgen.exception.OpportunityException;
import com.calvitra.nextgen.factory.NextGenOpportunityDetailsRepositoryFactory;
import com.calvitra.nextgen.factory.NextGenProposalRepositoryFactory;
import com.calvitra.nextgen.repository.OpportunityRepository;
import com.calvitra.nextgen.repository.ProposalDetailsEbuyRepository;
import com.calvitra.nextgen.repository.ProposalDetailsRepository;
import com.calvitra.nextgen.repository.ProposalRepository;
import com.calvitra.nextgen.service.NextGenOpportunityService;
import com.calvitra.nextgen.util.EntityUtils;

import java.sql.SQLException;
import java.time.LocalDate;
import java.util.stream.Stream;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class OpportunityDetailsEbuyService extends NextGenOpportunityService<EbuyRequest> {

    private final OpportunityDetailsEbuyRepository opportunityDetailsEbuyRepository;
    private final ProposalDetailsEbuyRepository proposalDetailsEbuyRepository;
    /**
     * Also passed to the base class; kept here to choose the proposal details repository in
     * syncProposals.
     */
    private final NextGenProposalRepositoryFactory proposalRepositoryFactory;

    public OpportunityDetailsEbuyService(OpportunityRepository opportunityRepository,
                                         ProposalRepository proposalRepository,
                                         NextGenProposalRepositoryFactory proposalRepositoryFactory,
                                         NextGenOpportunityDetailsRepositoryFactory opportunityRepositoryFactory,
                                         OpportunityDetailsEbuyRepository opportunityDetailsEbuyRepository,
                                         ProposalDetailsEbuyRepository proposalDetailsEbuyRepository,
                                         ActivityLogService activityLogService) {
        super(opportunityRepository, proposalRepository, proposalRepositoryFactory,
                opportunityRepositoryFactory, activityLogService);
        this.opportunityDetailsEbuyRepository = opportunityDetailsEbuyRepository;
        this.proposalDetailsEbuyRepository = proposalDetailsEbuyRepository;
        this.proposalRepositoryFactory = proposalRepositoryFactory;
    }

    @Override
    protected EntityTypes supportedType() {
        return EntityTypes.US_GOV_CON;
    }

    @Override
    protected EntitySource supportedSource() {
        return EntitySource.EBUY;
    }

    @Override
    protected EbuyRequest castRequest(EntityRequest request) {
        // Unchecked cast: any other EntityRequest subtype fails with ClassCastException.
        return (EbuyRequest) request;
    }

    @Override
    protected void verifyRequest(EbuyRequest request) {
        // Only presence is checked here; whether the id exists shows up only when performUpdate
        // loads the details.
        if (request == null) {
            throw new IllegalArgumentException("Request cannot be null");
        }
        if (request.getId() == null) {
            throw new IllegalArgumentException("Opportunity id is required");
        }
    }

    @Override
    protected void validateSource(OpportunityDTO existing) throws OpportunityException {
        // Compares with the enum's toString, so the stored source must match that text exactly.
        if (!EntitySource.EBUY.toString().equals(existing.getOpportunitySource())) {
            throw new OpportunityException("Opportunity is not an eBuy opportunity. Cannot update it.");
        }
    }

    @Override
    protected void validateTitle(int workspaceId, Integer opportunityId, String title,
                                 com.calvitra.documentstore.db.enums.EntitySource source) {
        // eBuy opportunities skip title validation
    }

    @Transactional
    @Override
    public OpportunityFullDTO performUpdate(EbuyRequest request, OpportunityDTO existing, int workspaceId)
            throws OpportunityException, InvalidOpportunityFieldException {
        // Missing details end the update with an OpportunityException before anything is written.
        OpportunityDetailsEbuyDTO existingDetails = opportunityDetailsEbuyRepository
                .getOpportunityDetailsByOpportunityId(workspaceId, request.getId())
                .orElseThrow(() -> new OpportunityException("eBuy opportunity details not found"));

        // The details object is changed in place and written back before the base-class update
        // below.
        applyRequestToDetails(request, existingDetails);
        opportunityDetailsEbuyRepository.updateOpportunityDetails(existingDetails);

        // updateUserFieldsOnly comes from the base class; its result supplies the estimated value
        // and the id used by the proposal sync.
        OpportunityFullDTO result = updateUserFieldsOnly(request, existing, null, existingDetails);
        opportunityDetailsEbuyRepository.writeLegacyValue(existing.getId(), result.getOpportunityDTO().getEstimatedValue());
        // The existing opportunity's type and source, not the result's, choose the proposal
        // repository.
        syncProposals(result, existing.getOpportunityType(), existing.getOpportunitySource());
        return result;
    }

    /**
     * Every field is overwritten, so a null in the request clears the stored value rather than
     * keeping it.
     */
    private void applyRequestToDetails(EbuyRequest request, OpportunityDetailsEbuyDTO details) {
        details.setUPiid(request.getUPiid());
        details.setFollowOnRequirement(request.getFollowOnRequirement());
        details.setPreviousRfiInfo(request.getPreviousRfiInfo());
        details.setContractType(request.getContractType());
        details.setDelivery(request.getDelivery());
        details.setAwardMethod(request.getAwardMethod());
        details.setCategory(request.getCategory());
        details.setContactEmail(request.getContactEmail());
        details.setContactName(request.getContactName());
        details.setContactPhone(request.getContactPhone());
        details.setCompetitionType(request.getCompetitionType());
        details.setNaicsCode(request.getNaicsCode());
        details.setContractVehicle(request.getContractVehicle());
        // A non-blank Q&A deadline must be an ISO yyyy-MM-dd date and becomes that day at 00:00.
        // Other formats throw DateTimeParseException, and a blank or null value clears the field.
        details.setQaDeadline(request.getQaDeadline() != null && !request.getQaDeadline().isBlank() ? LocalDate.parse(request.getQaDeadline()).atStartOfDay() : null);
    }

    @Override
    public void syncProposals(OpportunityFullDTO opportunityFullDTO, String oldOpportunityType, String oldOpportunitySource) {
        // valueOf throws IllegalArgumentException if either stored string is not a constant name.
        ProposalDetailsRepository proposalDetailsRepository = this.proposalRepositoryFactory.getNextGenEntityRepository(
                        EntityTypes.valueOf(oldOpportunityType), EntitySource.valueOf(oldOpportunitySource));
        // try-with-resources closes the stream, releasing whatever the repository holds open for
        // it.
        try (Stream<ProposalFullDTO> stream = proposalDetailsRepository.streamAllByOpportunity(
                opportunityFullDTO.getOpportunityDTO().getId())) {
            stream.forEach(proposal -> {
                // A proposal whose type differs is converted to the new type; otherwise only its
                // eBuy details are refreshed.
                if (isDifferentType(proposal.getProposalDTO().getProposalType())) {
                    changeProposalType(proposal, opportunityFullDTO.getOpportunityDTO().getWorkspaceId(),
                            opportunityFullDTO.getOpportunityDTO().getId(), oldOpportunitySource);
                } else {
                    updateProposalIfChanged(opportunityFullDTO, proposal);
                }
            });
        }
    }

    private void updateProposalIfChanged(OpportunityFullDTO opportunityFullDTO, ProposalFullDTO proposal) {
        // Nothing is written unless EntityUtils reports a difference.
        if (EntityUtils.isEbuyProposalChanged(opportunityFullDTO, proposal)) {
            ProposalFullDTO updated = EntityUtils.syncEbuyProposal(opportunityFullDTO, proposal);
            // A null from syncEbuyProposal leaves the proposal untouched.
            if (updated == null)
                return;
            proposalDetailsEbuyRepository.updateProposalDetails(updated.getProposalDetailsDTO());
        }
    }

    @Override
    public int insertOpportunity(OpportunityFullDTO opportunityFullDTO) {
        return opportunityDetailsEbuyRepository.insertOpportunity(opportunityFullDTO);
    }

    @Override
    public void updateOpportunity(OpportunityFullDTO opportunityFullDTO) {
        opportunityDetailsEbuyRepository.updateOpportunity(opportunityFullDTO);
    }

    @Override
    public OpportunityFullDTO createOpportunity(EntityRequest entityRequest, int workspaceId, String userName)
            throws SQLException {
        // Always throws; eBuy opportunities cannot be created through this service.
        throw new UnsupportedOperationException("eBuy opportunities cannot be created through this endpoint");
    }

    @Override
    protected OpportunityFullDTO changeOpportunityType(OpportunityDTO existing, EbuyRequest ebuyRequest, int workspaceId) {
        // Always throws, so an eBuy opportunity keeps its type.
        throw new UnsupportedOperationException("eBuy opportunity type cannot be changed");
    }
}
