/*
 * Keeps a local copy of OCDS procurement releases and records in step with an external source, and
 * serves search, detail and tracking requests from that copy. The sync pages through release
 * packages for a time window and stores each new release. For each ocid it keeps only the newest
 * new release, and it re-fetches or synthesizes the ocid's record only when that release is later
 * than what the stored record holds. Changed ocids then go to business alignment scoring. Read
 * paths build criteria from the current workspace context and add currency conversion and
 * alignment scores. Promotion copies a stored record into a tracked opportunity, puts it on the
 * kanban board, scores it and logs the action.
 */
package com.calvitra.nextgen.service;

import com.calvitra.activitylog.dto.ActivityEvent;
import com.calvitra.activitylog.enums.ActionType;
import com.calvitra.activitylog.enums.ActivityEntityType;
import com.calvitra.activitylog.enums.ActivityEventDescription;
import com.calvitra.activitylog.enums.Area;
import com.calvitra.activitylog.enums.SubArea;
import com.calvitra.activitylog.service.ActivityLogService;
import com.calvitra.common.ContextManagerService;
import com.calvitra.common.enums.OcdsDataSource;
import com.calvitra.currency.CurrencyService;
import com.calvitra.documentstore.db.enums.EntitySource;
import com.calvitra.documentstore.db.tables.pojos.OpportunitySearchOcdsRecord;
import com.calvitra.documentstore.db.tables.pojos.OpportunitySearchOcdsRelease;
import com.calvitra.documentstore.db.tables.records.OpportunitySearchBusinessAlignmentUkTenderRecord;
import com.calvitra.findatender.service.FindATenderAvailability;
import com.calvitra.intercom.enums.IntercomEvents;
import com.calvitra.intercom.service.IntercomService;
import com.calvitra.nextgen.adapters.OcdsSourceAdapter;
import com.calvitra.nextgen.domain.OcdsRecordResponse;
import com.calvitra.nextgen.domain.OcdsReleasesPageResponse;
import com.calvitra.nextgen.domain.OpportunityDTO;
import com.calvitra.nextgen.domain.OpportunityDetailsOcdsDTO;
import com.calvitra.nextgen.domain.OpportunityFullDTO;
import com.calvitra.nextgen.domain.OpportunitySearchOcdsCriteria;
import com.calvitra.nextgen.domain.OpportunitySearchOcdsRequest;
import com.calvitra.nextgen.dto.OpportunitySearchOcdsCompact;
import com.calvitra.nextgen.dto.OpportunitySearchOcdsDetail;
import com.calvitra.nextgen.dto.UkTenderBusinessAlignmentScore;
import com.calvitra.nextgen.dto.UkTenderOrganisation;
import com.calvitra.nextgen.enums.EntityTypes;
import com.calvitra.nextgen.exception.OpportunityException;
import com.calvitra.nextgen.factory.NextGenOpportunityServiceFactory;
import com.calvitra.nextgen.kanban.service.OpportunityKanbanService;
import com.calvitra.nextgen.repository.OpportunityRepository;
import com.calvitra.nextgen.repository.OpportunitySearchOcdsRecordRepository;
import com.calvitra.nextgen.repository.OpportunitySearchOcdsReleaseRepository;
import com.calvitra.nextgen.repository.UkTenderOpportunitySearchBusinessAlignmentRepository;
import com.calvitra.nextgen.repository.UkTenderOrganisationRepository;

import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring singleton whose final fields are filled by the Lombok constructor. The two annotated
 * non-final fields are injected separately.
 */
@Service
@RequiredArgsConstructor
@Slf4j
public class OpportunitySearchOcdsService {

    /**
     * Pause before every record fetch during a sync. A page with 40 ocids that need refreshing
     * spends at least 6 seconds asleep.
     */
    private static final long RATE_LIMIT_DELAY_MS = 150;

    /**
     * Not final, so the Lombok constructor skips it. Spring injects a lazy proxy that resolves the
     * real bean on first call.
     */
    @Lazy
    @Autowired
    private CurrencyService currencyService;

    /**
     * Gates every public entry point. Sync paths skip quietly when the source is unavailable,
     * while detail and promotion call requireAvailable instead.
     */
    @Lazy
    @Autowired
    private FindATenderAvailability findATenderAvailability;

    /**
     * Every adapter bean is collected here. getAdapter takes the first one whose source matches,
     * so a second adapter for the same source is never used.
     */
    private final List<OcdsSourceAdapter> adapters;
    private final OpportunitySearchOcdsReleaseRepository releaseRepository;
    private final OpportunitySearchOcdsRecordRepository recordRepository;
    private final ContextManagerService contextManagerService;
    private final NextGenOpportunityServiceFactory nextGenOpportunityServiceFactory;
    private final IntercomService intercomService;
    private final ActivityLogService activityLogService;
    private final OpportunityRepository opportunityRepository;
    private final UkTenderOrganisationService ukTenderOrganisationService;
    private final UkTenderOpportunitySearchBusinessAlignmentService ukTenderBusinessAlignmentService;
    private final UkTenderOpportunitySearchBusinessAlignmentRepository ukTenderOpportunitySearchBusinessAlignmentRepository;
    private final UkTenderOrganisationRepository ukTenderOrganisationRepository;
    private final UkTenderOpportunityBusinessAlignmentService ukTenderOpportunityBusinessAlignmentService;
    private final OpportunityKanbanService opportunityKanbanService;

    /**
     * Pulls every release updated in the last lookbackHours and refreshes the records they touch.
     * Any failure is wrapped in OpportunityException and stops the whole run.
     */
    public void syncRecentReleasesAndRecords(OcdsDataSource source, int lookbackHours) throws OpportunityException {
        if (!isSourceAvailable(source)) {
            log.info("OCDS source {} is not available in this deployment, skipping sync", source);
            return;
        }
        try {
            OcdsSourceAdapter adapter = getAdapter(source);
            // The window is fixed once, so every page of this run uses the same bounds. Running at
            // 12:00 UTC with lookbackHours 24 covers 12:00 the previous day up to 12:00 now.
            OffsetDateTime updatedTo = OffsetDateTime.now(ZoneOffset.UTC);
            OffsetDateTime updatedFrom = updatedTo.minusHours(lookbackHours);

            // A null cursor asks the adapter for the first page.
            String cursor = null;
            int totalReleases = 0;
            int totalChangedOcids = 0;
            int totalSynthesizedOcids = 0;
            // Collected across all pages so that scoring runs once, after paging ends.
            Set<String> changedOcids = new HashSet<>();

            do {
                String url = adapter.buildReleasePackagesUrl(updatedFrom, updatedTo, cursor);
                OcdsReleasesPageResponse page = adapter.fetchReleasePage(url);
                // Read before the page is processed so the loop condition sees the token for the
                // next page.
                cursor = page.cursor();

                // Both collections are reset per page, so deduplication per ocid holds only within
                // one page. A later page re-reads record metadata and so sees records stored by
                // earlier pages.
                Map<String, OpportunitySearchOcdsRelease> newReleasesByOcid = new HashMap<>();
                Set<String> allBatchReleases = new HashSet<>();

                if (page.releases() != null) {
                    totalReleases += page.releases().size();
                    for (var release : page.releases()) {
                        // A false result skips the release. Releases stored by an earlier run or
                        // an earlier page never trigger a record refresh.
                        if (!releaseRepository.insertIfNotExists(release)) continue;

                        // Ids inserted from this page, which fetchAndStoreRecord uses to avoid
                        // inserting them a second time.
                        allBatchReleases.add(release.getReleaseId());
                        // keep only the latest new release per ocid
                        newReleasesByOcid.merge(release.getOcid(), release,
                                (existing, candidate) -> {
                                    if (existing == null) return candidate;
                                    // When dates are equal and ids differ, isLaterThan returns
                                    // true, so the candidate wins. With r1 and r2 sharing a date,
                                    // r2 is kept because it comes later in page order.
                                    return isLaterThan(candidate.getReleaseDate(), candidate.getReleaseId(),
                                            existing.getReleaseDate(), existing.getReleaseId()) ? candidate : existing;
                                });
                    }
                }

                // No record lookup is done when the page brought no new releases.
                if (!newReleasesByOcid.isEmpty()) {
                    // One batched query per page. Ocids with no stored record are absent from the
                    // map, so get returns null and shouldRefresh answers true.
                    Map<String, OpportunitySearchOcdsRecord> recordMetaByOcid =
                            recordRepository.getMapBySourceAndOcids(source, newReleasesByOcid.keySet());

                    for (var entry : newReleasesByOcid.entrySet()) {
                        String ocid = entry.getKey();
                        var lastRelease = entry.getValue();
                        var existingRecord = recordMetaByOcid.get(ocid);
                        // Skips ocids whose stored record already reflects a release at least as
                        // new as this one.
                        if (!shouldRefresh(existingRecord, lastRelease)) continue;

                        // The id used to fetch the full record can differ from the ocid. A blank
                        // id means only a synthesized record is possible.
                        String lookupId = adapter.getRecordLookupId(lastRelease);
                        if (lookupId == null || lookupId.isBlank()) {
                            log.warn("No record lookup id available for source {} ocid {}", source, ocid);
                            // Counted only when synthesis stores a record. A synthesized record
                            // counts as both changed and synthesized.
                            if (synthesizeFallbackRecord(adapter, source, ocid, lastRelease)) {
                                totalChangedOcids++;
                                totalSynthesizedOcids++;
                                changedOcids.add(ocid);
                            }
                            continue;
                        }

                        // deltas holds changed then synthesized, each 0 or 1: {1,0} fetched, {1,1}
                        // synthesized after a failed fetch, {0,0} both failed.
                        int[] deltas = fetchAndStoreRecord(adapter, source, ocid, lookupId, lastRelease, allBatchReleases);
                        totalChangedOcids += deltas[0];
                        totalSynthesizedOcids += deltas[1];
                        if (deltas[0] > 0) changedOcids.add(ocid);
                    }
                }
            } while (cursor != null && !cursor.isBlank());
            // Runs once after the last page, and only when no page threw.
            releaseRepository.deleteOrphanedReleases();

            // Scoring is limited to ocids whose record was stored in this run, and is skipped
            // entirely when there are none.
            if (!changedOcids.isEmpty()) {
                ukTenderBusinessAlignmentService.calculateForChangedRecords(source, changedOcids);
            }

            log.info("Synced source {} releases={} changedOcids={} synthesizedOcids={}", source, totalReleases, totalChangedOcids, totalSynthesizedOcids);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new OpportunityException("Failed syncing OCDS source " + source, e);
        } catch (Exception e) {
            throw new OpportunityException("Failed syncing OCDS source " + source, e);
        }
    }

    /**
     * Fetches one record by its ocid, stores all its releases, and always overwrites the stored
     * record without a shouldRefresh check. Unlike the windowed sync, it sets no latestReleaseDate
     * and triggers no scoring.
     */
    public void syncRecord(OcdsDataSource source, String ocid) throws OpportunityException {
        if (!isSourceAvailable(source)) {
            log.info("OCDS source {} is not available in this deployment, skipping record sync for {}", source, ocid);
            return;
        }
        OcdsSourceAdapter adapter = getAdapter(source);
        var recordResponse = adapter.fetchRecord(ocid);
        OpportunitySearchOcdsRelease lastRelease = null;
        // The last release in response order is treated as the latest; dates are not compared.
        for (var release : recordResponse.releases()) {
            releaseRepository.insertIfNotExists(release);
            lastRelease = release;
        }

        // With an empty release list, the record is stored with whatever refresh fields the
        // adapter set.
        if (lastRelease != null) {
            recordResponse.record().setLastRefreshedAt(lastRelease.getReleaseDate());
            recordResponse.record().setLatestReleaseId(lastRelease.getReleaseId());
        }

        recordRepository.insertOrUpdate(recordResponse.record());
    }

    /**
     * A switch expression over an enum must be exhaustive, so adding an OcdsDataSource constant
     * stops this compiling until a case is added.
     */
    private boolean isSourceAvailable(OcdsDataSource source) {
        return switch (source) {
            case FIND_A_TENDER -> findATenderAvailability.isAvailable();
        };
    }

    /**
     * Failures from requireAvailable propagate to detail and promotion callers. A statement switch
     * is not forced to be exhaustive, so a source with no case passes unchecked.
     */
    private void requireSourceAvailable(OcdsDataSource source) {
        switch (source) {
            case FIND_A_TENDER -> findATenderAvailability.requireAvailable();
        }
    }

    /**
     * Throws IllegalArgumentException when no adapter reports this source.
     */
    private OcdsSourceAdapter getAdapter(OcdsDataSource source) {
        return adapters.stream()
                .filter(a -> a.getSource() == source)
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No adapter configured for source " + source));
    }

    /**
     * Returns an empty list whenever Find a Tender is unavailable, whatever the request asks.
     * Rates and the profile flag are read once per call and applied to every row.
     */
    public List<OpportunitySearchOcdsCompact> getAllOpportunitySearch(OpportunitySearchOcdsRequest opportunitySearchRequest) throws SQLException {
        if (!findATenderAvailability.isAvailable()) {
            return List.of();
        }
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        OpportunitySearchOcdsCriteria criteria = new OpportunitySearchOcdsCriteria();
        criteria.setWorkspaceId(workspaceId);
        criteria.fromRequest(opportunitySearchRequest);
        // The query receives this workspace's conversion rates through the criteria.
        criteria.setConversionRates(currencyService.getRates(workspaceId));
        List<OpportunitySearchOcdsCompact> opportunities = recordRepository.findLatestOpportunitySearch(criteria);
        boolean profileDefined = ukTenderOrganisationService.profileExists(workspaceId);
        opportunities.forEach(row -> {
            row.setProfileDefined(profileDefined);
            // Each row's estimated value is converted using its own currency for this workspace.
            row.setEstimatedValueConverted(currencyService.toMonetaryAmount(row.getEstimatedValue(), row.getCurrency(), workspaceId));
        });
        return opportunities;
    }

    /**
     * Builds the same criteria as the list query but without conversion rates. Returns 0 when
     * unavailable, matching the empty list.
     */
    public Integer countAllOpportunitySearch(OpportunitySearchOcdsRequest opportunitySearchRequest) throws SQLException {
        if (!findATenderAvailability.isAvailable()) {
            return 0;
        }

        OpportunitySearchOcdsCriteria criteria = new OpportunitySearchOcdsCriteria();
        criteria.setWorkspaceId(contextManagerService.getContext().getWorkspaceId());
        criteria.fromRequest(opportunitySearchRequest);

        return recordRepository.countLatestOpportunitySearch(criteria);
    }

    /**
     * The lookup is scoped to the current workspace. A miss becomes OpportunityException, and a
     * hit gets its alignment score attached.
     */
    public OpportunitySearchOcdsDetail getOpportunitySearchDetails(OcdsDataSource source, String ocid) throws OpportunityException, SQLException {
        requireSourceAvailable(source);
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        Optional<OpportunitySearchOcdsDetail> detailOptional = recordRepository.getBySourceAndOcidExtended(source, ocid, workspaceId);
        if(detailOptional.isEmpty()) {
            throw new OpportunityException("Opportunity search not found");
        }
        OpportunitySearchOcdsDetail detail = detailOptional.get();
        addUkTenderOpportunitySearchBusinessAlignmentScores(detail, workspaceId);
        return detail;
    }

    /**
     * Sets a score only when the detail has an id and this workspace has an alignment row for it.
     * Otherwise the detail is returned as the repository built it.
     */
    private void addUkTenderOpportunitySearchBusinessAlignmentScores(OpportunitySearchOcdsDetail detail, int workspaceId) {
        if (detail.getId() != null) {
            OpportunitySearchBusinessAlignmentUkTenderRecord opportunitySearchBusinessAlignmentUkTenderRecord = ukTenderOpportunitySearchBusinessAlignmentRepository.findByIdAndWorkspaceId(detail.getId().intValue(), workspaceId);
            if (opportunitySearchBusinessAlignmentUkTenderRecord != null) {
                UkTenderBusinessAlignmentScore score = UkTenderBusinessAlignmentScore.builder()
                        .contractingAuthorityScore(opportunitySearchBusinessAlignmentUkTenderRecord.getContractingAuthorityScore())
                        .cpvCodeScore(opportunitySearchBusinessAlignmentUkTenderRecord.getCpvCodeScore())
                        .noticeTypeScore(opportunitySearchBusinessAlignmentUkTenderRecord.getNoticeTypeScore())
                        .suitabilityScore(opportunitySearchBusinessAlignmentUkTenderRecord.getSuitabilityScore())
                        .estimatedValueScore(opportunitySearchBusinessAlignmentUkTenderRecord.getEstimatedValueScore())
                        .deliveryRegionScore(opportunitySearchBusinessAlignmentUkTenderRecord.getDeliveryRegionScore())
                        .localityScore(opportunitySearchBusinessAlignmentUkTenderRecord.getLocalityScore())
                        .countryScore(opportunitySearchBusinessAlignmentUkTenderRecord.getCountryScore())
                        .buyerTypeScore(opportunitySearchBusinessAlignmentUkTenderRecord.getBuyerTypeScore())
                        .procedureTypeScore(opportunitySearchBusinessAlignmentUkTenderRecord.getProcedureTypeScore())
                        .totalScore(opportunitySearchBusinessAlignmentUkTenderRecord.getScore())
                        .build();
                // totalScore comes from the row's overall score column; the other fields are
                // copied one for one.
                detail.setScore(score);
            }
        }
    }
    /**
     * Orders two releases: any date beats a missing one, and a later date wins. When both dates
     * are null or equal, any difference in id counts as later, so with both at 10:00 check "b"
     * against "a" and "a" against "b" both return true. Equal ids give false.
     */
    public boolean isLaterThan(
            OffsetDateTime checkReleaseDate, String checkReleaseId,
            OffsetDateTime existingReleaseDate, String existingReleaseId) {

        if (checkReleaseDate == null && existingReleaseDate == null)
            return !Objects.equals(checkReleaseId, existingReleaseId);
        if (checkReleaseDate == null) return false;
        if (existingReleaseDate == null) return true;

        int cmp = checkReleaseDate.compareTo(existingReleaseDate);
        if (cmp > 0) return true;
        if (cmp < 0) return false;
        return !Objects.equals(checkReleaseId, existingReleaseId);
    }

    /**
     * Fetches the full record, stamps it from lastRelease and stores it, then stores its releases.
     * Returns the changed and synthesized deltas summed by the sync loop.
     */
    private int[] fetchAndStoreRecord(
            OcdsSourceAdapter adapter,
            OcdsDataSource source,
            String ocid,
            String lookupId,
            OpportunitySearchOcdsRelease lastRelease,
            Set<String> allBatchReleases) throws InterruptedException {
        try {
            // Sleeps before the fetch, so even the first fetch of a run is delayed.
            Thread.sleep(RATE_LIMIT_DELAY_MS);
            var recordResponse = adapter.fetchRecord(lookupId);

            // All three fields come from the newest new release of the page rather than from the
            // record's own releases. The next run's shouldRefresh compares against these values.
            recordResponse.record().setLastRefreshedAt(lastRelease.getReleaseDate());
            recordResponse.record().setLatestReleaseId(lastRelease.getReleaseId());
            recordResponse.record().setLatestReleaseDate(lastRelease.getReleaseDate());
            recordRepository.insertOrUpdate(recordResponse.record());

            // Releases already inserted from this page are skipped; any others go through
            // insertIfNotExists.
            for (var rel : recordResponse.releases()) {
                if (!allBatchReleases.contains(rel.getReleaseId()))
                    releaseRepository.insertIfNotExists(rel);
            }
            return new int[]{1, 0};

        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            log.warn("Interrupted while delaying record fetch for source {} ocid {}", source, ocid, ie);
            // Rethrown so the whole sync stops instead of moving to the next ocid.
            throw ie;
        } catch (OpportunityException e) {
            log.warn("Failed to fetch or handle record for source {} ocid {} lookupId {} message '{}' synthesizing...", source, ocid, lookupId, e.getMessage());
            return synthesizeFallbackRecord(adapter, source, ocid, lastRelease) ? new int[]{1, 1} : new int[]{0, 0};
        }
    }

    /**
     * Returns true only when the adapter builds a non-null record and it is stored. Any exception
     * is logged and returns false, so the sync carries on.
     */
    private boolean synthesizeFallbackRecord(OcdsSourceAdapter adapter, OcdsDataSource source, String ocid, OpportunitySearchOcdsRelease release) {
        try {
            var rec = adapter.synthesizeRecordFromRelease(source, release);
            if (rec == null) return false;
            recordRepository.insertOrUpdate(rec);
            return true;
        } catch (Exception synthException) {
            log.error("Failed to synthesize fallback record for source {} ocid {} pushing on", source, ocid, synthException);
            return false;
        }
    }

    /**
     * An ocid with no stored record is always refreshed.
     */
    private boolean shouldRefresh(OpportunitySearchOcdsRecord rec, OpportunitySearchOcdsRelease release) {
        if (rec == null) return true;
        return isLaterThan(
                release.getReleaseDate(), release.getReleaseId(),
                rec.getLatestReleaseDate(), rec.getLatestReleaseId());
    }

    /**
     * Builds a new opportunity that is already tracked by the current user and flagged bestfit,
     * with its tracked date in server local time. The source field is always the FIND_A_TENDER
     * value; the source argument only picks the adapter that builds the link.
     */
    private OpportunityFullDTO mapOcdsSearchToOpportunity(int workspaceId,
                                                          String workspaceUsername,
                                                          OcdsDataSource source,
                                                          OpportunitySearchOcdsRecord search) {
        OpportunityDTO opportunityDTO = new OpportunityDTO();
        opportunityDTO.setWorkspaceId(workspaceId);
        opportunityDTO.setTracked(true);
        opportunityDTO.setTrackedDate(LocalDateTime.now());
        opportunityDTO.setTrackedBy(workspaceUsername);
        opportunityDTO.setBestfit(true);
        opportunityDTO.setTitle(search.getTitle());
        opportunityDTO.setDescription(search.getDescription());
        opportunityDTO.setOpportunitySource(String.valueOf(EntitySource.FIND_A_TENDER));
        opportunityDTO.setOpportunityType(EntityTypes.OCDS.toString());
        OpportunityFullDTO fullDTO = new OpportunityFullDTO();
        fullDTO.setOpportunityDTO(opportunityDTO);
        fullDTO.setOpportunityDetailsDTO(mapOcdsSearchToOpportunityDetails(source, search));
        return fullDTO;
    }


    /**
     * rollbackFor covers checked exceptions such as SQLException and OpportunityException, which
     * Spring otherwise would not roll back on.
     */
    @Transactional(rollbackFor = Exception.class)
    public int promoteOpportunitySearchToOpportunity(String ocid, OcdsDataSource source) throws OpportunityException, SQLException {
        requireSourceAvailable(source);
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        String workspaceUsername = contextManagerService.getContext().getUsername();
        // The entity service is always looked up for OCDS and FIND_A_TENDER.
        NextGenOpportunityService<?> nextGenOpportunityService = nextGenOpportunityServiceFactory.getNextGenEntityService(EntityTypes.OCDS, com.calvitra.nextgen.enums.EntitySource.FIND_A_TENDER);

        Optional<OpportunitySearchOcdsRecord> opportunitySearch = recordRepository.getBySourceAndOcid(source, ocid);
        if (opportunitySearch.isEmpty()) {
            throw new OpportunityException("Opportunity search not found");
        }
        // An opportunity already tied to this ocid in the workspace is reused as is; otherwise one
        // is mapped from the stored record. Both cases go to insertOpportunity, whose returned id
        // drives every later step.
        Optional<OpportunityFullDTO> exists = opportunityRepository.findEntityByWorkspaceIdAndExternalId(workspaceId, ocid);
        OpportunityFullDTO opportunity = exists.orElseGet(() ->
                mapOcdsSearchToOpportunity(workspaceId, workspaceUsername, source, opportunitySearch.get()));
        int nextgenEntityId = nextGenOpportunityService.insertOpportunity(opportunity);
        // The IfAbsent call keeps repeated promotions from adding a second card.
        opportunityKanbanService.addOpportunityToKanbanBoardIfAbsent(workspaceId, nextgenEntityId);
        UkTenderOrganisation profile = ukTenderOrganisationRepository.findByWorkspace(workspaceId);
        // Alignment is calculated for the returned entity id against this workspace's organisation
        // profile.
        ukTenderOpportunityBusinessAlignmentService.calculateAndStoreBusinessAlignment(nextgenEntityId, profile);
        // An outside call that is not undone if the activity log write below fails and the
        // transaction rolls back.
        intercomService.sendUserEvent(workspaceUsername, IntercomEvents.TRACK_OPPORTUNITY.toString(), new Date());
        // For a reused opportunity, the logged title is the existing opportunity's title.
        activityLogService.record(ActivityEvent.builder()
                .actor(workspaceUsername)
                .workspace(workspaceId)
                .area(Area.BD_CAPTURE)
                .subArea(SubArea.OPPORTUNITY_TRACKING)
                .action(ActionType.TRACK)
                .describedAs(
                        ActivityEventDescription.BD_CAPTURE_OPPORTUNITY_TRACKING_TRACK,
                        opportunity.getOpportunityDTO().getTitle())
                .entity(ActivityEntityType.OPPORTUNITY, nextgenEntityId)
                .build());
        return nextgenEntityId;
    }

    /**
     * Copies the stored record field by field. externalId and ocid both hold the ocid, createdDate
     * reuses publishedDate, and every date loses its offset.
     */
    private OpportunityDetailsOcdsDTO mapOcdsSearchToOpportunityDetails(OcdsDataSource source, OpportunitySearchOcdsRecord rec) {
        return OpportunityDetailsOcdsDTO.builder()
                .externalId(rec.getOcid())
                .ocid(rec.getOcid())
                .sourceCode(rec.getSourceCode())
                .latestReleaseId(rec.getLatestReleaseId())
                .latestReleaseDate(toLocalDateTimeOrNull(rec.getLatestReleaseDate()))
                .tenderReference(rec.getTenderReference())
                .status(rec.getStatus())
                .publishedDate(toLocalDateTimeOrNull(rec.getPublishedDate()))
                .submissionDeadline(toLocalDateTimeOrNull(rec.getSubmissionDeadline()))
                .enquiryDeadline(toLocalDateTimeOrNull(rec.getEnquiryDeadline()))
                .procurementStage(rec.getProcurementStage())
                .procurementCategory(rec.getProcurementCategory())
                .procedureType(rec.getProcedureType())
                .procurementMethod(rec.getProcurementMethod())
                .legalBasis(rec.getLegalBasis())
                .aboveThreshold(rec.getAboveThreshold())
                .frameworkAgreement(rec.getIsFrameworkAgreement())
                .estimatedValue(rec.getEstimatedValue())
                .currency(rec.getCurrency())
                .cpvCode(rec.getCpvCode())
                .cpvDescription(rec.getCpvDescription())
                .additionalCpvCodes(rec.getAdditionalCpvCodes())
                .buyerName(rec.getBuyerName())
                .buyerId(rec.getBuyerId())
                .buyerStreetAddress(rec.getBuyerStreetAddress())
                .buyerLocality(rec.getBuyerLocality())
                .buyerPostalCode(rec.getBuyerPostalCode())
                .buyerRegion(rec.getBuyerRegion())
                .buyerCountry(rec.getBuyerCountry())
                .buyerType(rec.getBuyerType())
                .buyerWebsite(rec.getBuyerWebsite())
                .contactName(rec.getContactName())
                .contactEmail(rec.getContactEmail())
                .contactTelephone(rec.getContactTelephone())
                .deliveryRegion(rec.getDeliveryRegion())
                .deliveryCountry(rec.getDeliveryCountry())
                .deliveryLocationDescription(rec.getDeliveryLocationDescription())
                .numberOfLots(rec.getNumberOfLots())
                .noticeType(rec.getNoticeType())
                .noticeTypeDescription(rec.getNoticeTypeDescription())
                .allTenderReferences(rec.getAllTenderReferences())
                .allNoticeTypes(rec.getAllNoticeTypes())
                .allNoticeTypeDescriptions(rec.getAllNoticeTypeDescriptions())
                .suitability(rec.getSuitability())
                .documents(rec.getDocuments())
                .contracts(rec.getContracts())
                .planning(rec.getPlanning())
                .awards(rec.getAwards())
                .lots(rec.getLots())
                .relatedProcesses(rec.getRelatedProcesses())
                .tender(rec.getTender())
                .parties(rec.getParties())
                .relatedProcessOcids(rec.getRelatedProcessOcids())
                .link(getAdapter(source).getPublicRecordURL(rec.getOcid()))
                .createdDate(toLocalDateTimeOrNull(rec.getPublishedDate()))
                .build();
    }

    /**
     * toLocalDateTime keeps the wall-clock time in the value's own offset without converting to
     * UTC. For example, 10:00+01:00 becomes 10:00, not 09:00.
     */
    private LocalDateTime toLocalDateTimeOrNull(OffsetDateTime dateTime) {
        return dateTime != null ? dateTime.toLocalDateTime() : null;
    }
}
