/*
 * Schedules Quartz jobs that download an opportunity notice's attachments, and downloads a single
 * attachment for the document queue. The setup job fires at once and carries the current user's
 * context plus a newly minted and claimed flow id. Poll jobs carry notice, run, user, workspace,
 * flow and attempt data: attempt 0 fires at once and later attempts after 30 seconds, while
 * analysis polls always wait 30 seconds. streamFetcherAttachmentAndProcess downloads into a
 * temporary directory, returns false for not-ready results and throws for unavailable ones. Ready
 * files go on to queue processing. Every scheduling failure is rethrown as OpportunityException.
 */
package com.calvitra.nextgen.service;

import com.calvitra.common.ContextManagerService;
import com.calvitra.documentstore.db.tables.pojos.DocumentQueue;
import com.calvitra.documentstore.db.tables.pojos.OpportunitySearchSamGov;
import com.calvitra.jobs.OpportunitySearchAttachmentDownloadPollJob;
import com.calvitra.jobs.OpportunitySearchAttachmentDownloadSetupJob;
import com.calvitra.nextgen.domain.enums.EntityTypeEnum;
import com.calvitra.nextgen.exception.AttachmentUnavailableException;
import com.calvitra.nextgen.exception.OpportunityException;
import com.calvitra.opportunitiesfetcher.AttachmentDownloadResult;
import com.calvitra.opportunitiesfetcher.OpportunitiesFetcherClient;
import com.calvitra.queue.domain.DownloadedFileMetadata;
import com.calvitra.queue.domain.enums.FileSourceEnum;
import com.calvitra.queue.service.DocumentQueueProcessingService;
import com.calvitra.queue.util.QueueUtil;
import com.calvitra.sse.service.SseFlowOwnershipService;
import com.calvitra.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Date;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class OpportunitySearchDataService {
    /**
     * Receives every job built here; its SchedulerException is always wrapped in
     * OpportunityException before leaving this class.
     */
    private final Scheduler scheduler;
    /**
     * Read only by scheduleAttachmentDownloadSetupJob, so that method needs a thread with a
     * populated context; the poll and download methods take user and workspace from their
     * arguments or the queue entry instead.
     */
    private final ContextManagerService contextManagerService;
    private final DocumentQueueProcessingService documentQueueProcessingService;
    private final OpportunitiesFetcherClient opportunitiesFetcherClient;
    private final SseFlowOwnershipService flowOwnershipService;

    /**
     * The job identity is built from the notice id alone in group "attachment-jobs". A second call
     * for the same notice while the earlier job is still stored therefore makes scheduleJob fail,
     * and that failure surfaces as OpportunityException.
     */
    public void scheduleAttachmentDownloadSetupJob(
            Integer nextgenEntityId,
            OpportunitySearchSamGov opportunitySearchSamGov
    ) throws OpportunityException {
        try {
            String noticeId = opportunitySearchSamGov.getNoticeId();
            // The username is used three times: as the flow owner, inside the flow id and as job
            // data.
            String fullName = contextManagerService.getContext().getUsername();
            // Mint a per-run flow id and claim it for the current user and workspace
            // before the setup job runs.
            String flowId = "sam-gov-" + fullName + "-" + java.util.UUID.randomUUID();
            // The workspace id is read from the context again here and on the job data line, so
            // both places get the same context value.
            flowOwnershipService.claimMinted(flowId, fullName, contextManagerService.getContext().getWorkspaceId());

            JobDataMap setupJobDataMap = new JobDataMap();
            setupJobDataMap.put("opportunitySearchSamGov", opportunitySearchSamGov);
            setupJobDataMap.put("username", fullName);
            setupJobDataMap.put("workspaceId", contextManagerService.getContext().getWorkspaceId());
            setupJobDataMap.put("opportunityId", nextgenEntityId);
            // The run id is a second random UUID, separate from the one inside the flow id; the
            // poll job names later start with it.
            setupJobDataMap.put("runId", UUID.randomUUID());
            setupJobDataMap.put("flowId", flowId);

            JobDetail attachmentSetupJobDetail =
                    JobBuilder.newJob(OpportunitySearchAttachmentDownloadSetupJob.class)
                            .withIdentity("attachments download set job for notice " + noticeId, "attachment-jobs")
                            .usingJobData(setupJobDataMap)
                            .build();

            // The trigger has no identity, so Quartz generates a unique trigger key for it, and
            // startNow lets it fire as soon as a worker thread is free.
            Trigger trigger = TriggerBuilder.newTrigger()
                    .startNow()
                    .build();

            scheduler.scheduleJob(attachmentSetupJobDetail, trigger);
        } catch (SchedulerException e) {
            throw new OpportunityException("Failed to schedule attachment download setup job", e);
        }
    }

    /**
     * Download one attachment from the opportunities fetcher into a temporary directory and hand it
     * to {@link DocumentQueueProcessingService#processNextgenDocumentByDownload}. The temporary
     * directory is deleted afterwards.
     *
     * @return {@code false} when the fetcher reports the attachment is not ready yet — transient,
     *         the caller should retry. {@code true} once the file has been handed to processing.
     * @throws AttachmentUnavailableException when the fetcher reports the attachment is not available
     */
    public boolean streamFetcherAttachmentAndProcess(
            DocumentQueue documentQueue,
            String source,
            String noticeId,
            String attachmentId
    ) throws IOException, OpportunityException {
        // Identity comes from the queue entry rather than the request context, so this method can
        // run on a job thread.
        String username = documentQueue.getUserId();
        String mainKey = QueueUtil.mainKeyOf(null, documentQueue.getEntityId(), EntityTypeEnum.OPPORTUNITY);
        String mainTrackingId = QueueUtil.asMainTrackingId(username, mainKey);
        // The same file source value feeds the document tracking id and is also passed to
        // processing, so the two always agree for one attachment.
        FileSourceEnum fileSource = FileSourceEnum.forFetcherAttachment(attachmentId);
        String documentTrackingId = QueueUtil.asDocumentTrackingId(username, documentQueue.getName(), fileSource);

        // Each call gets its own fresh directory, so concurrent downloads of attachments that
        // share a queue entry name cannot overwrite each other's file.
        Path tempDir = Files.createTempDirectory("sam_attachment_");
        try {
            Path tempFile = tempDir.resolve(documentQueue.getName());
            AttachmentDownloadResult result =
                    opportunitiesFetcherClient.downloadAttachmentTo(source, noticeId, attachmentId, tempFile);
            if (result instanceof AttachmentDownloadResult.NotReady notReady) {
                // Not cached by the fetcher yet — transient; the caller retries later.
                log.info("Fetcher reports attachment {} not yet cached (reason={}); will retry",
                        attachmentId, notReady.reason());
                return false;
            }
            if (result instanceof AttachmentDownloadResult.NotFound notFound) {
                // The attachment is not available at all — fail this queue entry instead of retrying.
                throw new AttachmentUnavailableException(
                        "Fetcher reports attachment " + attachmentId + " not available: " + notFound.reason());
            }
            // Any result that is neither NotReady nor NotFound is treated as Ready; a result of
            // another type would make this cast throw ClassCastException.
            AttachmentDownloadResult.Ready ready = (AttachmentDownloadResult.Ready) result;
            File downloadedFile = tempFile.toFile();

            // The metadata uses the name and content type reported by the fetcher, not the queue
            // entry name that was used for the temporary file name.
            documentQueueProcessingService.processNextgenDocumentByDownload(
                    documentQueue,
                    downloadedFile,
                    mainTrackingId,
                    documentTrackingId,
                    fileSource,
                    new DownloadedFileMetadata(ready.name(), ready.contentType()));
            return true;
        } finally {
            // This runs on every exit, including the false return and the unavailable exception,
            // so processing must be finished with the file before it returns.
            FileUtils.deleteDirectory(tempDir);
        }
    }

    /**
     * Amendment downloads skip the setup job and go straight to poll attempt 0 with the amendment
     * flag true. Attempt 0 makes the job fire immediately.
     */
    public void scheduleAmendmentAttachmentDownload(
            Integer workspaceId,
            Integer opportunityId,
            String noticeId,
            String username,
            UUID runId
    ) throws OpportunityException {
        // Per-run flow id for the amendment attachment download.
        String flowId = "sam-gov-amendment-" + username + "-" + java.util.UUID.randomUUID();
        flowOwnershipService.claimMinted(flowId, username, workspaceId);
        scheduleAttachmentDownloadPollJob(noticeId, workspaceId, opportunityId,
                runId, username, flowId, 0, true);
    }

    /**
     * This overload always passes false for the amendment flag.
     */
    public void scheduleAttachmentDownloadPollJob(
            String noticeId,
            Integer workspaceId,
            Integer opportunityId,
            UUID runId,
            String username,
            String flowId,
            int attempt) throws OpportunityException {
        scheduleAttachmentDownloadPollJob(noticeId, workspaceId, opportunityId, runId, username, flowId, attempt, false);
    }

    public void scheduleAttachmentDownloadPollJob(
            String noticeId,
            Integer workspaceId,
            Integer opportunityId,
            UUID runId,
            String username,
            String flowId,
            int attempt,
            boolean amendment) throws OpportunityException {

        JobDataMap pollJobDataMap = attachmentPollJobData(noticeId, workspaceId, opportunityId, runId, username, flowId, attempt, amendment);

        // First attempt fires now; later attempts fire after 30 seconds.
        Instant triggerTime = attempt == 0 ? Instant.now() : Instant.now().plusSeconds(30);
        // Each job name combines the run id with the attempt, for example "<runId> - attachment
        // poll job - attempt 2". This keeps attempts distinct within the group. The delay is a
        // fixed 30 seconds, whether for attempt 1 or attempt 5.
        scheduleAttachmentPollJob(runId + " - attachment poll job - attempt " + attempt,
                noticeId, pollJobDataMap, triggerTime);
    }

    /**
     * Schedule the attachment poll job 30 seconds from now to check attachment analysis, carrying
     * the analysis attempt and the fetcher status in the job data.
     */
    public void scheduleAttachmentAnalysisPollJob(
            String noticeId,
            Integer workspaceId,
            Integer opportunityId,
            UUID runId,
            String username,
            String flowId,
            int attempt,
            boolean amendment,
            int analysisAttempt,
            String fetcherStatus) throws OpportunityException {
        // This starts from the same base data as the download poll, so both kinds of job share the
        // same keys; analysisAttempt and fetcherStatus are the only extra entries.
        JobDataMap dm = attachmentPollJobData(noticeId, workspaceId, opportunityId, runId, username, flowId, attempt, amendment);
        dm.put("analysisAttempt", analysisAttempt);
        dm.put("fetcherStatus", fetcherStatus);
        // This name uses analysisAttempt rather than attempt and a different label, so it cannot
        // clash with the download poll names of the same run. The job always fires after 30
        // seconds, even when analysisAttempt is 0.
        scheduleAttachmentPollJob(runId + " - attachment analysis poll job - attempt " + analysisAttempt,
                noticeId, dm, Instant.now().plusSeconds(30));
    }

    /**
     * Job data shared by the attachment download poll and attachment analysis poll jobs.
     */
    private static JobDataMap attachmentPollJobData(
            String noticeId,
            Integer workspaceId,
            Integer opportunityId,
            UUID runId,
            String username,
            String flowId,
            int attempt,
            boolean amendment) {
        // These key strings form the contract with OpportunitySearchAttachmentDownloadPollJob;
        // renaming a key here without changing the job leaves that value unreadable.
        JobDataMap pollJobDataMap = new JobDataMap();
        pollJobDataMap.put("amendment", amendment);
        pollJobDataMap.put("noticeId", noticeId);
        pollJobDataMap.put("username", username);
        pollJobDataMap.put("runId", runId);
        pollJobDataMap.put("opportunityId", opportunityId);
        pollJobDataMap.put("workspaceId", workspaceId);
        pollJobDataMap.put("flowId", flowId);
        // The int attempt is stored through JobDataMap's int overload and is read back under the
        // "attempt" key.
        pollJobDataMap.put("attempt", attempt);
        return pollJobDataMap;
    }

    /**
     * Both poll kinds run the same job class in group "opportunity-attachments". A jobId that is
     * already stored in that group makes scheduleJob fail.
     */
    private void scheduleAttachmentPollJob(String jobId, String noticeId,
                                           JobDataMap pollJobDataMap, Instant triggerTime) throws OpportunityException {
        try {
            JobDetail jobDetail =
                    JobBuilder.newJob(OpportunitySearchAttachmentDownloadPollJob.class)
                            .withIdentity(jobId, "opportunity-attachments")
                            .usingJobData(pollJobDataMap)
                            .build();

            Trigger trigger = TriggerBuilder.newTrigger()
                    .startAt(Date.from(triggerTime))
                    .build();

            scheduler.scheduleJob(jobDetail, trigger);
            // This log line is written only after scheduleJob succeeds; a failure goes straight to
            // the catch without logging here.
            log.info("Scheduled attachment poll job {} for notice={} at {}", jobId, noticeId, triggerTime);
        } catch (SchedulerException e) {
            throw new OpportunityException("Failed to schedule attachment poll job", e);
        }
    }
}
