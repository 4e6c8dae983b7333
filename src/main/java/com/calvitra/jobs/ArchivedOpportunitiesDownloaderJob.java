/*
 * Each fire first looks up its collaborators from the application context and clears earlier
 * downloads. It then drops the full-text indexes and walks fiscal years from newest to oldest
 * through ingestYear. ingestYear checks a per-year SHA in the ingest log, polls and downloads into
 * a fresh temp directory, ingests the file, and reports the file name back. Indexes are recreated
 * in a finally block whatever happens. The view refresh and workspace sync run only when at least
 * one year's file name was collected. lookbackYears is the only instance state, and it bounds the
 * loop.
 */
package com.calvitra.jobs;

import com.calvitra.exception.UnusableOpportunityCsvException;
import com.calvitra.nextgen.repository.ArchivedIngestLogRepository;
import com.calvitra.nextgen.repository.OpportunitySearchSamGovRepository;
import com.calvitra.nextgen.service.OpportunitySearchCsvIngesterService;
import com.calvitra.opportunitiesfetcher.DatasetDownloadResult;
import com.calvitra.opportunitiesfetcher.OpportunitiesFetcherClient;
import com.calvitra.opportunitiesfetcher.dto.LatestDatasetResponse;
import com.calvitra.utils.ApplicationContextUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.beans.factory.annotation.Value;

/**
 * Backfill of <em>archived</em> (historical) SAM.gov opportunities, one fiscal year at a
 * time, most-recent first, for a configurable number of years (default 10).
 *
 * <p>A year is skipped when the fetcher's metadata SHA matches the SHA recorded at its
 * last ingest. The full-text GIN indexes are dropped for the whole backfill and recreated
 * afterwards; the search view is refreshed and workspaces are synced once, after all
 * years have been processed.</p>
 */
@DisallowConcurrentExecution
@Slf4j
public class ArchivedOpportunitiesDownloaderJob extends SamGovDownloadJob {

    /**
     * This is the source value handed to the ingester. It is separate from the per-year file name,
     * which is passed as the source file.
     */
    private static final String SOURCE_SAM = "sam";
    /**
     * The fiscal year replaces %d. The resulting name is the file written to disk, the key in the
     * ingest log, and the entry passed to the workspace sync.
     */
    private static final String ARCHIVED_CSV_FILENAME_TEMPLATE = "FY%d_archived_opportunities.csv";

    /**
     * Per-year wall-clock deadline for downloading the archived CSV, including the time
     * spent polling while the fetcher reports it as not ready.
     */
    private static final long PER_YEAR_TIMEOUT_MS = 30L * 60L * 1000L;

    /**
     * Defaults to 10 when the property is absent. Zero or a negative value gives the year loop no
     * iterations, although the indexes are still dropped and recreated.
     */
    @Value("${opportunity.datasource.sam-archived.lookback-years:10}")
    private int lookbackYears;

    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        log.info("Job ** {} ** fired @ {}", jobExecutionContext.getJobDetail().getKey().getName(), jobExecutionContext.getFireTime());

        // Beans are looked up on every fire rather than held in fields. Any lookup failure throws
        // before downloads are cleared or indexes dropped.
        OpportunitySearchCsvIngesterService ingesterService =
            ApplicationContextUtils.getApplicationContext()
                .getBean(OpportunitySearchCsvIngesterService.class);
        OpportunitiesFetcherClient fetcherClient =
            ApplicationContextUtils.getApplicationContext()
                .getBean(OpportunitiesFetcherClient.class);
        OpportunitySearchSamGovRepository opportunitySearchSamGovRepository =
            ApplicationContextUtils.getApplicationContext()
                .getBean(OpportunitySearchSamGovRepository.class);
        ArchivedIngestLogRepository archivedIngestLogRepository =
            ApplicationContextUtils.getApplicationContext()
                .getBean(ArchivedIngestLogRepository.class);

        // This inherited helper runs once per fire, before any year creates its own temp
        // directory.
        deleteDownloadsFromEarlierRuns();

        // Computed once, so every year in the run counts back from the same start even if the run
        // crosses into October.
        int currentFiscalYear = currentFiscalYear();
        // Only years that were actually ingested are added. Skipped, missing, timed-out and
        // rejected years leave no entry.
        List<String> ingestedSourceFiles = new ArrayList<>();

        // Drop the full-text GIN indexes once for the whole backfill and rebuild them
        // CONCURRENTLY at the end (in the finally, so a mid-backfill failure still
        // restores them).
        log.info("Dropping SAM.gov full-text GIN indexes for the duration of the archived backfill.");
        // This call sits before the try. If it throws, the finally block is never entered and no
        // recreate is attempted.
        opportunitySearchSamGovRepository.dropFullTextGinIndexes();

        try {
            // With current fiscal year Y and lookbackYears 10, the condition fiscalYear > Y - 10
            // visits Y, Y-1, down to Y-9: ten years, newest first.
            for (int fiscalYear = currentFiscalYear; fiscalYear > currentFiscalYear - lookbackYears; fiscalYear--) {
                // A JobExecutionException from ingestYear stops the remaining years and skips the
                // refresh and sync. The finally block still restores the indexes.
                String ingestedSourceFile = ingestYear(fiscalYear, ingesterService, fetcherClient, archivedIngestLogRepository);
                if (ingestedSourceFile != null) {
                    ingestedSourceFiles.add(ingestedSourceFile);
                }
            }
        } finally {
            log.info("Recreating SAM.gov full-text GIN indexes (CONCURRENTLY) after archived backfill.");
            // Runs both after a complete loop and when a year threw, so the indexes are not left
            // missing.
            opportunitySearchSamGovRepository.recreateFullTextGinIndexesConcurrently();
        }

        // A run in which every year was skipped leaves the search view and workspaces untouched.
        if (!ingestedSourceFiles.isEmpty()) {
            // Refresh the search view and sync workspaces once, after all loaded years.
            log.info("Refreshing opportunity_search_all_sam_gov after archived ingest.");
            ingesterService.refreshSamGovOpportunitySearchView();
            log.info("Syncing business alignment for workspaces after archived ingest of {}.", ingestedSourceFiles);
            ingesterService.syncWorkspaces(ingestedSourceFiles);
        }

        log.info("Next archived SAM.gov job scheduled @ {}", jobExecutionContext.getNextFireTime());
    }

    /**
     * Ingests one fiscal year: polls the fetcher until the archived CSV is ready (bounded by
     * {@link #PER_YEAR_TIMEOUT_MS}), downloads it to disk and ingests it. Returns the source
     * file name on a successful ingest, or {@code null} when the year is unchanged since the
     * last ingest, not available, still not ready within the deadline, or rejected as
     * unusable.
     *
     * <p>The SHA recorded at the last ingest is compared against the fetcher's metadata SHA
     * ({@link OpportunitiesFetcherClient#getArchivedDataset}) before any download. A metadata
     * read failure is treated as "can't tell" and the download is attempted.</p>
     *
     * @return the ingested source file to sync alignment for, or {@code null} when the
     *         year was skipped or not ingested
     * @throws JobExecutionException on I/O failure or interruption while waiting
     */
    private String ingestYear(int fiscalYear,
                              OpportunitySearchCsvIngesterService ingesterService,
                              OpportunitiesFetcherClient fetcherClient,
                              ArchivedIngestLogRepository archivedIngestLogRepository) throws JobExecutionException {
        // Built first because the ingest-log lookup below is keyed by this name.
        String sourceCsvFile = String.format(ARCHIVED_CSV_FILENAME_TEMPLATE, fiscalYear);

        // With no recorded SHA, for example on a year's first ingest, the metadata check is
        // skipped and a download is always attempted.
        Optional<String> lastIngestedSha = archivedIngestLogRepository.findSha(sourceCsvFile);
        if (lastIngestedSha.isPresent()) {
            String currentMetadataSha = currentArchivedSha(fetcherClient, fiscalYear);
            // A null metadata SHA counts as changed. Only an exact string match with the logged
            // SHA skips the year.
            if (currentMetadataSha != null && currentMetadataSha.equals(lastIngestedSha.get())) {
                log.info("Archived dataset FY{} unchanged (sha256 matches last ingest) - skipping", fiscalYear);
                return null;
            }
        }

        log.info("Starting archived ingest for FY{} (sourceFile={})", fiscalYear, sourceCsvFile);
        // The deadline counts from here, so it includes temp-directory creation, every poll, every
        // sleep and the download.
        long startedMs = System.currentTimeMillis();

        // Declared outside the try so the finally block can reach it. It is still null if
        // createDownloadDirectory throws.
        String tempDownloadDirectory = null;
        try {
            tempDownloadDirectory = createDownloadDirectory();
            Path targetCsv = Path.of(tempDownloadDirectory, sourceCsvFile);
            // 30 × 60 × 1000 = 1,800,000 ms, so the deadline is half an hour after startedMs.
            long deadline = startedMs + PER_YEAR_TIMEOUT_MS;
            final long downloadStartedMs = System.currentTimeMillis();

            // Poll until the dataset is ready, waiting the fetcher's Retry-After between
            // polls. Bounded by the per-year deadline; on timeout this year is left for
            // the next run.
            while (true) {
                DatasetDownloadResult downloadResult = fetcherClient.downloadArchivedDatasetTo(fiscalYear, targetCsv);
                if (downloadResult instanceof DatasetDownloadResult.Ready ready) {
                    // Integer division truncates, so 1,999 ms logs as 1s. The figure includes any
                    // polling sleeps before the dataset became ready.
                    long downloadElapsedSeconds = (System.currentTimeMillis() - downloadStartedMs) / 1000L;
                    // A missing size is logged as -1 rather than failing the unboxing.
                    long sizeBytes = ready.sizeBytes() == null ? -1L : ready.sizeBytes();
                    log.info("Downloaded archived dataset FY{} ({} bytes) in {}s - starting ingest",
                        fiscalYear, sizeBytes, downloadElapsedSeconds);
                    long ingestStartedMs = System.currentTimeMillis();
                    try {
                        // Unlike the live job's two-argument call, this passes the per-year file
                        // name and two false flags.
                        ingesterService.ingestOpportunitySearchCSV(SOURCE_SAM, targetCsv.toString(), sourceCsvFile, false, false);
                    } catch (UnusableOpportunityCsvException e) {
                        log.error("Archived dataset FY{} ({}) was rejected as unusable - existing rows for that fiscal year left untouched, skipping",
                            fiscalYear, sourceCsvFile, e);
                        return null;
                    }

                    // Remember the sha we just ingested so an unchanged FY is skipped next run.
                    if (ready.sha256() != null) {
                        // Recorded only after a successful ingest. When the fetcher supplies no
                        // SHA, nothing is stored and the year downloads again next run.
                        archivedIngestLogRepository.recordIngest(sourceCsvFile, ready.sha256());
                    }

                    long ingestElapsedSeconds = (System.currentTimeMillis() - ingestStartedMs) / 1000L;
                    // Measured from startedMs, so the total covers polling and download as well as
                    // ingest.
                    long elapsedSeconds = (System.currentTimeMillis() - startedMs) / 1000L;
                    log.info("Ingested archived dataset FY{} ({}) - ingest {}s, total {}s",
                        fiscalYear, sourceCsvFile, ingestElapsedSeconds, elapsedSeconds);
                    // The caller collects this name for the single refresh and sync after the
                    // loop.
                    return sourceCsvFile;
                }
                if (downloadResult instanceof DatasetDownloadResult.NotFound notFound) {
                    log.info("Archived dataset FY{} not available (reason={}) - skipping", fiscalYear, notFound.reason());
                    return null;
                }
                // Any result that is neither Ready nor NotFound is treated as NotReady.
                DatasetDownloadResult.NotReady notReady = (DatasetDownloadResult.NotReady) downloadResult;
                // The deadline is checked only after a poll. A poll that starts after a long sleep
                // can end past the half-hour mark, and only then does the year give up.
                if (System.currentTimeMillis() >= deadline) {
                    log.warn("Archived dataset FY{} still not ready after {} min (reason={}) - leaving for next run",
                        fiscalYear, PER_YEAR_TIMEOUT_MS / 60000L, notReady.reason());
                    return null;
                }
                log.info("Archived dataset FY{} not ready (reason={}) - polling again in {}s",
                    fiscalYear, notReady.reason(), notReady.retryAfterSeconds());
                // The fetcher's retryAfterSeconds sets the pause. An interrupt surfaces as a
                // JobExecutionException that aborts the whole backfill.
                sleepSeconds(notReady.retryAfterSeconds());
            }
        } catch (IOException e) {
            // The IOException can come from directory creation, the download or the ingest.
            // Wrapping it ends the backfill, while the index recreate in execute still runs.
            throw new JobExecutionException("Failed to stream/ingest archived CSV for FY" + fiscalYear, e);
        } finally {
            // Runs on every return inside the loop and on every exception, so each year's temp
            // directory is handed to cleanup.
            cleanupTempDir(tempDownloadDirectory);
        }
    }

    /**
     * Reads the fetcher's current metadata sha256 for the year. Returns {@code null} on any
     * failure so the caller falls through to an attempted download.
     */
    private String currentArchivedSha(OpportunitiesFetcherClient fetcherClient, int fiscalYear) {
        try {
            // Any exception, including runtime ones, is caught below. A null response and a null
            // sha256 also yield null.
            LatestDatasetResponse meta = fetcherClient.getArchivedDataset(fiscalYear);
            return meta != null ? meta.sha256() : null;
        } catch (Exception e) {
            log.info("Could not read metadata SHA for archived FY{} ({}) - will attempt download/ingest",
                fiscalYear, e.getMessage());
            return null;
        }
    }

    /** Current US federal fiscal year (it moves on in October) &mdash; the most-recent year the backfill walks back from. */
    private int currentFiscalYear() {
        LocalDate today = LocalDate.now();
        // October, November and December of calendar year Y return Y + 1. January through
        // September return Y.
        return today.getMonthValue() >= 10 ? today.getYear() + 1 : today.getYear();
    }

    /** Sleeps the fetcher's {@code Retry-After} between polls. */
    private void sleepSeconds(int seconds) throws JobExecutionException {
        try {
            // Multiplying by 1000L keeps the arithmetic in long, so large second counts do not
            // overflow int. A value of 0 re-polls at once.
            Thread.sleep(seconds * 1000L);
        } catch (InterruptedException ie) {
            // Re-setting the interrupt flag lets callers further up still see that the thread was
            // interrupted.
            Thread.currentThread().interrupt();
            throw new JobExecutionException("Interrupted while waiting for archived dataset", ie);
        }
    }

    @Override
    protected String downloadDirectoryPrefix() {
        // This prefix differs from the live job's "sam_gov_csv", so the two jobs use distinct
        // download directory names.
        return "sam_gov_archived_csv";
    }
}
