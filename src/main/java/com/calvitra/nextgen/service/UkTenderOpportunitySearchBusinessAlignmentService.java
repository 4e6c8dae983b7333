/*
 * Computes alignment scores between UK Tender organisation profiles and the shared FIND_A_TENDER
 * OCDS search records, and stores one row per workspace and record. A full recalculation for one
 * workspace deletes its rows and then reads, scores and inserts the records page by page.
 * calculateForChangedRecords instead rescores only a given set of records, for every workspace
 * that has a UK Tender profile, and upserts the rows. Both paths build each row through
 * buildRecord, which totals the field scores with businessAlignmentService using the profile's
 * enabled fields.
 */
package com.calvitra.nextgen.service;

import com.calvitra.common.enums.OcdsDataSource;
import com.calvitra.documentstore.db.tables.pojos.OpportunitySearchOcdsRecord;
import com.calvitra.documentstore.db.tables.records.OpportunitySearchBusinessAlignmentUkTenderRecord;
import com.calvitra.documentstore.db.tables.records.WorkspacesRecord;
import com.calvitra.nextgen.dto.UkTenderBusinessAlignmentScore;
import com.calvitra.nextgen.dto.UkTenderOrganisation;
import com.calvitra.nextgen.repository.OpportunitySearchOcdsRecordRepository;
import com.calvitra.nextgen.repository.UkTenderOpportunitySearchBusinessAlignmentRepository;
import com.calvitra.nextgen.repository.UkTenderOrganisationRepository;
import com.calvitra.nextgen.util.OpportunityUtils;
import com.calvitra.systemadmin.repository.WorkspaceRepository;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Calculates business alignment scores for all UK Tender OCDS records and persists them
 * in the {@code opportunity_search_business_alignment_uk_tender} table.
 *
 */
@Slf4j
@Service
@AllArgsConstructor
public class UkTenderOpportunitySearchBusinessAlignmentService
        implements OpportunitySearchBusinessAlignmentService<UkTenderOrganisation> {

    /**
     * Serves as both the number of records read per page and the number of rows inserted per call.
     */
    private static final int BATCH_SIZE = 1000;

    private final UkTenderOpportunitySearchBusinessAlignmentRepository ukTenderOpportunitySearchBusinessAlignmentRepository;
    private final OpportunitySearchOcdsRecordRepository opportunitySearchOcdsRecordRepository;
    private final BusinessAlignmentService businessAlignmentService;
    private final WorkspaceRepository workspaceRepository;
    private final UkTenderOrganisationRepository ukTenderOrganisationRepository;

    /**
     * Recalculates and persists business alignment scores for all UK Tender OCDS records
     * for the specified workspace. Existing rows for the workspace are deleted before
     * repopulating.
     *
     * <p>Records are read and stored in batches of {@value #BATCH_SIZE}.</p>
     *
     * @param profile the current UK Tender organisation profile
     * @param workspaceId the workspace to update
     * @throws SQLException if a database error occurs
     */
    @Override
    public void recalculateBusinessAlignmentScores(UkTenderOrganisation profile, int workspaceId) throws SQLException {
        // Start time for the duration written to the log at the end.
        long startPersist = System.nanoTime();

        // Clearing the workspace's rows first lets the loop below use plain inserts rather than
        // upserts.
        ukTenderOpportunitySearchBusinessAlignmentRepository.deleteAllByWorkspace(workspaceId);

        int offset = 0;
        List<OpportunitySearchOcdsRecord> page;
        // The offset grows by BATCH_SIZE, not by the size of the page, and the loop stops on the
        // first empty page. For 2,500 records the pages hold 1000, 1000 and 500 rows, then the
        // query at offset 3000 comes back empty and ends the loop.
        while (!(page = opportunitySearchOcdsRecordRepository.getAllBatchBySource(OcdsDataSource.FIND_A_TENDER, offset, BATCH_SIZE)).isEmpty()) {
            // The list is sized to the page, so each insert call writes at most BATCH_SIZE rows.
            List<OpportunitySearchBusinessAlignmentUkTenderRecord> records = new ArrayList<>(page.size());
            for (OpportunitySearchOcdsRecord ocdsRecord : page) {
                records.add(buildRecord(profile, workspaceId, ocdsRecord));
            }
            ukTenderOpportunitySearchBusinessAlignmentRepository.insertForWorkspace(records);
            offset += BATCH_SIZE;
        }

        double processTime = (System.nanoTime() - startPersist) / 1_000_000_000.0;
        log.info("Update UK Tender search business alignment for workspace {}, time taken {} second(s)", workspaceId, processTime);
    }

    /**
     * Unlike the full recalculation, this path reads the profile from the repository for each
     * workspace instead of taking one as an argument, and it scores only the records whose ocids
     * are given.
     */
    public void calculateForChangedRecords(OcdsDataSource source, Set<String> changedOcids) throws SQLException {
        Map<String, OpportunitySearchOcdsRecord> recordsByOcid = opportunitySearchOcdsRecordRepository.getMapBySourceAndOcids(source, changedOcids);
        // When none of the ocids match a record for this source, the method returns before any
        // workspace is loaded.
        if (recordsByOcid.isEmpty()) return;
        List<OpportunitySearchOcdsRecord> records = new ArrayList<>(recordsByOcid.values());
        // Rescore the changed records for every workspace that has a UK Tender profile
        List<WorkspacesRecord> workspaces = workspaceRepository.findAll();
        for (WorkspacesRecord workspace : workspaces) {
            // Each workspace has its own try block, so a failure is logged and the loop carries on
            // with the next workspace.
            try {
                UkTenderOrganisation organisation = ukTenderOrganisationRepository.findByWorkspace(workspace.getId());
                // A workspace without a UK Tender profile has no enabled fields to score against,
                // so it is skipped.
                if (organisation == null) continue;
                for (OpportunitySearchOcdsRecord ocdsRecord : records) {
                    OpportunitySearchBusinessAlignmentUkTenderRecord tenderRecord = buildRecord(organisation, workspace.getId(), ocdsRecord);
                    // Upsert is used because rows for these workspace and record pairs may already
                    // exist and are not deleted first.
                    ukTenderOpportunitySearchBusinessAlignmentRepository.upsertScore(tenderRecord);
                }
            } catch (Exception e) {
                log.error("Failed to calculate BA for workspace {} on changed UK Tender records", workspace.getId(), e);
            }
        }
    }

    private OpportunitySearchBusinessAlignmentUkTenderRecord buildRecord(UkTenderOrganisation profile, int workspaceId, OpportunitySearchOcdsRecord ocdsRecord) {
        UkTenderBusinessAlignmentScore score = calculateScore(profile, ocdsRecord);
        // The total uses only the profile's enabled fields, the same rule the opportunity-level
        // service applies.
        int totalScore = businessAlignmentService.calculateTotalScore(score.toScoreMap(), profile.getEnabledFields());
        OpportunitySearchBusinessAlignmentUkTenderRecord tenderRecord = new OpportunitySearchBusinessAlignmentUkTenderRecord();
        tenderRecord.setWorkspaceId(workspaceId);
        // The row id is the OCDS record's id taken with intValue, which ties the score to the
        // search record it was computed from.
        tenderRecord.setId(ocdsRecord.getId().intValue());
        tenderRecord.setScore(totalScore);
        tenderRecord.setContractingAuthorityScore(score.getContractingAuthorityScore());
        tenderRecord.setCpvCodeScore(score.getCpvCodeScore());
        tenderRecord.setNoticeTypeScore(score.getNoticeTypeScore());
        tenderRecord.setSuitabilityScore(score.getSuitabilityScore());
        tenderRecord.setEstimatedValueScore(score.getEstimatedValueScore());
        tenderRecord.setDeliveryRegionScore(score.getDeliveryRegionScore());
        tenderRecord.setLocalityScore(score.getLocalityScore());
        tenderRecord.setCountryScore(score.getCountryScore());
        tenderRecord.setBuyerTypeScore(score.getBuyerTypeScore());
        tenderRecord.setProcedureTypeScore(score.getProcedureTypeScore());
        return tenderRecord;
    }

    /**
     * Uses the same field pairings as UkTenderOpportunityBusinessAlignmentService.calculateScore,
     * but reads values from the search record rather than from opportunity details, so a change to
     * one scoring rule has to be made in both places.
     */
    private UkTenderBusinessAlignmentScore calculateScore(UkTenderOrganisation profile, OpportunitySearchOcdsRecord rec) {
        int estimatedValueScore = OpportunityUtils.scoreEstimatedValue(
                profile.getEstimatedValueMin(), profile.getEstimatedValueMax(), rec.getEstimatedValue());

        int deliveryRegionScore = OpportunityUtils.scoreStringArray(
                profile.getDeliveryRegions(), rec.getDeliveryRegion());

        int suitabilityScore = OpportunityUtils.scoreStringArray(
                profile.getSuitabilities(), rec.getSuitability());

        return UkTenderBusinessAlignmentScore.builder()
                .contractingAuthorityScore(OpportunityUtils.scorePartialMatch(
                        profile.getContractingAuthorities(), rec.getBuyerName()))
                .cpvCodeScore(OpportunityUtils.scoreContribution(
                        profile.getCpvCodes(), rec.getCpvCode()))
                .noticeTypeScore(OpportunityUtils.scorePartialMatch(
                        profile.getNoticeTypes(), rec.getNoticeType()))
                .suitabilityScore(suitabilityScore)
                .estimatedValueScore(estimatedValueScore)
                .deliveryRegionScore(deliveryRegionScore)
                .localityScore(OpportunityUtils.scorePartialMatch(
                        profile.getLocalities(), rec.getBuyerLocality()))
                .countryScore(OpportunityUtils.scoreContribution(
                        profile.getCountries(), rec.getBuyerCountry()))
                .buyerTypeScore(OpportunityUtils.scorePartialMatch(
                        profile.getBuyerTypes(), rec.getBuyerType()))
                .procedureTypeScore(OpportunityUtils.scorePartialMatch(
                        profile.getProcedureTypes(), rec.getProcedureType()))
                .build();
    }
}
