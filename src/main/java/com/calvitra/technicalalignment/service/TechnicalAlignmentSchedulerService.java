/*
 * Runs each technical alignment analysis as a one-shot Quartz job and lets callers cancel it or
 * ask about it. Every method builds the same job key from the analysis id: name "ta-analysis-"
 * plus the id, in group "technical-alignment". These name and group strings must therefore stay
 * identical in all methods, or lookups will miss jobs that were scheduled. Scheduling fires the
 * job immediately, and cancelling interrupts it and then deletes it.
 */
package com.calvitra.technicalalignment.service;

import com.calvitra.technicalalignment.job.TechnicalAlignmentJob;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.UnableToInterruptJobException;
import org.springframework.stereotype.Service;

@Service
@Slf4j
@RequiredArgsConstructor
public class TechnicalAlignmentSchedulerService {

    private final Scheduler scheduler;

    /**
     * Scheduling is idempotent per id: if the key already exists, the existing key is returned and
     * no second trigger is added.
     */
    public JobKey scheduleAnalysis(Integer analysisId) throws SchedulerException {
        String jobName = "ta-analysis-" + analysisId;
        String triggerName = "ta-trigger-" + analysisId;

        JobKey jobKey = new JobKey(jobName, "technical-alignment");
        TriggerKey triggerKey = new TriggerKey(triggerName, "technical-alignment");

        if (scheduler.checkExists(jobKey)) {
            log.warn("Analysis {} is already scheduled, not scheduling again", analysisId);
            return jobKey;
        }

        // requestRecovery(true) asks Quartz to re-run the job if its scheduler instance dies
        // mid-execution, and storeDurably(false) lets Quartz drop the job once no trigger points
        // at it.
        JobDetail jobDetail = JobBuilder.newJob(TechnicalAlignmentJob.class)
                .withIdentity(jobKey)
                .withDescription("Technical Alignment Analysis for ID: " + analysisId)
                .usingJobData("analysisId", analysisId)
                .requestRecovery(true)
                .storeDurably(false)
                .build();

        // startNow without a schedule gives a single immediate firing.
        Trigger trigger = TriggerBuilder.newTrigger()
                .withIdentity(triggerKey)
                .forJob(jobDetail)
                .startNow()
                .build();

        scheduler.scheduleJob(jobDetail, trigger);

        log.info("Scheduled Technical Alignment analysis {} with job key {}", analysisId, jobKey);
        return jobKey;
    }

    public boolean cancelAnalysis(Integer analysisId) throws SchedulerException {
        String jobName = "ta-analysis-" + analysisId;
        JobKey jobKey = new JobKey(jobName, "technical-alignment");

        if (!scheduler.checkExists(jobKey)) {
            log.warn("No job found for analysis {} to cancel", analysisId);
            return false;
        }

        // The interrupt comes first so that a running execution is signalled before its job and
        // triggers are removed.
        boolean interrupted = tryInterrupt(jobKey, analysisId);
        boolean deleted = scheduler.deleteJob(jobKey);
        if (deleted) {
            log.info("Cancelled and deleted job for analysis {}", analysisId);
        }
        // Either step counts as success, so a running job that refuses interruption but is deleted
        // still returns true.
        return deleted || interrupted;
    }

    /**
     * Only UnableToInterruptJobException is absorbed here, and it yields false.
     */
    private boolean tryInterrupt(JobKey jobKey, Integer analysisId) {
        try {
            boolean interrupted = scheduler.interrupt(jobKey);
            if (interrupted) {
                log.info("Interrupted running job for analysis {}", analysisId);
            }
            return interrupted;
        } catch (UnableToInterruptJobException e) {
            // The job could not be interrupted; this is not treated as an error, the job
            // is expected to stop at its own cooperative checkpoint.
            log.debug("Job for analysis {} cannot be interrupted directly; it will stop at its own cooperative checkpoint instead", analysisId);
            return false;
        }
    }

    /**
     * Checks only that the job is stored, whether or not it is executing, so it turns false once
     * Quartz removes the non-durable job.
     */
    public boolean isAnalysisScheduled(Integer analysisId) throws SchedulerException {
        String jobName = "ta-analysis-" + analysisId;
        JobKey jobKey = new JobKey(jobName, "technical-alignment");
        return scheduler.checkExists(jobKey);
    }

    public boolean isAnalysisRunning(Integer analysisId) throws SchedulerException {
        String jobName = "ta-analysis-" + analysisId;
        JobKey jobKey = new JobKey(jobName, "technical-alignment");

        // Sees only jobs executing in this scheduler instance.
        return scheduler.getCurrentlyExecutingJobs().stream()
                .anyMatch(ctx -> ctx.getJobDetail().getKey().equals(jobKey));
    }

    public int getRunningAnalysesCount() throws SchedulerException {
        // Counts every executing job in the group, matching by group alone, whatever its name.
        return (int) scheduler.getCurrentlyExecutingJobs().stream()
                .filter(ctx -> "technical-alignment".equals(ctx.getJobDetail().getKey().getGroup()))
                .count();
    }

    public String getSchedulerInstanceId() throws SchedulerException {
        return scheduler.getSchedulerInstanceId();
    }

    public boolean isSchedulerRunning() throws SchedulerException {
        // Both checks are needed because isStarted stays true after shutdown.
        return scheduler.isStarted() && !scheduler.isShutdown();
    }
}
