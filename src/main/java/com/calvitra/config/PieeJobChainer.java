/*
 * Acts as a Quartz job listener that waits for the active SAM.gov job to finish and then fires the
 * PIEE job once. The fired job gets a data map naming the originating trigger and recording
 * whether the run threw. The listener registers itself with a key matcher after construction, so
 * other jobs never reach jobWasExecuted. On shutdown it is removed by name, so getName and the
 * removal call must use the same LISTENER_NAME. Completions from any trigger other than the two
 * recognised names are ignored, so manual or other firings do not cascade.
 */
package com.calvitra.config;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import lombok.extern.slf4j.Slf4j;

import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.matchers.KeyMatcher;
import org.quartz.listeners.JobListenerSupport;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Fires the PIEE opportunity ingest as a chained job after the
 * <em>active</em> SAM.gov ingest completes — regardless of whether that
 * completion succeeded or failed.
 * <p>
 * Listens only to {@link ArchivedJobChainer#ACTIVE_JOB_KEY} and chains into
 * {@link #PIEE_JOB_KEY}. Whether the active job succeeded is passed on in the
 * chained job's data map under {@link #ACTIVE_SUCCEEDED}.
 */
@Slf4j
@Component
@ConditionalOnProperty(
        name = {
                "spring.quartz.enabled",
                "opportunity.datasource.sam.enabled",
                "opportunity.datasource.piee.enabled"
        },
        havingValue = "true",
        matchIfMissing = false)
public class PieeJobChainer extends JobListenerSupport {

    // Quartz identifies listeners by name, so this value serves both getName and removeJobListener
    // and the two must agree.
    static final String LISTENER_NAME = "PieeJobChainer";

    /** The Quartz {@link JobKey} the chainer fires once the active SAM ingest completes. */
    static final JobKey PIEE_JOB_KEY = JobKey.jobKey("PIEE Opportunities Download Job");

    /** Job-data key carrying the trigger name of the chain anchor. */
    static final String CHAINED_FROM_TRIGGER = "chainedFromTrigger";

    /** Job-data key carrying whether the active ingest completed without an exception. */
    public static final String ACTIVE_SUCCEEDED = "activeSucceeded";

    // Used only for registration and removal; jobWasExecuted uses the scheduler taken from the
    // execution context instead.
    private final Scheduler scheduler;

    public PieeJobChainer(Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    /**
     * Registers the listener at boot, scoped to the active SAM job key.
     */
    @PostConstruct
    public void register() throws SchedulerException {
        // KeyMatcher limits callbacks to ACTIVE_JOB_KEY, so jobWasExecuted never sees other jobs.
        scheduler.getListenerManager().addJobListener(this, KeyMatcher.keyEquals(ArchivedJobChainer.ACTIVE_JOB_KEY));
        log.info("Registered {} to chain the PIEE ingest after the active SAM.gov ingest", LISTENER_NAME);
    }

    @PreDestroy
    public void deregister() throws SchedulerException {
        // Nothing to remove once the scheduler has already shut down.
        if (scheduler.isShutdown()) {
            return;
        }
        scheduler.getListenerManager().removeJobListener(LISTENER_NAME);
    }

    @Override
    public String getName() {
        return LISTENER_NAME;
    }

    @Override
    public void jobWasExecuted(JobExecutionContext context, JobExecutionException jobException) {
        // Only chain when the active job ran from its scheduled or startup trigger.
        String triggerName = context.getTrigger().getKey().getName();
        // Only exact matches of these two literal names pass. A renamed SAM trigger would stop the
        // chain without any error, logging only at debug level.
        if (!"SAM.gov Opportunities Download Trigger".equals(triggerName)
                && !"samGovOpportunitiesDownloaderStartupTrigger".equals(triggerName)) {
            log.debug("Active SAM.gov job completed via unrecognised trigger '{}' - not chaining PIEE", triggerName);
            return;
        }

        // A fresh map is built for every firing, so values from one chain never leak into the
        // next.
        JobDataMap chain = new JobDataMap();
        chain.put(CHAINED_FROM_TRIGGER, triggerName);
        // A null jobException means the active run threw nothing. A failed run still chains, with
        // the value false, leaving the PIEE job to decide what to do.
        chain.put(ACTIVE_SUCCEEDED, jobException == null);

        try {
            // triggerJob fires PIEE_JOB_KEY once, immediately, carrying this map. If that job is
            // not registered, the call throws a SchedulerException, which is logged below and
            // swallowed.
            context.getScheduler().triggerJob(PIEE_JOB_KEY, chain);
            log.info("Active SAM.gov job completed ({}) - triggering PIEE ingest (chained)", triggerName);
        } catch (SchedulerException e) {
            // Log and continue; a failed chain must not break the listener.
            log.error("Failed to trigger PIEE ingest after active SAM.gov completion", e);
        }
    }
}
