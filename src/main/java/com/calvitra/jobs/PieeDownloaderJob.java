/*
 * Adds the PIEE specifics to the shared download-job base. Each run checks the hub's latest PIEE
 * dataset. Only when that dataset is ready and dated after the stored watermark does the job
 * download the CSV into a fresh temp directory, ingest it, advance the watermark and sync the
 * workspaces. The base class creates and removes the temp directories under the piee_csv prefix. A
 * failed ingest is recorded as a reject and rethrown as JobExecutionException, so the watermark
 * stays put and the same dataset is tried again on the next run.
 */
package com.calvitra.jobs;

import com.calvitra.exception.UnusableOpportunityCsvException;
import com.calvitra.nextgen.service.OpportunitySearchCsvIngesterService;
import com.calvitra.opportunitiesfetcher.DatasetDownloadResult;
import com.calvitra.opportunitiesfetcher.OpportunitiesFetcherClient;
import com.calvitra.opportunitiesfetcher.OpportunitiesFetcherException;
import com.calvitra.opportunitiesfetcher.dto.LatestDatasetResponse;
import com.calvitra.samgov.repository.OpportunityIngestStateRepository;
import com.calvitra.utils.ApplicationContextUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Quartz job that downloads the latest PIEE opportunities CSV from
 * vt-opportunities-fetcher and ingests it whenever the hub has published a
 * dataset newer than the one last ingested.
 *
 * The newer-than-last check compares the hub's latest dataset {@code date}
 * against the last ingested date held in the ingest state, so a run is a
 * no-op when nothing new is available.
 */
@Slf4j
@DisallowConcurrentExecution
public class PieeDownloaderJob extends SamGovDownloadJob {

  /** Source key of the PIEE dataset at the hub and in the ingest state. */
  public static final String SOURCE_KEY_PIEE = "piee";

  /**
   * Fixed file name inside the per-run temp directory, which is what keeps runs apart.
   */
  private static final String CSV_FILENAME = "piee_opportunities.csv";
  /**
   * Recorded as the actor on every ingest-state update this job makes.
   */
  private static final String UPDATED_BY = "PieeDownloaderJob";

  public PieeDownloaderJob() {
  }

  @Override
  protected String downloadDirectoryPrefix() {
    // Also the prefix that deleteDownloadsFromEarlierRuns matches when clearing leftovers.
    return "piee_csv";
  }

  @Override
  public void execute(final JobExecutionContext context) throws JobExecutionException {
    log.info("Job ** {} ** fired @ {}", context.getJobDetail().getKey().getName(), context.getFireTime());

    OpportunitySearchCsvIngesterService ingester = ApplicationContextUtils.getApplicationContext()
        .getBean(OpportunitySearchCsvIngesterService.class);
    OpportunitiesFetcherClient client = ApplicationContextUtils.getApplicationContext()
        .getBean(OpportunitiesFetcherClient.class);
    OpportunityIngestStateRepository ingestState = ApplicationContextUtils.getApplicationContext()
        .getBean(OpportunityIngestStateRepository.class);

    // When chained after a failed active SAM.gov ingest, the ingester's store
    // may be half-loaded; skip the whole pass so it is not synced to the
    // workspaces.
    if (chainedAfterFailedActiveIngest(context)) {
      log.warn("Active SAM.gov ingest failed - skipping the PIEE ingest so a half-loaded table is not published");
      return;
    }

    if (ingestLatest(ingester, client, ingestState)) {
      // Reached only when ingestLatest returned true, so runs with no new content (not ready, not
      // newer, or content not ready) leave the workspaces alone.
      ingester.syncWorkspaces(List.of("piee_active.csv"));
    }
  }

  /**
   * True when this run carries the {@code activeSucceeded} flag and the flag
   * reports that the preceding active ingest failed. A run without the flag
   * always proceeds.
   */
  private static boolean chainedAfterFailedActiveIngest(final JobExecutionContext context) {
    JobDataMap data = context.getMergedJobDataMap();    
    // The containsKey check comes first, so a run that carries no flag is never read as a failure.
    return data != null && data.containsKey("activeSucceeded")
        && !data.getBooleanValue("activeSucceeded");
  }

  /**
   * Ingests the latest hub dataset when it is newer than the last ingested one.
   *
   * @return true if a fresh dataset was downloaded and ingested
   */
  private boolean ingestLatest(final OpportunitySearchCsvIngesterService ingester,
                               final OpportunitiesFetcherClient client,
                               final OpportunityIngestStateRepository ingestState) throws JobExecutionException {
    // Runs before the ready and newer checks, so leftovers are cleared even on runs that download
    // nothing.
    deleteDownloadsFromEarlierRuns();
    // Stays null until a directory is created; cleanupTempDir ignores null, so an early return
    // before that point deletes nothing.
    String tempDownloadDirectory = null;
    try {
      LatestDatasetResponse latest;
      try {
        latest = client.getLatestDataset(SOURCE_KEY_PIEE);
      } catch (OpportunitiesFetcherException exception) {
        throw new JobExecutionException(
            "Failed to query vt-opportunities-fetcher for the latest PIEE dataset", exception);
      }

      // A ready status with no date is treated as nothing to ingest, because the newer-than check
      // needs a date.
      if (!latest.isReady() || latest.date() == null) {
        log.info("PIEE dataset status={} date={} - nothing to ingest this run",
            latest.status(), latest.date());
        return false;
      }

      Optional<LocalDate> lastIngested = ingestState.getLastIngestedDate(SOURCE_KEY_PIEE);
      // Equal dates count as not newer: a hub date of day D with watermark D skips, and D+1
      // proceeds. With no watermark yet, the first ready dataset is always taken.
      if (lastIngested.isPresent() && !latest.date().isAfter(lastIngested.get())) {
        log.info("PIEE dataset {} is not newer than last ingested {} - skipping",
            latest.date(), lastIngested.get());
        return false;
      }

      tempDownloadDirectory = createDownloadDirectory();
      Path csvPath = Path.of(tempDownloadDirectory, CSV_FILENAME);
      // The status check and the download are separate calls, so the content can still come back
      // NotReady after the status said ready.
      DatasetDownloadResult result = client.downloadLatestDatasetTo(SOURCE_KEY_PIEE, csvPath);
      if (result instanceof DatasetDownloadResult.NotReady notReady) {
        log.info("PIEE dataset content not ready (reason={}) - will retry next run", notReady.reason());
        return false;
      }
      // The cast treats every result that is not NotReady as Ready.
      DatasetDownloadResult.Ready ready = (DatasetDownloadResult.Ready) result;
      // Prefers the date delivered with the content and falls back to the date checked above; this
      // value becomes the new watermark.
      LocalDate datasetDate = ready.date() != null ? ready.date() : latest.date();

      // Only advance the watermark when the CSV is actually ingested: a
      // dataset the ingester rejects must not be treated as ingested, or it
      // would never be retried. The reject is recorded for visibility.
      try {
        ingester.ingestPieeCsv(csvPath.toString());
      } catch (UnusableOpportunityCsvException exception) {
        // Rejected as unusable; the existing PIEE rows are left untouched.
        ingestState.recordRejected(SOURCE_KEY_PIEE, exception.getClass().getSimpleName(), UPDATED_BY);
        throw new JobExecutionException("PIEE dataset for " + datasetDate +
            " was rejected as unusable - existing PIEE rows left untouched", exception);
      } catch (RuntimeException exception) {
        // Other runtime failures store the class name and the message, unlike the unusable case,
        // which stores only the class name.
        ingestState.recordRejected(SOURCE_KEY_PIEE, exception.getClass().getSimpleName()
            + ": " + exception.getMessage(), UPDATED_BY);
        throw new JobExecutionException("PIEE ingest of the " + datasetDate + " dataset failed", exception);
      }
      // The watermark is the PIEE dataset's own date.
      ingestState.recordIngested(SOURCE_KEY_PIEE, datasetDate, UPDATED_BY);

      return true;
    } catch (IOException exception) {
      // Covers an IOException from any step in the try block; in every such case the watermark has
      // not moved.
      throw new JobExecutionException("Failed to download or ingest the PIEE dataset", exception);
    } finally {
      // Runs on every exit path, including the rethrows, so the downloaded CSV is removed unless
      // cleanup is disabled.
      cleanupTempDir(tempDownloadDirectory);
    }
  }

}
