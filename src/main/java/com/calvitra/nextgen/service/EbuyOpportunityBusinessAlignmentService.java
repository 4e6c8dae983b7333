/*
 * Recomputes and stores business-alignment scores for eBuy opportunities against an organisation
 * profile. The bulk path deletes every score row for a workspace, then streams that workspace's
 * eBuy opportunities and looks up the eBuy details for each one. It scores each present detail
 * field by field, turns the field scores into a total using the profile's enabled fields, and
 * inserts one row. The single-opportunity path does the same for one id, replacing its row. Both
 * run in a transaction, so a failure leaves the earlier scores in place.
 */
package com.calvitra.nextgen.service;

import com.calvitra.documentstore.db.enums.EntitySource;
import com.calvitra.documentstore.db.tables.pojos.OpportunityDetailsEbuy;
import com.calvitra.ebuy.repository.OpportunityDetailsEbuyRepository;
import com.calvitra.nextgen.domain.OpportunityFullDTO;
import com.calvitra.nextgen.dto.EbuyBusinessAlignmentScore;
import com.calvitra.nextgen.dto.EbuyOrganisation;
import com.calvitra.nextgen.repository.EbuyOpportunityBusinessAlignmentRepository;
import com.calvitra.nextgen.repository.OpportunityRepository;
import com.calvitra.nextgen.util.OpportunityUtils;

import java.sql.SQLException;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@AllArgsConstructor
@Slf4j
public class EbuyOpportunityBusinessAlignmentService implements OpportunityBusinessAlignmentService<EbuyOrganisation> {

    private final EbuyOpportunityBusinessAlignmentRepository ebuyOpportunityBusinessAlignmentRepository;
    private final BusinessAlignmentService businessAlignmentService;
    private final OpportunityRepository opportunityRepository;
    private final OpportunityDetailsEbuyRepository opportunityDetailsEbuyRepository;

    @Override
    @Transactional(rollbackFor = SQLException.class)
    public void update(EbuyOrganisation profile, int workspaceId) throws SQLException {
        // This is a nanosecond start mark, used only for the timing log below.
        long startPersist = System.nanoTime();
        // Deleting first means opportunities skipped below end up with no score row at all.
        // Because this runs in the same transaction, a later failure rolls the delete back.
        ebuyOpportunityBusinessAlignmentRepository.deleteAllByWorkspace(workspaceId);

        // Try-with-resources closes the stream even if a lambda throws partway through.
        try (Stream<OpportunityFullDTO> stream = opportunityRepository.streamAllByWorkspaceAndSource(workspaceId, EntitySource.EBUY)) {
            stream.forEach(opportunity -> {
                OpportunityDetailsEbuy details = opportunityDetailsEbuyRepository.findByOpportunityId(opportunity.getOpportunityDTO().getId());
                // Opportunities without eBuy details are skipped and receive no score row.
                if (details == null) {
                    return;
                }
                EbuyBusinessAlignmentScore score = calculateScore(profile, details);
                // The total depends on which fields the profile enables, not just on the
                // individual field scores.
                int totalScore = businessAlignmentService.calculateTotalScore(score.toScoreMap(), profile.getEnabledFields());
                try {
                    ebuyOpportunityBusinessAlignmentRepository.insert(opportunity.getOpportunityDTO().getId(), score, totalScore);
                } catch (SQLException e) {
                    // The lambda cannot throw a checked SQLException, so it is wrapped. Spring
                    // rolls back on unchecked exceptions by default, so the whole update,
                    // including the delete, is still undone.
                    throw new RuntimeException(e);
                }
            });
        }

        // Dividing by 1e9 turns nanoseconds into fractional seconds, for example 2,500,000,000 ns
        // becomes 2.5.
        log.info("Update eBuy business alignment for workspace {}, time taken {} second(s)", workspaceId, (System.nanoTime() - startPersist) / 1e9);
    }

    @Override
    @Transactional(rollbackFor = SQLException.class)
    public void calculateAndStoreBusinessAlignment(int opportunityId, EbuyOrganisation profile) throws SQLException {
        // A null profile leaves any existing score for this opportunity untouched.
        if (profile == null) {
            return;
        }

        OpportunityDetailsEbuy details = opportunityDetailsEbuyRepository.findByOpportunityId(opportunityId);
        if (details == null) {
            return;
        }

        EbuyBusinessAlignmentScore score = calculateScore(profile, details);
        int totalScore = businessAlignmentService.calculateTotalScore(score.toScoreMap(), profile.getEnabledFields());
        // The old row is deleted before the insert, so the opportunity keeps exactly one score
        // row.
        ebuyOpportunityBusinessAlignmentRepository.deleteByOpportunityId(opportunityId, null);
        ebuyOpportunityBusinessAlignmentRepository.insert(opportunityId, score, totalScore);
    }

    /**
     * Most fields use partial matching, while NAICS codes use scoreContribution and sub-agencies
     * use scoreSubTier, so these three fields are scored by different rules.
     */
    private EbuyBusinessAlignmentScore calculateScore(EbuyOrganisation profile, OpportunityDetailsEbuy details) {
        return EbuyBusinessAlignmentScore.builder()
                .agencyScore(OpportunityUtils.scorePartialMatch(profile.getAgencies(), details.getDepartmentAgency()))
                .contractVehicleScore(OpportunityUtils.scorePartialMatch(profile.getContractVehicles(), details.getContractVehicle()))
                .contractTypeScore(OpportunityUtils.scorePartialMatch(profile.getContractTypes(), details.getContractType()))
                .naicsCodeScore(OpportunityUtils.scoreContribution(profile.getNaicsCodes(), details.getNaicsCode()))
                .categoryScore(OpportunityUtils.scorePartialMatch(profile.getCategories(), details.getCategory()))
                .subAgencyScore(OpportunityUtils.scoreSubTier(profile.getSubAgencies(), details.getSubTier()))
                .deliveryScore(OpportunityUtils.scorePartialMatch(profile.getDeliveries(), details.getDelivery()))
                .build();
    }

}
