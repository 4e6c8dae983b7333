/*
 * Computes and stores per-workspace business alignment scores for SAM.gov search rows, measured
 * against an organisation's profile. A full recalculation deletes the workspace's scores, then
 * inserts scores for every scorable row and reports progress; the incremental path upserts scores
 * only for rows from the given source files. Both paths go through scorePipelined, which pages
 * rows by notice id while one prefetch thread reads ahead and the calling thread builds and writes
 * the records. Each record holds nine dimension scores from OpportunityUtils, plus a total that
 * BusinessAlignmentService computes over the organisation's enabled fields.
 */
package com.calvitra.nextgen.service;

import com.calvitra.documentstore.db.tables.pojos.OpportunitySearchSamGov;
import com.calvitra.documentstore.db.tables.records.OpportunitySearchBusinessAlignmentSamGovRecord;
import com.calvitra.nextgen.dto.SamGovBusinessAlignmentScore;
import com.calvitra.nextgen.dto.SamGovOrganisation;
import com.calvitra.nextgen.repository.OpportunitySearchSamGovRepository;
import com.calvitra.nextgen.repository.SamGovOpportunitySearchBusinessAlignmentRepository;
import com.calvitra.nextgen.util.OpportunityUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class SamGovOpportunitySearchBusinessAlignmentService implements OpportunitySearchBusinessAlignmentService<SamGovOrganisation> {

    /**
     * Number of source rows fetched, scored and written per batch.
     */
    private static final int BATCH_SIZE = 10_000;

    private final SamGovOpportunitySearchBusinessAlignmentRepository opportunitySearchBusinessAlignmentRepository;

    private final OpportunitySearchSamGovRepository opportunitySearchSamGovRepository;

    private final BusinessAlignmentService businessAlignmentService;

    public void scoreIngestedSourceFiles(SamGovOrganisation organisation, int workspaceId, Collection<String> sourceFiles)
        throws SQLException {
        // Files are scored one after another. An SQLException stops the loop and leaves the later
        // files unscored; an empty collection does nothing.
        for (String sourceFile : sourceFiles) {
            scoreSourceFile(organisation, workspaceId, sourceFile);
        }
    }

    @Override
    public void recalculateBusinessAlignmentScores(SamGovOrganisation organisation, int workspaceId) throws SQLException {
        recalculateBusinessAlignmentScores(organisation, workspaceId, ScoringProgress.NONE);
    }

    public void recalculateBusinessAlignmentScores(SamGovOrganisation organisation, int workspaceId,
                                                   ScoringProgress progress) throws SQLException {
        long startMili = System.nanoTime();

        // Clearing first lets the writer below use plain inserts, since no score row for this
        // workspace is left to conflict with.
        opportunitySearchBusinessAlignmentRepository.deleteAllByWorkspace(workspaceId);

        // Dividing the nanosecond difference by 1e9 gives seconds; for example, 2,500,000,000 ns
        // is logged as 2.5.
        double deleteTime = (System.nanoTime() - startMili) / 1_000_000_000.0;
        log.info("Delete all bus align for workspace {}, time taken {} second(s)", workspaceId, deleteTime);

        // The progress total is set up front from a separate count query; scorePipelined then
        // reports progress one page at a time.
        progress.started(opportunitySearchSamGovRepository.countScorable());

        int scored = scorePipelined(organisation, workspaceId,
            afterNoticeId -> opportunitySearchSamGovRepository.getScorableBatch(afterNoticeId, BATCH_SIZE),
            opportunitySearchBusinessAlignmentRepository::insertForWorkspace, progress);

        // This is measured from the same start, so the total includes the delete time.
        double totalTime = (System.nanoTime() - startMili) / 1_000_000_000.0;
        log.info("Update opportunity search business alignment for workspace {} ({} rows), time taken {} second(s)",
            workspaceId, scored, totalTime);
    }

    private void scoreSourceFile(SamGovOrganisation organisation, int workspaceId, String sourceFile) throws SQLException {
        long startMili = System.nanoTime();
        // Uses upsert rather than insert because nothing is deleted first and rows for these
        // notices may already have scores; progress is not reported on this path.
        int scored = scorePipelined(organisation, workspaceId,
            afterNoticeId -> opportunitySearchSamGovRepository.getBatchBySourceFile(sourceFile, afterNoticeId, BATCH_SIZE),
            opportunitySearchBusinessAlignmentRepository::upsertForWorkspace, ScoringProgress.NONE);

        double totalTime = (System.nanoTime() - startMili) / 1_000_000_000.0;
        log.info("Incremental business alignment upsert for workspace {} sourceFile {} ({} rows), time taken {} second(s)",
            workspaceId, sourceFile, scored, totalTime);
    }

    /**
     * Pipelined fetch-&gt;score-&gt;write: a single prefetch thread reads the next page while this
     * thread scores and writes the current one. {@code fetchPage} returns the page strictly after the
     * given notice id ({@code null} for the first page); an empty page ends the run.
     */
    private int scorePipelined(SamGovOrganisation organisation, int workspaceId, PageFetcher fetchPage,
                               RecordWriter writeRecords, ScoringProgress progress) throws SQLException {
        // A new single-thread executor per run keeps at most one fetch in flight. The daemon
        // thread, named after the workspace, does not keep the JVM alive.
        ExecutorService prefetcher = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "bus-align-prefetch-" + workspaceId);
            thread.setDaemon(true);
            return thread;
        });
        try {
            int scored = 0;
            // A null cursor asks for the first page.
            Future<List<OpportunitySearchSamGov>> nextPage = prefetcher.submit(() -> fetchPage.fetch(null));
            List<OpportunitySearchSamGov> page = awaitPage(nextPage);
            while (!page.isEmpty()) {
                // The last row's notice id is the cursor for the next page, which relies on pages
                // being ordered by notice id. The next fetch is submitted before this page is
                // scored, so reading overlaps scoring and writing. With BATCH_SIZE 10,000, 25,000
                // rows arrive as 10,000, 10,000, 5,000 and then an empty page that ends the loop.
                String afterNoticeId = page.get(page.size() - 1).getNoticeId();
                nextPage = prefetcher.submit(() -> fetchPage.fetch(afterNoticeId));
                List<OpportunitySearchBusinessAlignmentSamGovRecord> records = new ArrayList<>(page.size());
                for (OpportunitySearchSamGov opportunitySearch : page) {
                    records.add(buildOpportunitySearchBusinessAlignmentSamGovRecord(organisation, workspaceId, opportunitySearch));
                }
                // Each page is written in one call; if a write throws, the pages before it have
                // already been written.
                writeRecords.write(records);
                scored += page.size();
                progress.scored(page.size());
                page = awaitPage(nextPage);
            }
            return scored;
        } finally {
            // Interrupts a prefetch that is still in flight when the loop exits through an
            // exception.
            prefetcher.shutdownNow();
        }
    }

    /**
     * Blocks until the prefetch finishes. An SQLException from the fetch is rethrown unchanged and
     * any other failure is wrapped in a new SQLException. On interruption the interrupt flag is
     * restored before wrapping, so callers further up can still see it.
     */
    private static List<OpportunitySearchSamGov> awaitPage(Future<List<OpportunitySearchSamGov>> page) throws SQLException {
        try {
            return page.get();
        } catch (ExecutionException exception) {
            Throwable cause = exception.getCause();
            if (cause instanceof SQLException sqlException) {
                throw sqlException;
            }
            throw new SQLException("Error prefetching scorable batch", cause);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new SQLException("Interrupted while prefetching scorable batch", exception);
        }
    }

    @FunctionalInterface
    private interface PageFetcher {
        /**
         * Returns up to BATCH_SIZE rows after the given notice id; null means the first page, and
         * an empty list means there are no more rows.
         */
        List<OpportunitySearchSamGov> fetch(String afterNoticeId) throws SQLException;
    }

    @FunctionalInterface
    private interface RecordWriter {
        /**
         * Here this is either insertForWorkspace or upsertForWorkspace, each receiving one page of
         * records.
         */
        void write(List<OpportunitySearchBusinessAlignmentSamGovRecord> records) throws SQLException;
    }

    private OpportunitySearchBusinessAlignmentSamGovRecord buildOpportunitySearchBusinessAlignmentSamGovRecord(
        SamGovOrganisation organisation, Integer workspaceId, OpportunitySearchSamGov opportunitySearch) {
        SamGovBusinessAlignmentScore businessAlignmentScore = calculateBusinessAlignmentScore(organisation, opportunitySearch);
        // Only the total takes the enabled fields into account; every dimension score is stored as
        // computed, whether its field is enabled or not.
        int totalScore = businessAlignmentService.calculateTotalScore(businessAlignmentScore.toScoreMap(),
            organisation.getEnabledFields());

        OpportunitySearchBusinessAlignmentSamGovRecord opportunitySearchBusinessAlignmentRecord = new OpportunitySearchBusinessAlignmentSamGovRecord();
        opportunitySearchBusinessAlignmentRecord.setWorkspaceId(workspaceId);
        // The workspace id and notice id identify the row that the writer inserts or upserts.
        opportunitySearchBusinessAlignmentRecord.setNoticeId(opportunitySearch.getNoticeId());
        opportunitySearchBusinessAlignmentRecord.setScore(totalScore);
        opportunitySearchBusinessAlignmentRecord.setClassificationCodeScore(businessAlignmentScore.getClassificationScore());
        opportunitySearchBusinessAlignmentRecord.setTypeScore(businessAlignmentScore.getContractTypeScore());
        opportunitySearchBusinessAlignmentRecord.setSetAsideScore(businessAlignmentScore.getSetAsideScore());
        opportunitySearchBusinessAlignmentRecord.setNaicsCodeScore(businessAlignmentScore.getNaicsScore());
        opportunitySearchBusinessAlignmentRecord.setDepartmentAgencyScore(businessAlignmentScore.getDepartmentAgencyScore());
        opportunitySearchBusinessAlignmentRecord.setSubTierScore(businessAlignmentScore.getSubTierScore());
        opportunitySearchBusinessAlignmentRecord.setOfficeScore(businessAlignmentScore.getOfficeScore());
        opportunitySearchBusinessAlignmentRecord.setOfficeLocationScore(businessAlignmentScore.getOfficeLocationScore());
        opportunitySearchBusinessAlignmentRecord.setPopScore(businessAlignmentScore.getPlaceOfPerformanceScore());

        return opportunitySearchBusinessAlignmentRecord;
    }

    private SamGovBusinessAlignmentScore calculateBusinessAlignmentScore(SamGovOrganisation organisation,
                                                                         OpportunitySearchSamGov opportunitySearch) {
        // Five list-valued profile fields use scoreContribution against the row's single value.
        // Sub tier, office, office location and place of performance each use their own helper,
        // and the last two combine several address fields.
        int classificationScore = OpportunityUtils.scoreContribution(organisation.getClassificationCodes(),
            opportunitySearch.getClassificationCode());
        int contractTypeScore = OpportunityUtils.scoreContribution(organisation.getContractTypes(), opportunitySearch.getType());
        int setAsideScore = OpportunityUtils.scoreContribution(organisation.getSetAsides(), opportunitySearch.getSetAside());
        int naicsScore = OpportunityUtils.scoreContribution(organisation.getNaicsCodes(), opportunitySearch.getNaicsCode());
        int departmentAgencyScore = OpportunityUtils.scoreContribution(organisation.getDepartmentAgencies(),
            opportunitySearch.getDepartmentAgency());
        int subTierScore = OpportunityUtils.scoreSubTier(organisation.getSubTiers(), opportunitySearch.getSubTier());
        int officeScore = OpportunityUtils.scorePartialMatch(organisation.getOffices(), opportunitySearch.getOffice());
        int officeLocationScore = OpportunityUtils.scoreOfficeLocation(organisation.getOfficeLocation(), opportunitySearch.getCity(),
            opportunitySearch.getState(), opportunitySearch.getCountryCode(), opportunitySearch.getZipCode());
        int placeOfPerformanceScore = OpportunityUtils.scorePlaceOfPerformance(organisation.getPlaceOfPerformance(),
            opportunitySearch.getPopStreetAddress(), opportunitySearch.getPopCity(), opportunitySearch.getPopState(),
            opportunitySearch.getPopCountry(), opportunitySearch.getPopZip());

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
