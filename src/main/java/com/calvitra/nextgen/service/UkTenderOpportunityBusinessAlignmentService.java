/*
 * Rebuilds one workspace's stored UK Tender alignment scores from its organisation profile. update
 * clears the workspace's rows, streams its OCDS and manual OCDS opportunities, loads each
 * opportunity's details, scores them, and inserts one row per scored opportunity.
 * calculateAndStoreBusinessAlignment does the same for a single opportunity, replacing its earlier
 * row. Both share calculateScore and total the field scores through businessAlignmentService,
 * using the profile's enabled fields. Both run under @Transactional with rollback on SQLException.
 */
package com.calvitra.nextgen.service;

import com.calvitra.documentstore.db.tables.pojos.OpportunityDetailsOcds;
import com.calvitra.nextgen.domain.OpportunityFullDTO;
import com.calvitra.nextgen.dto.UkTenderBusinessAlignmentScore;
import com.calvitra.nextgen.dto.UkTenderOrganisation;
import com.calvitra.nextgen.repository.OpportunityDetailsOcdsRepository;
import com.calvitra.nextgen.repository.OpportunityRepository;
import com.calvitra.nextgen.repository.UkTenderOpportunityBusinessAlignmentRepository;
import com.calvitra.nextgen.util.OpportunityUtils;

import java.sql.SQLException;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service implementation for updating Business Alignment scores for UK Tender opportunities.
 *
 * <p>This service recalculates and persists scores for all existing opportunities whenever
 * a workspace updates its UK Tender organisation profile.</p>
 */
@Slf4j
@Service
@AllArgsConstructor
public class UkTenderOpportunityBusinessAlignmentService implements OpportunityBusinessAlignmentService<UkTenderOrganisation> {

    private final UkTenderOpportunityBusinessAlignmentRepository ukTenderOpportunityBusinessAlignmentRepository;
    private final BusinessAlignmentService businessAlignmentService;
    private final OpportunityRepository opportunityRepository;
    private final OpportunityDetailsOcdsRepository opportunityDetailsOcdsRepository;

    @Override
    @Transactional(rollbackFor = SQLException.class)
    public void update(UkTenderOrganisation profile, int workspaceId) throws SQLException {
        // Start time for the duration written to the log at the end.
        long startPersist = System.nanoTime();

        // All of the workspace's rows are deleted before the stream is read, so opportunities that
        // are skipped below end up with no score row at all.
        ukTenderOpportunityBusinessAlignmentRepository.deleteAllByWorkspace(workspaceId);

        // Try-with-resources closes the stream even when an insert inside forEach throws.
        try (Stream<OpportunityFullDTO> stream = opportunityRepository.streamOcdsAndManualOcdsByWorkspace(workspaceId)) {
            stream.forEach(opportunity -> {
                OpportunityDetailsOcds details = opportunityDetailsOcdsRepository.findByOpportunityId(
                        opportunity.getOpportunityDTO().getId());
                // An opportunity with no OCDS details is skipped and gets no row.
                if (details == null) {
                    return;
                }
                UkTenderBusinessAlignmentScore score = calculateScore(profile, details);
                // The total is built from the per-field score map, limited to the fields the
                // profile marks as enabled.
                int totalScore = businessAlignmentService.calculateTotalScore(score.toScoreMap(),
                        profile.getEnabledFields());

                try {
                    ukTenderOpportunityBusinessAlignmentRepository.insert(opportunity.getOpportunityDTO().getId(), score, totalScore);
                } catch (SQLException e) {
                    // The forEach lambda cannot throw the checked SQLException, so it is wrapped.
                    // Spring's default rollback also covers unchecked exceptions, so a failed
                    // insert undoes the earlier delete along with everything else.
                    throw new RuntimeException(e);
                }
            });
        }

        // Nanoseconds are converted to seconds, for example 2_500_000_000 ns gives 2.5.
        double processTime = (System.nanoTime() - startPersist) / 1_000_000_000.0;
        log.info("Update UK Tender business alignment for workspace {}, time taken {} second(s)", workspaceId, processTime);
    }

    @Override
    @Transactional(rollbackFor = SQLException.class)
    public void calculateAndStoreBusinessAlignment(int opportunityId, UkTenderOrganisation profile) throws SQLException {
        // With no profile there is nothing to score, and any existing row for the opportunity is
        // left as it is.
        if (profile == null) {
            return;
        }
        OpportunityDetailsOcds details = opportunityDetailsOcdsRepository.findByOpportunityId(opportunityId);
        // With no details the method returns before the delete, so an earlier score stays in
        // place.
        if (details == null) {
            return;
        }
        UkTenderBusinessAlignmentScore score = calculateScore(profile, details);
        int totalScore = businessAlignmentService.calculateTotalScore(score.toScoreMap(), profile.getEnabledFields());
        // The old row for this opportunity is deleted before the insert, so the new score replaces
        // it instead of adding a second row.
        ukTenderOpportunityBusinessAlignmentRepository.deleteByOpportunityId(opportunityId, null);
        ukTenderOpportunityBusinessAlignmentRepository.insert(opportunityId, score, totalScore);
    }

    /**
     * Each profile field is compared with the matching OCDS detail field. Estimated value is
     * scored against the profile's min–max pair, regions and suitabilities as string arrays, CPV
     * codes and countries by scoreContribution, and the remaining fields by scorePartialMatch.
     */
    private UkTenderBusinessAlignmentScore calculateScore(UkTenderOrganisation profile, OpportunityDetailsOcds details) {
        int estimatedValueScore = OpportunityUtils.scoreEstimatedValue(
                profile.getEstimatedValueMin(), profile.getEstimatedValueMax(), details.getEstimatedValue());

        int deliveryRegionScore = OpportunityUtils.scoreStringArray(
                profile.getDeliveryRegions(), details.getDeliveryRegion());

        int suitabilityScore = OpportunityUtils.scoreStringArray(
                profile.getSuitabilities(), details.getSuitability());

        return UkTenderBusinessAlignmentScore.builder()
                .contractingAuthorityScore(OpportunityUtils.scorePartialMatch(
                        profile.getContractingAuthorities(), details.getBuyerName()))
                .cpvCodeScore(OpportunityUtils.scoreContribution(
                        profile.getCpvCodes(), details.getCpvCode()))
                .noticeTypeScore(OpportunityUtils.scorePartialMatch(
                        profile.getNoticeTypes(), details.getNoticeType()))
                .suitabilityScore(suitabilityScore)
                .estimatedValueScore(estimatedValueScore)
                .deliveryRegionScore(deliveryRegionScore)
                .localityScore(OpportunityUtils.scorePartialMatch(
                        profile.getLocalities(), details.getBuyerLocality()))
                .countryScore(OpportunityUtils.scoreContribution(
                        profile.getCountries(), details.getBuyerCountry()))
                .buyerTypeScore(OpportunityUtils.scorePartialMatch(
                        profile.getBuyerTypes(), details.getBuyerType()))
                .procedureTypeScore(OpportunityUtils.scorePartialMatch(
                        profile.getProcedureTypes(), details.getProcedureType()))
                .build();
    }
}
