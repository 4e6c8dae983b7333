/*
 * Scores how well an eBuy opportunity search item fits an organisation profile and turns the
 * result into a database row for one workspace. insertScore calls buildRecord, which calls
 * calculateScore for the seven per-category scores. buildRecord then asks BusinessAlignmentService
 * for the total using the profile's enabled fields and copies everything into a record that the
 * repository inserts. Subclasses share the three injected collaborators, which are set once in the
 * constructor and never changed here.
 */
package com.calvitra.nextgen.service;

import com.calvitra.documentstore.db.tables.pojos.OpportunitySearchEbuy;
import com.calvitra.documentstore.db.tables.records.OpportunitySearchBusinessAlignmentEbuyRecord;
import com.calvitra.nextgen.dto.EbuyBusinessAlignmentScore;
import com.calvitra.nextgen.dto.EbuyOrganisation;
import com.calvitra.nextgen.repository.EbuyOpportunitySearchBusinessAlignmentRepository;
import com.calvitra.nextgen.repository.EbuyOrganisationRepository;
import com.calvitra.nextgen.util.OpportunityUtils;

import java.sql.SQLException;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * Shared logic for EBuy business alignment services.
 * Calculates 7 category scores, of which contract type, NAICS code, category
 * and delivery are not scored for EBuy and are always 0.
 */
@Slf4j
public abstract class AbstractEbuyOpportunitySearchBusinessAlignmentService implements EbuyOpportunitySearchBusinessAlignmentService {

    protected static final int BATCH_SIZE = 1000;

    protected final EbuyOpportunitySearchBusinessAlignmentRepository ebuyOpportunitySearchBusinessAlignmentRepository;
    protected final BusinessAlignmentService businessAlignmentService;
    protected final EbuyOrganisationRepository ebuyOrganisationRepository;

    /**
     * Protected because the class is abstract; subclasses pass in the repository and services,
     * which are stored as given without null checks.
     */
    protected AbstractEbuyOpportunitySearchBusinessAlignmentService(
            EbuyOpportunitySearchBusinessAlignmentRepository ebuyOpportunitySearchBusinessAlignmentRepository,
            BusinessAlignmentService businessAlignmentService,
            EbuyOrganisationRepository ebuyOrganisationRepository) {
        this.ebuyOpportunitySearchBusinessAlignmentRepository = ebuyOpportunitySearchBusinessAlignmentRepository;
        this.businessAlignmentService = businessAlignmentService;
        this.ebuyOrganisationRepository = ebuyOrganisationRepository;
    }

    /**
     * Wraps the single record in an immutable one-element list because insertForWorkspace takes a
     * list; any SQLException from the repository passes straight to the caller.
     */
    protected void insertScore(EbuyOrganisation org, int workspaceId, OpportunitySearchEbuy opportunitySearchEbuy) throws SQLException {
        ebuyOpportunitySearchBusinessAlignmentRepository.insertForWorkspace(
                List.of(buildRecord(org, workspaceId, opportunitySearchEbuy)));
    }

    /**
     * Builds an {@link OpportunitySearchBusinessAlignmentEbuyRecord} for the EBuy line item.
     */
    protected OpportunitySearchBusinessAlignmentEbuyRecord buildRecord(EbuyOrganisation profile,
                                                                        int workspaceId,
                                                                        OpportunitySearchEbuy search) {
        EbuyBusinessAlignmentScore score = calculateScore(profile, search);
        // The total is computed from the same score object whose parts are written below, so a
        // row's total and its category columns always come from one calculation. Which categories
        // count toward the total is decided by the profile's enabled fields.
        int totalScore = businessAlignmentService.calculateTotalScore(score.toScoreMap(), profile.getEnabledFields());

        OpportunitySearchBusinessAlignmentEbuyRecord row = new OpportunitySearchBusinessAlignmentEbuyRecord();
        row.setWorkspaceId(workspaceId);
        // Each row ties the workspace to the search item's request ID, while the per-category
        // columns keep the breakdown behind the single score value.
        row.setRequestId(search.getRequestId());
        row.setScore(totalScore);
        row.setAgencyScore(score.getAgencyScore());
        row.setContractVehicleScore(score.getContractVehicleScore());
        row.setContractTypeScore(score.getContractTypeScore());
        row.setNaicsCodeScore(score.getNaicsCodeScore());
        row.setCategoryScore(score.getCategoryScore());
        row.setSubAgencyScore(score.getSubAgencyScore());
        row.setDeliveryScore(score.getDeliveryScore());
        return row;
    }

    /**
     * Reads only the profile and the search item through the static OpportunityUtils helpers, with
     * no database access, so calling it twice with the same inputs gives the same scores unless
     * those helpers differ.
     */
    private EbuyBusinessAlignmentScore calculateScore(EbuyOrganisation profile, OpportunitySearchEbuy search) {
        return EbuyBusinessAlignmentScore.builder()
                // Agency: partial match of profile agencies against the department/agency
                .agencyScore(OpportunityUtils.scorePartialMatch(
                        profile.getAgencies(),
                        search.getDepartmentAgency()))
                // Contract vehicle: partial match of profile contract vehicles
                .contractVehicleScore(OpportunityUtils.scorePartialMatch(
                        profile.getContractVehicles(),
                        search.getContractVehicle()))
                // Contract type: not scored for EBuy
                .contractTypeScore(0)
                // NAICS code: not scored for EBuy
                .naicsCodeScore(0)
                // Category: not scored for EBuy
                .categoryScore(0)
                // Sub-agency: profile sub-agencies matched against the sub-tier
                .subAgencyScore(OpportunityUtils.scoreSubTier(
                        profile.getSubAgencies(),
                        search.getSubTier()))
                // Delivery: not scored for EBuy
                .deliveryScore(0)
                .build();
    }

}
