/*
 * Computes and stores business-alignment scores for opportunities against a SamGovOrganisation.
 * Nine separate field scores are built by comparing organisation preferences with opportunity
 * details. BusinessAlignmentService reduces them to a total, limited to the organisation's enabled
 * fields. update rebuilds every score in a workspace, and calculateAndStoreBusinessAlignment
 * replaces the score of a single opportunity. Both delete existing rows before inserting new ones
 * inside one transaction.
 */
package com.calvitra.nextgen.service;

import com.calvitra.nextgen.domain.OpportunityDetailsSamGovDTO;
import com.calvitra.nextgen.domain.OpportunityFullDTO;
import com.calvitra.nextgen.dto.SamGovBusinessAlignmentScore;
import com.calvitra.nextgen.dto.SamGovOrganisation;
import com.calvitra.nextgen.enums.EntityTypes;
import com.calvitra.nextgen.repository.OpportunityRepository;
import com.calvitra.nextgen.repository.SamGovOpportunityBusinessAlignmentRepository;
import com.calvitra.nextgen.util.OpportunityUtils;

import java.sql.SQLException;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@AllArgsConstructor
public class SamGovOpportunityBusinessAlignmentService implements OpportunityBusinessAlignmentService<SamGovOrganisation> {

    private final SamGovOpportunityBusinessAlignmentRepository opportunityBusinessAlignmentRepository;
    private final BusinessAlignmentService businessAlignmentService;
    private final OpportunityRepository opportunityRepository;

    @Transactional(rollbackFor = SQLException.class)
    @Override
    public void update(SamGovOrganisation organisation, int workspaceId) throws SQLException {

        // Timing starts before the delete, so the logged duration covers both clearing and
        // recalculating.
        long startPersist = System.nanoTime();

        // Remove existing scores
        opportunityBusinessAlignmentRepository.deleteAllByWorkspace(workspaceId);

        // Recalculate
        try (var stream = opportunityRepository.streamSamGovAndManualUsGovConByWorkspace(workspaceId)) {
            stream.forEach(o -> {
                // The cast relies on this repository stream returning SamGov-style details for
                // every opportunity. Any other detail type would throw ClassCastException.
                var detailsDTO = (OpportunityDetailsSamGovDTO) o.getOpportunityDetailsDTO();
                var scoreDTO = calculateBusinessAlignmentScores(organisation, detailsDTO);
                var totalScore = businessAlignmentService
                        .calculateTotalScore(scoreDTO.toScoreMap(), organisation.getEnabledFields());

                try {
                    opportunityBusinessAlignmentRepository.insert(o.getOpportunityDTO().getId(), scoreDTO, totalScore);
                } catch (SQLException e) {
                    // The checked SQLException cannot escape the lambda, so it is wrapped. Spring
                    // rolls back on unchecked exceptions by default, so the earlier workspace
                    // delete is undone along with any inserts.
                    throw new RuntimeException(e);
                }
            });
        }

        // Nanoseconds are divided by 1e9 to give seconds. For example, 2,500,000,000 ns is logged
        // as 2.5.
        log.info("Update opportunity business alignment for workspace {}, time taken {} second(s)",
                workspaceId, ((double) (System.nanoTime() - startPersist)) / 1_000_000_000.0);
    }

    @Transactional(rollbackFor = SQLException.class)
    @Override
    public void calculateAndStoreBusinessAlignment(int opportunityId, SamGovOrganisation organisation)
            throws SQLException {
        // With no organisation there is nothing to compare against, so any existing score is left
        // untouched.
        if (organisation == null) {
            log.debug("No organisation found for opportunity {}, skipping business alignment calculation",
                    opportunityId);
            return;
        }

        OpportunityFullDTO opportunityFullDTO = opportunityRepository.findFullById(opportunityId);
        if (opportunityFullDTO == null) {
            log.debug("Opportunity {} not found, skipping business alignment calculation", opportunityId);
            return;
        }

        // Enum.valueOf requires the stored type to match a constant name exactly. SIMPLE
        // opportunities get no score and keep whatever score row they already have.
        if (EntityTypes.valueOf(opportunityFullDTO.getOpportunityDTO().getOpportunityType()).equals(EntityTypes.SIMPLE)) {
            return;
        }

        // The workspace is taken from the stored opportunity rather than from the caller.
        var workspaceId = opportunityFullDTO.getOpportunityDTO().getWorkspaceId();
        var detailsDTO = (OpportunityDetailsSamGovDTO) opportunityFullDTO.getOpportunityDetailsDTO();
        var scoreDTO = calculateBusinessAlignmentScores(organisation, detailsDTO);
        var totalScore = businessAlignmentService
                .calculateTotalScore(scoreDTO.toScoreMap(), organisation.getEnabledFields());

        // The old row is deleted before inserting, so the opportunity ends with a single score
        // row. Both steps share the transaction.
        opportunityBusinessAlignmentRepository.deleteByOpportunityId(opportunityId, workspaceId);
        opportunityBusinessAlignmentRepository.insert(opportunityId, scoreDTO, totalScore);
        log.debug("Business alignment calculated and stored for opportunity {}", opportunityId);
    }

    /**
     * Each score is computed independently from one organisation preference and the matching
     * opportunity detail. Adding a field means adding its score here and to the builder below.
     */
    private SamGovBusinessAlignmentScore calculateBusinessAlignmentScores(
            SamGovOrganisation organisation,
            OpportunityDetailsSamGovDTO detailsDTO) {

        var classificationScore = OpportunityUtils.scoreCommaSeparated(
                organisation.getClassificationCodes(),
                detailsDTO.getClassificationCode());

        var contractTypeScore = OpportunityUtils.scoreContribution(
                organisation.getContractTypes(),
                detailsDTO.getType());

        var setAsideScore = OpportunityUtils.scoreContribution(
                organisation.getSetAsides(),
                detailsDTO.getSetAside());

        var naicsScore = OpportunityUtils.scoreContribution(
                organisation.getNaicsCodes(),
                detailsDTO.getNaicsCode());

        var departmentAgencyScore = OpportunityUtils.scoreContribution(
                organisation.getDepartmentAgencies(),
                detailsDTO.getDepartmentAgency());

        var subTierScore = OpportunityUtils.scoreSubTier(
                organisation.getSubTiers(),
                detailsDTO.getSubTier());

        var officeScore = OpportunityUtils.scorePartialMatch(
                organisation.getOffices(),
                detailsDTO.getOffice()); 

        // Office location compares the organisation's location with the opportunity's city, state,
        // country code and zip together.
        var officeLocationScore = OpportunityUtils.scoreOfficeLocation(
                organisation.getOfficeLocation(), 
                detailsDTO.getCity(), 
                detailsDTO.getState(), 
                detailsDTO.getCountryCode(),
                detailsDTO.getZipCode());

        // Place of performance is scored from the opportunity's separate place-of-performance
        // address fields, not its office address.
        var placeOfPerformanceScore = OpportunityUtils.scorePlaceOfPerformance(
                organisation.getPlaceOfPerformance(),
                detailsDTO.getPopStreetAddress(), 
                detailsDTO.getPopCity(), 
                detailsDTO.getPopState(), 
                detailsDTO.getPopCountry(),
                detailsDTO.getPopZip());

        return SamGovBusinessAlignmentScore.builder()
                .classificationScore(classificationScore)
                .contractTypeScore(contractTypeScore)
                .setAsideScore(setAsideScore)
                .naicsScore(naicsScore)
                .departmentAgencyScore(departmentAgencyScore)
                .subTierScore(subTierScore)
                .officeScore(officeScore)
                .officeLocationScore(officeLocationScore)
                .placeOfPerformanceScore(placeOfPerformanceScore)
                .build();
    }
}
