/*
 * execute looks up three beans, then calls runFetcherPath. Only when that reports an ingest does
 * it sync workspace alignment. runFetcherPath clears old downloads and checks the fetcher's status
 * and date against the watermark in SamGovIngestStateRepository. It then downloads into a new temp
 * directory, ingests the file, and advances the watermark and clears any rejection. The temp
 * directory is cleaned up in a finally block, and any failure leaves the watermark where it was.
 */
package com.calvitra.jobs;

import com.calvitra.exception.UnusableOpportunityCsvException;
import com.calvitra.nextgen.service.OpportunitySearchCsvIngesterService;
import com.calvitra.opportunitiesfetcher.DatasetDownloadResult;
import com.calvitra.opportunitiesfetcher.OpportunitiesFetcherClient;
import com.calvitra.opportunitiesfetcher.OpportunitiesFetcherException;
import com.calvitra.opportunitiesfetcher.dto.LatestDatasetResponse;
import com.calvitra.samgov.repository.SamGovIngestStateRepository;
import com.calvitra.utils.ApplicationContextUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * SAM.gov opportunities ingester. Polls {@code vt-opportunities-fetcher} for the latest
 * SAM.gov dataset and, when it is ready and dated after the last ingested date, downloads the
 * CSV to disk, ingests it and syncs workspace business alignment.
 *
 * <p>Quartz {@code @DisallowConcurrentExecution} prevents overlapping fires.</p>
 */
@DisallowConcurrentExecution
@Slf4j
public class OpportunitiesDownloaderJob extends SamGovDownloadJob {

    /**
     * The source value given to the ingester. It differs from SOURCE_KEY_SAM_GOV, which is used
     * only with the fetcher.
     */
    private static final String SOURCE_SAM = "sam";
    /** Fetcher source key of the SAM.gov dataset. */
    private static final String SOURCE_KEY_SAM_GOV = "sam-gov";
    private static final String SAM_GOV_OPPORTUNITIES_CSV_FILENAME = "sam_gov_opportunities.csv";
    /** Job identity recorded as the updater of the ingest state. */
    private static final String UPDATED_BY = "OpportunitiesDownloaderJob";

    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        log.info("Job ** {} ** fired @ {}", jobExecutionContext.getJobDetail().getKey().getName(), jobExecutionContext.getFireTime());

        OpportunitySearchCsvIngesterService ingesterService =
            ApplicationContextUtils.getApplicationContext()
                .getBean(OpportunitySearchCsvIngesterService.class);
        OpportunitiesFetcherClient fetcherClient =
            ApplicationContextUtils.getApplicationContext()
                .getBean(OpportunitiesFetcherClient.class);
        SamGovIngestStateRepository ingestStateRepository =
            ApplicationContextUtils.getApplicationContext()
                .getBean(SamGovIngestStateRepository.class);

        boolean ingested = runFetcherPath(ingesterService, fetcherClient, ingestStateRepository);

        if (ingested) {
            log.info("Syncing business alignment for workspaces and tracked opportunities.");
            // The sync receives this fixed name, not SAM_GOV_OPPORTUNITIES_CSV_FILENAME.
            ingesterService.syncWorkspaces(List.of("sam_gov_active.csv"));
        }

        // Not reached when runFetcherPath throws.
        log.info("Next SAM.gov job scheduled @ {}", jobExecutionContext.getNextFireTime());
    }

    /**
     * Fetcher path: query the fetcher for the latest SAM dataset. If it is ready and its date
     * is newer than the last ingested date, download the CSV straight to disk and ingest it.
     * On a successful ingest, record the ingested date and clear any earlier rejection.
     *
     * A not-ready dataset or content endpoint returns false so the next scheduled run retries.
     * A failing fetcher query, an unusable dataset or an I/O failure fails the job.
     *
     * @return true only when a dataset was ingested and alignment should be synced
     */
    private boolean runFetcherPath(OpportunitySearchCsvIngesterService ingesterService,
                                   OpportunitiesFetcherClient fetcherClient,
                                   SamGovIngestStateRepository ingestStateRepository) throws JobExecutionException {
        // Remove staged CSVs left by earlier runs.
        deleteDownloadsFromEarlierRuns();

        LatestDatasetResponse latest;
        try {
            // Only OpportunitiesFetcherException is wrapped. Any other exception propagates
            // unchanged.
            latest = fetcherClient.getLatestDataset(SOURCE_KEY_SAM_GOV);
        } catch (OpportunitiesFetcherException e) {
            throw new JobExecutionException("Failed to query vt-opportunities-fetcher for latest dataset", e);
        }

        // Returns before any temp directory is created, so nothing needs cleanup.
        if (!latest.isReady()) {
            log.info("vt-opportunities-fetcher reports dataset status={} - nothing to ingest this run",
                latest.status());
            return false;
        }

        // Date gate: skip unless the latest dataset is newer than the last ingested date.
        Optional<LocalDate> lastIngested = ingestStateRepository.getLastIngestedDate();
        // With last-ingested date D, a latest date of D or earlier skips and D+1 proceeds. With no
        // watermark, the dataset always proceeds.
        if (lastIngested.isPresent() && !latest.date().isAfter(lastIngested.get())) {
            log.info("Latest dataset date {} is not newer than last-ingested date {} - skipping",
                latest.date(), lastIngested.get());
            return false;
        }

        // Stream the dataset straight to disk.
        String tempDownloadDirectory = null;
        try {
            tempDownloadDirectory = createDownloadDirectory();
            Path targetCsv = Path.of(tempDownloadDirectory, SAM_GOV_OPPORTUNITIES_CSV_FILENAME);

            DatasetDownloadResult downloadResult = fetcherClient.downloadLatestDatasetTo(SOURCE_KEY_SAM_GOV, targetCsv);
            if (downloadResult instanceof DatasetDownloadResult.NotReady notReady) {
                // Content endpoint not ready yet.
                log.info("Fetcher content endpoint returned 503 (reason={}) - will retry next run", notReady.reason());
                return false;
            }
            // Any result other than NotReady is taken to be Ready here.
            DatasetDownloadResult.Ready ready = (DatasetDownloadResult.Ready) downloadResult;
            // Prefers the date carried by the download and falls back to the metadata date. This
            // value becomes the new watermark.
            LocalDate ingestDate = ready.date() != null ? ready.date() : latest.date();
            log.info("Downloaded SAM CSV from fetcher (date={}) to {}", ingestDate, targetCsv);

            try {
                ingesterService.ingestOpportunitySearchCSV(SOURCE_SAM, targetCsv.toString());
            } catch (UnusableOpportunityCsvException e) {
                // Record the rejection and fail the job so it is visible.
                ingestStateRepository.markIngestRejected(e.getClass().getSimpleName(), UPDATED_BY);
                throw new JobExecutionException("SAM.gov dataset for " + ingestDate
                    + " was rejected as unusable - existing opportunities left untouched", e);
            }
            log.info("Opportunities CSV file has been ingested into the database.");

            // Advance the watermark so we never re-ingest the same dated dataset.
            ingestStateRepository.setLastIngestedDate(ingestDate, UPDATED_BY);
            // Cleared only after the watermark is set. If setting the date fails, an earlier
            // rejection stays recorded.
            ingestStateRepository.clearIngestRejection(UPDATED_BY);
            return true;
        } catch (IOException e) {
            throw new JobExecutionException("Failed to stream/ingest CSV from vt-opportunities-fetcher", e);
        } finally {
            // Runs for the NotReady return, successful ingests and every exception, so each run's
            // temp directory is handed to cleanup.
            cleanupTempDir(tempDownloadDirectory);
        }
    }

    @Override
    protected String downloadDirectoryPrefix() {
        // Differs from the archived job's prefix, keeping the two jobs' download directory names
        // apart.
        return "sam_gov_csv";
    }
}
