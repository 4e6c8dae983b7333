/*
 * Polls an external attachment fetcher for a notice's attachments, mirrors each attachment as a
 * document-queue row, streams ready files into ingestion and then waits for their analysis before
 * raising one completion notification. Each firing is a single poll: execute reads its state from
 * the merged job data map and, instead of looping, asks OpportunitySearchDataService to schedule
 * the next firing with an incremented attempt counter. Phase 1 (download) ends when the fetcher
 * status is terminal with no row left DOWNLOADING, or when the attempt budget runs out; both paths
 * converge on finishOrAwaitAnalysis. Phase 2 firings carry ANALYSIS_ATTEMPT, skip the fetcher
 * entirely and re-check row statuses until no row is QUEUED or PROCESSING. Rows are looked up by
 * attachment name, run, opportunity and workspace, so repeated polls find and update the same
 * rows.
 */
package com.calvitra.jobs;

import com.calvitra.config.PieeSettings;
import com.calvitra.config.SamGovJmx;
import com.calvitra.documentstore.db.tables.pojos.DocumentQueue;
import com.calvitra.entityassignment.EntityType;
import com.calvitra.nextgen.exception.AttachmentUnavailableException;
import com.calvitra.nextgen.exception.OpportunityException;
import com.calvitra.nextgen.repository.NextgenDocumentRepository;
import com.calvitra.nextgen.repository.OpportunitySourceSamGovRepository;
import com.calvitra.nextgen.service.OpportunitySearchDataService;
import com.calvitra.notification.documentadded.DocumentAddedNotifier;
import com.calvitra.notification.opportunityupdated.OpportunityChange;
import com.calvitra.notification.opportunityupdated.OpportunityUpdatedNotifier;
import com.calvitra.opportunitiesfetcher.OpportunitiesFetcherClient;
import com.calvitra.opportunitiesfetcher.OpportunitiesFetcherException;
import com.calvitra.opportunitiesfetcher.dto.AttachmentItem;
import com.calvitra.opportunitiesfetcher.dto.AttachmentsResponse;
import com.calvitra.queue.domain.IndexFile;
import com.calvitra.queue.domain.NotificationRecipients;
import com.calvitra.queue.domain.enums.DocumentQueueProcessingStatusEnum;
import com.calvitra.queue.domain.enums.FileSourceEnum;
import com.calvitra.queue.notification.DocumentQueueNotificationService;
import com.calvitra.queue.repository.DocumentQueueRepository;
import com.calvitra.queue.repository.DocumentQueueStatusRepository;
import com.calvitra.utils.ApplicationContextUtils;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.context.ApplicationContext;

/**
 * Because of DisallowConcurrentExecution, Quartz never runs two firings of the same job detail at
 * once. The class keeps no instance state, so everything a poll needs comes from the job data map
 * and the application context.
 */
@Slf4j
@DisallowConcurrentExecution
public class OpportunitySearchAttachmentDownloadPollJob implements Job {

    /**
     * Time is measured in polls, not by the clock: elapsed seconds are an attempt count times this
     * delay, so each 7200-second budget below comes to about 240 polls.
     */
    public static final long POLL_DELAY_SECONDS = 30L;
    /**
     * Download budget, checked in rescheduleOrTimeout: attempt 239 gives (239 + 1) * 30 = 7200,
     * which is not over the limit and reschedules, while attempt 240 gives 7230 and times out.
     */
    public static final long HARD_TIMEOUT_SECONDS = 7200L;
    /**
     * Analysis budget, checked in finishOrAwaitAnalysis with a strict less-than: analysisAttempt
     * 239 gives 7170 and schedules attempt 240, which gives 7200 and stops waiting.
     */
    public static final long ANALYSIS_TIMEOUT_SECONDS = 7200L;
    /**
     * Source name sent to the fetcher for every attachment listing and stream call, including
     * attachments that are later classified as PIEE files.
     */
    public static final String SOURCE_SAM_GOV = "sam-gov";
    /**
     * Labels handed to the document-added notifier; sourceLabel picks one of them from the
     * completed rows' file sources.
     */
    static final String SOURCE_LABEL_SAM_GOV = "SAM.gov";
    static final String SOURCE_LABEL_PIEE = "PIEE";
    static final String SOURCE_LABEL_BOTH_PORTALS = "SAM.gov and PIEE";

    /**
     * Keys read from the merged job data map on every firing.
     */
    static final String NOTICE_ID = "noticeId";
    static final String USERNAME = "username";
    static final String RUN_ID = "runId";
    static final String OPPORTUNITY_ID = "opportunityId";
    static final String WORKSPACE_ID = "workspaceId";
    static final String FLOW_ID = "flowId";
    static final String ATTEMPT = "attempt";
    public static final String AMENDMENT = "amendment";
    /**
     * The presence of this key is what routes a firing to phase 2 in execute; FETCHER_STATUS
     * carries the fetcher's last status into that phase so the amendment watermark check can still
     * see it.
     */
    public static final String ANALYSIS_ATTEMPT = "analysisAttempt";
    public static final String FETCHER_STATUS = "fetcherStatus";

    // Synthetic poll status meaning the polling budget ran out without the fetcher
    // ever reporting a terminal state (ready / failed). Distinct from the fetcher's own values
    // so a real failure is never confused with a give-up.
    private static final String TIMED_OUT_REASON = "Timed out waiting for vt-opportunities-fetcher";
    /**
     * Passed as the fetcher status after a download timeout; recordAmendedNoticeImported rejects
     * it because it is not "ready", so a timed-out amendment never advances the imported-notice
     * watermark.
     */
    static final String TIMED_OUT_STATUS = "timed-out";

    // Fetcher status for a record whose attachments are all downloaded.
    private static final String READY_STATUS = "ready";

    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        log.info("Job ** {} ** fired @ {}", jobExecutionContext.getJobDetail().getKey().getName(), jobExecutionContext.getFireTime());
        // The merged map combines the job detail's data with the trigger's, the trigger's values
        // winning on a clash, so values for a given firing can travel on its trigger.
        JobDataMap mergedJobDataMap = jobExecutionContext.getMergedJobDataMap();

        String noticeId = mergedJobDataMap.getString(NOTICE_ID);
        String username = mergedJobDataMap.getString(USERNAME);
        UUID runId = (UUID) mergedJobDataMap.get(RUN_ID);
        Integer opportunityId = (Integer) mergedJobDataMap.get(OPPORTUNITY_ID);
        Integer workspaceId = (Integer) mergedJobDataMap.get(WORKSPACE_ID);
        String flowId = mergedJobDataMap.getString(FLOW_ID);
        int attempt = mergedJobDataMap.getInt(ATTEMPT);
        // A missing amendment key reads as false, so a plain import needs no entry for it.
        boolean amendment = mergedJobDataMap.containsKey(AMENDMENT) && mergedJobDataMap.getBoolean(AMENDMENT);

        // Beans are looked up from the static application context on each firing because the class
        // has no injected fields; every bean is then passed down as a parameter rather than kept
        // in a field.
        ApplicationContext ctx = ApplicationContextUtils.getApplicationContext();
        OpportunitiesFetcherClient client = ctx.getBean(OpportunitiesFetcherClient.class);
        DocumentQueueRepository documentQueueRepository = ctx.getBean(DocumentQueueRepository.class);
        DocumentQueueStatusRepository documentQueueStatusRepository = ctx.getBean(DocumentQueueStatusRepository.class);
        DocumentQueueNotificationService notificationService = ctx.getBean(DocumentQueueNotificationService.class);
        OpportunitySearchDataService dataService = ctx.getBean(OpportunitySearchDataService.class);
        SamGovJmx samGovJmx = ctx.getBean(SamGovJmx.class);
        DocumentAddedNotifier documentAddedNotifier = ctx.getBean(DocumentAddedNotifier.class);
        OpportunityUpdatedNotifier opportunityUpdatedNotifier = ctx.getBean(OpportunityUpdatedNotifier.class);
        OpportunitySourceSamGovRepository opportunitySourceSamGovRepository = ctx.getBean(OpportunitySourceSamGovRepository.class);
        NextgenDocumentRepository nextgenDocumentRepository = ctx.getBean(NextgenDocumentRepository.class);
        PieeSettings pieeSettings = ctx.getBean(PieeSettings.class);
        // All queued, failed and timeout notifications raised by this firing go to this single
        // user.
        NotificationRecipients recipients = NotificationRecipients.forSingleUser(username);

        // Phase 2 — the fetcher side is finished (terminal status or timeout). Wait until no row
        // of the run is still queued or processing for analysis, then raise the notification.
        // (An analysis timeout still fires the notification for whatever finished.)
        if (mergedJobDataMap.containsKey(ANALYSIS_ATTEMPT)) {
            // Phase 2 firings never call the fetcher; they only re-check row statuses, using the
            // fetcher status and the analysis attempt stored by the previous firing.
            finishOrAwaitAnalysis(noticeId, workspaceId, opportunityId, runId, username, flowId,
                    attempt, amendment, mergedJobDataMap.getString(FETCHER_STATUS),
                    mergedJobDataMap.getInt(ANALYSIS_ATTEMPT),
                    documentQueueRepository, dataService, nextgenDocumentRepository,
                    documentAddedNotifier, opportunityUpdatedNotifier, opportunitySourceSamGovRepository);
            return;
        }

        // Phase 1 — wait for the fetcher to download the attachments.

        // Fetcher call for the notice's attachments
        AttachmentsResponse attachmentsResponse;
        try {
            // Returns the fetcher's overall status for the notice plus one item per attachment; an
            // OpportunitiesFetcherException is handled below as still pending.
            attachmentsResponse = client.getAttachments(SOURCE_SAM_GOV, noticeId);
        } catch (OpportunitiesFetcherException e) {
            log.error("Fetcher call failed for noticeId={} attempt={}: {}", noticeId, attempt, e.getMessage());
            // Treat a fetcher error as still-pending; reschedule unless we've hit the hard timeout.
            if (rescheduleOrTimeout(noticeId, workspaceId, opportunityId, runId, username, flowId, attempt, amendment, documentQueueRepository, notificationService, recipients, dataService)) {
                // Only reached once the download budget is spent: the remaining DOWNLOADING rows
                // are already FAILED, and the run moves to the analysis wait with the synthetic
                // timed-out status and analysis attempt 0.
                finishOrAwaitAnalysis(noticeId, workspaceId, opportunityId, runId, username, flowId, attempt, amendment, TIMED_OUT_STATUS, 0,
                        documentQueueRepository, dataService, nextgenDocumentRepository,
                        documentAddedNotifier, opportunityUpdatedNotifier, opportunitySourceSamGovRepository);
            }
            // After a failed fetch nothing else happens on this firing; no rows are created or
            // updated.
            return;
        }

        // Drop PIEE-sourced files when the PIEE source is disabled, so they're neither downloaded
        // nor counted in the run's queued/notification totals.
        List<AttachmentItem> relevantItems = pieeSettings.isEnabled()
                ? attachmentsResponse.items()
                : withoutPieeFiles(attachmentsResponse.items());

        // First observation: lazy-create the document queue rows so subsequent polls have rows to update.
        ensureRowsExist(relevantItems, workspaceId, opportunityId, runId, username, flowId, documentQueueRepository, documentQueueStatusRepository, notificationService, recipients);

        // Iterate the items and drive per-attachment state transitions.
        for (AttachmentItem item : relevantItems) {
            // processItem only touches rows still in DOWNLOADING, so items that were ingested,
            // failed or marked unavailable on an earlier poll are passed over without a second
            // notification.
            processItem(item, noticeId, workspaceId, opportunityId, runId, flowId, documentQueueRepository, documentQueueStatusRepository, notificationService, recipients, dataService, samGovJmx);
        }

        // Decide whether to exit the polling loop (phase 1) and, if so, what fires the notification.
        List<DocumentQueue> stillDownloading = documentQueueRepository.findByRunAndOpportunityAndStatus(
                runId, opportunityId, workspaceId, DocumentQueueProcessingStatusEnum.DOWNLOADING);

        // Both conditions are needed. A "ready" status alone is not enough when an item's stream
        // came back not-ready and left its row DOWNLOADING; for example, a ready response with one
        // such row falls through to the reschedule below.
        if (isTerminal(attachmentsResponse.status()) && stillDownloading.isEmpty()) {
            // All attachments resolved on the fetcher side. Converge into the analysis wait rather
            // than notifying directly — the notification must not fire until the analysis
            // that follows each download has finished (see the ANALYSIS_ATTEMPT branch above).
            finishOrAwaitAnalysis(noticeId, workspaceId, opportunityId, runId, username, flowId, attempt, amendment,
                    attachmentsResponse.status(), 0,
                    documentQueueRepository, dataService, nextgenDocumentRepository, documentAddedNotifier,
                    opportunityUpdatedNotifier, opportunitySourceSamGovRepository);
            return;
        }

        // True means the download budget is spent and no next poll was scheduled, so this firing
        // must move the run into the analysis wait itself; false means the next poll is already
        // scheduled and this firing just ends.
        if (rescheduleOrTimeout(noticeId, workspaceId, opportunityId, runId, username, flowId, attempt, amendment, documentQueueRepository, notificationService, recipients, dataService)) {
            finishOrAwaitAnalysis(noticeId, workspaceId, opportunityId, runId, username, flowId, attempt, amendment, TIMED_OUT_STATUS, 0,
                    documentQueueRepository, dataService, nextgenDocumentRepository, documentAddedNotifier,
                    opportunityUpdatedNotifier, opportunitySourceSamGovRepository);
        }
    }

    /**
     * Where the import wraps up once phase 1 has ended, either because the fetcher reported a
     * terminal status with no row left downloading, or because the hard download timeout fired.
     * While any row of the run is still queued or processing for analysis, schedules another
     * analysis poll instead of notifying, until the analysis timeout is reached.
     */
    private void finishOrAwaitAnalysis(String noticeId, Integer workspaceId, Integer opportunityId, UUID runId,
            String username, String flowId, int finalFetcherAttempt, boolean amendment, String fetcherStatus, int analysisAttempt,
            DocumentQueueRepository documentQueueRepository, OpportunitySearchDataService dataService,
            NextgenDocumentRepository nextgenDocumentRepository, DocumentAddedNotifier documentAddedNotifier,
            OpportunityUpdatedNotifier opportunityUpdatedNotifier,
            OpportunitySourceSamGovRepository opportunitySourceSamGovRepository) throws JobExecutionException {
        // Called with analysisAttempt 0 straight from phase 1, so a run whose rows have all left
        // QUEUED and PROCESSING notifies within the same firing without any extra poll.
        if (isStillBeingAnalysed(workspaceId, opportunityId, runId, documentQueueRepository)) {
            // Example: analysisAttempt 10 gives 300 seconds, under 7200, so attempt 11 is
            // scheduled. At attempt 240 the product equals 7200, the check fails and the code
            // falls through to notify.
            if (analysisAttempt * POLL_DELAY_SECONDS < ANALYSIS_TIMEOUT_SECONDS) {
                try {
                    // Carries the final download attempt and the fetcher status forward, so the
                    // next phase 2 firing calls back here with the same inputs and the watermark
                    // decision still sees the real fetcher status.
                    dataService.scheduleAttachmentAnalysisPollJob(noticeId, workspaceId, opportunityId, runId, username, flowId,
                            finalFetcherAttempt, amendment, analysisAttempt + 1, fetcherStatus);
                    return;
                } catch (OpportunityException e) {
                    // Unlike notification failures, a scheduling failure is not swallowed: it
                    // escapes to Quartz as a JobExecutionException, and no notification is raised
                    // on this firing.
                    throw new JobExecutionException("Failed to reschedule attachment analysis poll job", e);
                }
            }
            // Analysis for some document never finished — stop waiting so the notification can't
            // be held up indefinitely.
            log.warn("Analysis timeout for noticeId={} runId={} (analysisAttempt={}); notifying for the documents completed so far",
                    noticeId, runId, analysisAttempt);
        }
        log.info("Attachment polling complete for noticeId={} runId={} amendment={}", noticeId, runId, amendment);
        // The amendment flag picks between the opportunity-updated path and the document-added
        // path, so exactly one of the two notifications is attempted for each finished run.
        if (amendment) {
            // Amended notices update an existing opportunity in place, so no document-added
            // notification here. Raise an opportunity-updated event for the completed documents instead.
            notifyAmendedDocumentsForRun(workspaceId, opportunityId, runId, documentQueueRepository,
                    nextgenDocumentRepository, opportunityUpdatedNotifier);
            // Advance the imported-notice watermark once the amendment's attachments are ingested.
            recordAmendedNoticeImported(noticeId, fetcherStatus, workspaceId, opportunityId, runId,
                    documentQueueRepository, opportunitySourceSamGovRepository);
        } else {
            // Also runs after a download or analysis timeout, counting only the rows that reached
            // COMPLETED.
            notifyDocumentsAddedForRun(workspaceId, opportunityId, runId, documentQueueRepository, documentAddedNotifier);
        }
    }

    /**
     * Treats a run as still in analysis while any of its rows is QUEUED or PROCESSING; rows that
     * are DOWNLOADING, FAILED, UNAVAILABLE or COMPLETED do not hold the wait.
     */
    private static boolean isStillBeingAnalysed(Integer workspaceId, Integer opportunityId, UUID runId,
                                                DocumentQueueRepository documentQueueRepository) {
        // Two separate queries; the second is skipped by short-circuit when the first already
        // finds a QUEUED row.
        return !documentQueueRepository.findByRunAndOpportunityAndStatus(runId, opportunityId, workspaceId, DocumentQueueProcessingStatusEnum.QUEUED).isEmpty() ||
                !documentQueueRepository.findByRunAndOpportunityAndStatus(runId, opportunityId, workspaceId, DocumentQueueProcessingStatusEnum.PROCESSING).isEmpty();
    }

    /**
     * Lazily creates one DOWNLOADING row per fetcher item the first time that item is seen, so
     * processItem, which only updates existing rows, has a row to work on. Calling it on every
     * poll is harmless because existing rows are skipped.
     */
    private void ensureRowsExist(List<AttachmentItem> items, Integer workspaceId, Integer opportunityId, UUID runId, String username, String flowId, DocumentQueueRepository documentQueueRepository, DocumentQueueStatusRepository documentQueueStatusRepository, DocumentQueueNotificationService notificationService, NotificationRecipients recipients) {
        // An empty item list creates nothing and sends no queued notification.
        if (items.isEmpty()) {
            return;
        }
        boolean anyCreated = false;
        for (AttachmentItem item : items) {
            // The attachment name, within the run, opportunity and workspace, is what identifies
            // an attachment's row across polls.
            Optional<DocumentQueue> existing = documentQueueRepository.findByNameRunAndOpportunity(item.name(), workspaceId, runId, opportunityId);
            if (existing.isPresent()) {
                continue;
            }
            // Create the row in DOWNLOADING with a matching status-history entry; the file source
            // records where the attachment came from.
            DocumentQueueProcessingStatusEnum downloadingStatus = DocumentQueueProcessingStatusEnum.DOWNLOADING;
            // Each row gets a fresh random UUID string as its hash; the IndexFile payloads built
            // later for notifications reuse this stored hash.
            DocumentQueue documentQueue = documentQueueRepository.createSaveNewFromDownloadedOpportunityDocument(
                    item.name(),
                    UUID.randomUUID().toString().trim(),
                    username,
                    workspaceId,
                    opportunityId,
                    runId,
                    FileSourceEnum.forFetcherAttachment(item.attachmentId()),
                    downloadingStatus,
                    flowId);
            // The row and its first status-history entry both record DOWNLOADING.
            documentQueueStatusRepository.createStatusForDocument(documentQueue, downloadingStatus);
            anyCreated = true;
        }
        if (anyCreated) {
            // When any row was new, the queued notification lists the names of all relevant items,
            // including those whose rows already existed.
            notificationService.notifyDocumentsQueued(recipients, items.stream().map(AttachmentItem::name).toList(), flowId);
        }
    }

    /**
     * Moves one attachment's row out of DOWNLOADING according to the fetcher's item state: ready
     * items are streamed and ingested, skipped items become UNAVAILABLE and failed items become
     * FAILED. Items in any other state leave the row unchanged for the next poll.
     */
    private void processItem(AttachmentItem item, String noticeId, Integer workspaceId, Integer opportunityId, UUID runId, String flowId, DocumentQueueRepository documentQueueRepository, DocumentQueueStatusRepository documentQueueStatusRepository, DocumentQueueNotificationService notificationService, NotificationRecipients recipients, OpportunitySearchDataService dataService, SamGovJmx samGovJmx) {
        Optional<DocumentQueue> dqOpt = documentQueueRepository.findByNameRunAndOpportunity(item.name(), workspaceId, runId, opportunityId);
        // Items without a row are ignored; rows are only ever created by ensureRowsExist.
        if (dqOpt.isEmpty()) {
            return;
        }
        DocumentQueue dq = dqOpt.get();
        // The processing status is stored as the enum's name, so the check compares strings; any
        // row that has already moved on is left alone.
        if (!DocumentQueueProcessingStatusEnum.DOWNLOADING.name().equals(dq.getProcessingStatus())) {
            return;
        }

        // The notification payload is rebuilt from the row on every call, reusing the row's stored
        // hash and name.
        IndexFile indexFile = new IndexFile(-1L, dq.getHash().trim(), dq.getName(), null);

        if (item.isReady()) {
            notificationService.notifyDocumentQueued(recipients, indexFile, flowId);
            try {
                // Streams the attachment from the fetcher by notice and attachment id; the queued
                // notification above has already gone out before the outcome is known.
                boolean ingested = dataService.streamFetcherAttachmentAndProcess(dq, SOURCE_SAM_GOV, noticeId, item.attachmentId());
                // Only a true ingest counts as a success. A not-ready response returns false: the
                // row stays DOWNLOADING and is retried on the next poll, so it counts neither as a
                // success nor as a failure.
                if (ingested) {
                    samGovJmx.recordSuccess();
                } else {
                    log.info("Fetcher returned not-ready for attachment {} on noticeId={}; will retry next poll",
                            item.attachmentId(), noticeId);
                }
            } catch (AttachmentUnavailableException e) {
                // Known, permanent unavailability — not a defect. Log without the stack trace,
                // mark the row unavailable and notify the failure.
                log.warn("Attachment {} for noticeId={} is not available from the source: {}",
                        item.name(), noticeId, e.getMessage());
                // Permanent unavailability is stored as UNAVAILABLE rather than FAILED, so it does
                // not stop an amendment's watermark from advancing.
                markUnavailable(dq, documentQueueRepository, documentQueueStatusRepository);
                notifyFailure(notificationService, recipients, indexFile, e.getMessage(), flowId);
                samGovJmx.recordFailure();
            } catch (Exception e) {
                log.error("Failed to stream/ingest attachment {} for noticeId={}: {}", item.name(), noticeId, e.getMessage(), e);
                // Any other ingest error marks the row FAILED, which does block
                // recordAmendedNoticeImported for an amendment run.
                markFailed(dq, documentQueueRepository);
                notifyFailure(notificationService, recipients, indexFile, e.getMessage(), flowId);
                samGovJmx.recordFailure();
            }
        } else if (item.isSkipped()) {
            // Not eligible for download. Mark it unavailable so no analysis runs on it.
            String reason = Optional.ofNullable(item.reason()).orElse("Attachment not available");
            // Skipped items count as failures in the metrics, even though their rows become
            // UNAVAILABLE rather than FAILED.
            markUnavailable(dq, documentQueueRepository, documentQueueStatusRepository);
            notifyFailure(notificationService, recipients, indexFile, reason, flowId);
            samGovJmx.recordFailure();
        } else if (item.isFailed()) {
            String reason = Optional.ofNullable(item.reason()).orElse("Attachment not available");
            // Failed items fall back to the same default text as skipped ones when the fetcher
            // gives no reason, but their rows become FAILED.
            markFailed(dq, documentQueueRepository);
            notifyFailure(notificationService, recipients, indexFile, reason, flowId);
            samGovJmx.recordFailure();
        }
    }

    /**
     * Returns true when the download budget is spent, after failing the leftover rows; otherwise
     * schedules the next download poll with attempt + 1 and returns false. The caller must act on
     * true, because no further poll exists then.
     */
    private boolean rescheduleOrTimeout(String noticeId, Integer workspaceId, Integer opportunityId, UUID runId, String username, String flowId, int attempt, boolean amendment, DocumentQueueRepository documentQueueRepository, DocumentQueueNotificationService notificationService, NotificationRecipients recipients, OpportunitySearchDataService dataService) throws JobExecutionException {
        // Elapsed time counts the poll about to be scheduled, so attempt 0 gives 30 seconds; the
        // int attempt is widened to long by the multiplication.
        long elapsedSeconds = (attempt + 1) * POLL_DELAY_SECONDS;
        if (elapsedSeconds > HARD_TIMEOUT_SECONDS) {
            log.warn("Hard timeout for noticeId={} runId={} (attempt={}); marking remaining rows failed", noticeId, runId, attempt);
            // Only rows still in DOWNLOADING are failed; rows that are COMPLETED, QUEUED,
            // PROCESSING or UNAVAILABLE keep their status.
            markRemainingFailed(workspaceId, opportunityId, runId, flowId, documentQueueRepository, notificationService, recipients);
            return true;
        }
        try {
            dataService.scheduleAttachmentDownloadPollJob(noticeId, workspaceId, opportunityId, runId, username, flowId, attempt + 1, amendment);
        } catch (OpportunityException e) {
            // A scheduling failure propagates to Quartz, and with no next poll scheduled, nothing
            // picks up this run again.
            throw new JobExecutionException("Failed to reschedule attachment poll job", e);
        }
        return false;
    }

    /**
     * Each row that never left DOWNLOADING within the budget becomes FAILED and gets a failure
     * notification carrying the timed-out reason.
     */
    private void markRemainingFailed(Integer workspaceId, Integer opportunityId, UUID runId, String flowId, DocumentQueueRepository documentQueueRepository, DocumentQueueNotificationService notificationService, NotificationRecipients recipients) {
        List<DocumentQueue> remaining = documentQueueRepository.findByRunAndOpportunityAndStatus(runId, opportunityId, workspaceId, DocumentQueueProcessingStatusEnum.DOWNLOADING);
        for (DocumentQueue dq : remaining) {
            IndexFile indexFile = new IndexFile(-1L, dq.getHash().trim(), dq.getName(), null);
            markFailed(dq, documentQueueRepository);
            notifyFailure(notificationService, recipients, indexFile, TIMED_OUT_REASON, flowId);
        }
    }

    /**
     * Sets UNAVAILABLE on the row and, unlike markFailed, also appends a status-history entry.
     */
    private static void markUnavailable(DocumentQueue dq, DocumentQueueRepository documentQueueRepository, DocumentQueueStatusRepository documentQueueStatusRepository) {
        dq.setProcessingStatus(DocumentQueueProcessingStatusEnum.UNAVAILABLE.name());
        documentQueueRepository.updateDocument(dq);
        documentQueueStatusRepository.createStatusForDocument(dq, DocumentQueueProcessingStatusEnum.UNAVAILABLE);
    }

    /**
     * Only the row's status is updated; no status-history entry is written.
     */
    private static void markFailed(DocumentQueue dq, DocumentQueueRepository documentQueueRepository) {
        dq.setProcessingStatus(DocumentQueueProcessingStatusEnum.FAILED.name());
        documentQueueRepository.updateDocument(dq);
    }

    private static void notifyFailure(DocumentQueueNotificationService notificationService, NotificationRecipients recipients, IndexFile indexFile, String errorMessage, String flowId) {
        // The error text is set on the IndexFile that is passed in before it is sent, so each
        // caller builds a fresh IndexFile for every failure.
        indexFile.setError(errorMessage);
        notificationService.notifyDocumentFailed(recipients, indexFile, flowId);
    }

    /**
     * Raises the document-added notification for the opportunity, scoped to the run: only
     * documents that reached COMPLETED are counted. Failures are logged and swallowed so a
     * notification problem can't disturb attachment ingestion.
     */
    private void notifyDocumentsAddedForRun(Integer workspaceId, Integer opportunityId, UUID runId, DocumentQueueRepository documentQueueRepository, DocumentAddedNotifier documentAddedNotifier) {
        try {
            // Only COMPLETED rows of this run count; FAILED and UNAVAILABLE rows, and any rows
            // still queued after an analysis timeout, are left out.
            List<DocumentQueue> completed = documentQueueRepository.findByRunAndOpportunityAndStatus(runId, opportunityId, workspaceId, DocumentQueueProcessingStatusEnum.COMPLETED);
            // count reflects documents that completed. On timeout this will be less than the full
            // attachment count. The document id is only passed for a single-document batch.
            Integer singleDocumentId = completed.size() == 1 ? completed.get(0).getDocumentId() : null;
            // With zero completed rows this still sends a notification, with count 0 and the
            // SAM.gov label that sourceLabel gives an empty list. For example, three completed
            // rows give count 3 and a null document id, while one row gives count 1 and its
            // document id.
            documentAddedNotifier.notifyDocumentsAdded(workspaceId, EntityType.OPPORTUNITY, opportunityId, null,
                completed.size(), sourceLabel(completed), singleDocumentId);
        } catch (Exception e) {
            log.warn("Failed to raise document-added notification for opportunityId={} runId={}", opportunityId, runId, e);
        }
    }

    /**
     * Drops PIEE-sourced attachments. Applied when the PIEE source is disabled: its files are
     * neither downloaded nor counted in the queued/notification totals.
     */
    static List<AttachmentItem> withoutPieeFiles(List<AttachmentItem> items) {
        // Uses the same classification by attachment id that ensureRowsExist records as the row's
        // file source, so dropped items never get rows.
        return items.stream()
            .filter(item -> FileSourceEnum.forFetcherAttachment(item.attachmentId()) != FileSourceEnum.PIEE)
            .toList();
    }

    /**
     * Names where a draft import's files came from, derived from the attached rows' fileSource: a
     * PIEE-only completed set reads as PIEE, any other file counts as SAM.gov, and both together
     * report both portals.
     */
    static String sourceLabel(List<DocumentQueue> completed) {
        // A row whose fileSource is null, or any value other than PIEE, counts toward SAM.gov
        // here.
        boolean anyPiee = completed.stream()
            .anyMatch(dq -> FileSourceEnum.PIEE.name().equals(dq.getFileSource()));
        boolean anySamGov = completed.stream()
            .anyMatch(dq -> !FileSourceEnum.PIEE.name().equals(dq.getFileSource()));
        // Example: a PIEE row plus any other row gives both portals, two PIEE rows give PIEE, and
        // an empty list leaves both flags false and falls through to SAM.gov.
        if (anyPiee && anySamGov) {
            return SOURCE_LABEL_BOTH_PORTALS;
        }
        return anyPiee ? SOURCE_LABEL_PIEE : SOURCE_LABEL_SAM_GOV;
    }

    /**
     * Advances the imported-notice watermark once an amendment import has been ingested.
     * Requires the fetcher to have reported the record ready AND no attachment row of the run to
     * have FAILED -- otherwise the watermark is left behind for a retry on the next sync.
     */
    private void recordAmendedNoticeImported(String noticeId, String fetcherStatus, Integer workspaceId,
                                              Integer opportunityId, UUID runId, DocumentQueueRepository documentQueueRepository,
                                              OpportunitySourceSamGovRepository opportunitySourceSamGovRepository) {
        try {
            // The comparison ignores case, so "READY" also passes; "failed" and the synthetic
            // timed-out status never do.
            if (!READY_STATUS.equalsIgnoreCase(fetcherStatus)) {
                log.warn("Amended notice {} for opportunityId={} not recorded as imported: fetcher status {}; will retry on the next sync",
                    noticeId, opportunityId, fetcherStatus);
                return;
            }
            // Only FAILED rows block. UNAVAILABLE rows, for attachments the source cannot supply,
            // still let the watermark advance.
            List<DocumentQueue> failed = documentQueueRepository.findByRunAndOpportunityAndStatus(
                runId, opportunityId, workspaceId, DocumentQueueProcessingStatusEnum.FAILED);
            if (!failed.isEmpty()) {
                log.warn("Amended notice {} for opportunityId={} not recorded as imported: {} attachment(s) failed; will retry on the next sync",
                    noticeId, opportunityId, failed.size());
                return;
            }
            // Reached only when both checks pass; the notice id is then saved as the opportunity's
            // last imported notice.
            opportunitySourceSamGovRepository.saveLastImportedNoticeId(opportunityId, noticeId);
            log.info("Amended notice {} recorded as imported for opportunityId={}", noticeId, opportunityId);
        } catch (Exception e) {
            // Errors are logged and swallowed, so a repository problem here cannot fail the job
            // firing or undo the notification already raised.
            log.warn("Failed to record amended notice {} as imported for opportunityId={}", noticeId, opportunityId, e);
        }
    }

    /**
     * Notifies the opportunity of documents added by an amended notice. Nothing is raised when no
     * document completed; the document id is only passed for a single-document batch. Failures
     * are logged and swallowed.
     */
    private void notifyAmendedDocumentsForRun(Integer workspaceId, Integer opportunityId, UUID runId, DocumentQueueRepository documentQueueRepository, NextgenDocumentRepository nextgenDocumentRepository, OpportunityUpdatedNotifier opportunityUpdatedNotifier) {
        try {
            List<DocumentQueue> completed = documentQueueRepository.findByRunAndOpportunityAndStatus(runId, opportunityId,
                    workspaceId, DocumentQueueProcessingStatusEnum.COMPLETED);
            // Unlike the document-added path, an empty completed set raises nothing at all.
            if (completed.isEmpty()) {
                return;
            }
            Integer singleDocumentId = completed.size() == 1 ? completed.get(0).getDocumentId() : null;
            // The names come back in the same order as the completed rows.
            List<String> names = documentNames(completed, nextgenDocumentRepository);
            // A single change listing every completed document name is sent, scoped to this run
            // id.
            opportunityUpdatedNotifier.notifyAmendmentDocuments(workspaceId, opportunityId, runId,
                    List.of(OpportunityChange.documentsAdded(names, singleDocumentId)));
        } catch (Exception e) {
            log.warn("Failed to raise opportunity updated notification for amended documents, opportunityId={} runId={}",
                    opportunityId, runId, e);
        }
    }

    /**
     * The user-facing names for the added documents: the saved nextgen document name where one
     * was written, falling back to the queue name otherwise.
     */
    private static List<String> documentNames(List<DocumentQueue> completed,
                                              NextgenDocumentRepository nextgenDocumentRepository) {
        // One lookup covers every row that has a nextgen document id; rows with a null id are left
        // out of the query.
        Map<Integer, String> savedNames = nextgenDocumentRepository.findNamesByIds(completed.stream()
                .map(DocumentQueue::getNextgenDocumentId)
                .filter(Objects::nonNull)
                .toList());
        // Example: a row with nextgen id 7 whose saved name is found uses that saved name, while a
        // row with a null id, or with an id missing from the map, falls back to its queue name.
        return completed.stream()
                .map(dq -> Optional.ofNullable(dq.getNextgenDocumentId()).map(savedNames::get).orElse(dq.getName()))
                .toList();
    }

    /**
     * Terminal means "ready" or "failed" in any letter case; any other status keeps phase 1
     * polling.
     */
    private static boolean isTerminal(String status) {
        // A missing status is treated as still pending rather than as an error.
        if (status == null) {
            return false;
        }
        // Locale.ROOT keeps the lower-casing independent of the server's default locale.
        String lower = status.toLowerCase(Locale.ROOT);
        return READY_STATUS.equals(lower) || "failed".equals(lower);
    }
}
