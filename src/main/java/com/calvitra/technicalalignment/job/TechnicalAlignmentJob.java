/*
 * Runs as a Quartz job that reads a positive analysis id from the merged job data map. It then
 * gathers the job key, the scheduler instance id and the recovery flag, and hands them to
 * TechnicalAlignmentProcessingService, which does the actual work. @DisallowConcurrentExecution
 * stops Quartz from running two executions of the same job detail at once. Any failure from the
 * service is logged and rethrown as a JobExecutionException, so Quartz records the run as failed.
 */
package com.calvitra.technicalalignment.job;

import com.calvitra.technicalalignment.service.TechnicalAlignmentProcessingService;

import lombok.extern.slf4j.Slf4j;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.quartz.SchedulerException;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Quartz job implementation for technical alignment analysis processing.
 *
 * <p>Thin wrapper that delegates all business logic to {@link TechnicalAlignmentProcessingService}.
 * The {@code @Autowired} field is for Quartz instantiation only.</p>
 */
@Slf4j
@DisallowConcurrentExecution
@PersistJobDataAfterExecution
public class TechnicalAlignmentJob implements Job {

    /**
     * The key is looked up in the merged map, so a value set on either the job detail or the
     * trigger is found.
     */
    public static final String ANALYSIS_ID_KEY = "analysisId";
    public static final String JOB_GROUP = "technical-alignment";

    @Autowired
    private TechnicalAlignmentProcessingService processingService;

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {

        Integer analysisId = context.getMergedJobDataMap().getInt(ANALYSIS_ID_KEY);

        // Ids of zero or below are rejected before any scheduler lookup or service call, so the
        // service only ever sees a positive id.
        if (analysisId == null || analysisId <= 0) {
            JobExecutionException jobError = new JobExecutionException("Invalid analysisId: " + analysisId);
            log.error("Invalid analysisId in job data map: {}", analysisId);
            throw jobError;
        }

        String jobName = context.getJobDetail().getKey().getName();
        String groupName = context.getJobDetail().getKey().getGroup();
        String instanceName = null;

        // A failing instance-id lookup does not stop the run; the id falls back to the literal
        // "unknown" for both the log and the service.
        try {
            instanceName = context.getScheduler().getSchedulerInstanceId();
        } catch (SchedulerException e) {
            log.warn("Could not get scheduler instance ID, using default", e);
            instanceName = "unknown";
        }

        log.info("Job ** {} ** fired @ {} for analysis {} on instance {}",
                context.getJobDetail().getKey().getName(),
                context.getFireTime(),
                analysisId,
                instanceName);

        // isRecovering tells the service whether Quartz is re-running this job after an earlier
        // execution was interrupted.
        try {
            // Delegate to the processing service
            processingService.processAnalysisViaQuartz(analysisId, jobName, groupName,
                instanceName, context.isRecovering());

            log.info("Job ** {} ** completed successfully for analysis {}",
                    context.getJobDetail().getKey().getName(), analysisId);

        } catch (Exception e) {
            log.error("Job ** {} ** failed for analysis {}: {}",
                    context.getJobDetail().getKey().getName(), analysisId, e.getMessage(), e);

            // Every exception, checked or not, is wrapped together with the analysis id and the
            // original cause.
            JobExecutionException jobError = new JobExecutionException(
                    "Analysis processing failed for analysisId: " + analysisId, e);
            throw jobError;
        }

        // Only a trigger with a further firing reports a next time, so the final run of a one-shot
        // trigger skips this log.
        if (context.getNextFireTime() != null) {
            log.info("Next job scheduled @ {}", context.getNextFireTime());
        }
    }
}
