/*
 * Starts the archived-records download job as soon as the job it watches finishes. The watched job
 * is the active-records job, or the PIEE job when PIEE is enabled. The listener registers with the
 * Quartz scheduler after construction and removes itself by name before destruction. On each
 * completion it uses the run's outcome and its originating trigger to decide: a startup run chains
 * once and only when run-on-startup is set, a nightly cron run chains every time, and any other
 * trigger is ignored.
 */
package com.calvitra.config;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.util.concurrent.atomic.AtomicBoolean;

import lombok.extern.slf4j.Slf4j;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.matchers.KeyMatcher;
import org.quartz.listeners.JobListenerSupport;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Triggers the archived-records SAM.gov ingest immediately after (a) the active-records ingest
 * completes on startup, and (b) the nightly cron-fired active-records ingest completes.
 *
 * <p>When PIEE is enabled the listener watches the PIEE job instead, and reads the active job's
 * outcome and originating trigger from the merged job data map.
 *
 * <p>The startup chain fires at most once per listener instance; an {@link AtomicBoolean} guards
 * against repeated startup invocations.
 */
@Component
@ConditionalOnProperty(
    name = {
      "spring.quartz.enabled",
      "opportunity.datasource.sam.enabled",
      "opportunity.datasource.sam-archived.enabled"
    },
    havingValue = "true",
    matchIfMissing = false)
@Slf4j
public class ArchivedJobChainer extends JobListenerSupport {

  // This must equal what getName returns, because deregister removes the listener by this name.
  static final String LISTENER_NAME = "ArchivedJobChainer";
  static final String ACTIVE_STARTUP_TRIGGER_NAME = "samGovOpportunitiesDownloaderStartupTrigger";
  static final String ACTIVE_CRON_TRIGGER_NAME = "SAM.gov Opportunities Download Trigger";

  static final JobKey ACTIVE_JOB_KEY = JobKey.jobKey("SAM.gov Opportunities Download Job");
  static final JobKey ARCHIVED_JOB_KEY =
      JobKey.jobKey("SAM.gov Archived Opportunities Download Job");

  private final Scheduler scheduler;
  private final boolean runOnStartup;
  private final boolean pieeEnabled;
  // The first startup chain flips this from false to true. compareAndSet lets only one caller win,
  // even if completions arrive on several scheduler threads.
  private final AtomicBoolean startupAlreadyChained = new AtomicBoolean(false);

  public ArchivedJobChainer(
      Scheduler scheduler,
      @Value("${opportunity.datasource.sam-archived.run-on-startup:false}") boolean runOnStartup,
      @Value("${opportunity.datasource.piee.enabled:true}") boolean pieeEnabled) {
    this.scheduler = scheduler;
    this.runOnStartup = runOnStartup;
    this.pieeEnabled = pieeEnabled;
  }

  @PostConstruct
  public void register() throws SchedulerException {
    // The key matcher limits callbacks to the single watched job, so the archived job fired below
    // never calls back into this listener.
    scheduler
        .getListenerManager()
        .addJobListener(
            this, KeyMatcher.keyEquals(pieeEnabled ? PieeJobChainer.PIEE_JOB_KEY : ACTIVE_JOB_KEY));
    log.info(
        "Registered {} (run-on-startup={}) to chain archived SAM.gov ingest after active",
        LISTENER_NAME,
        runOnStartup);
  }

  @PreDestroy
  public void deregister() throws SchedulerException {
    // Skip cleanup if the scheduler is already shut down.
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
    // With PIEE enabled, the exception argument belongs to the PIEE job, so activeJobSucceeded
    // reads success from the job data instead.
    if (!activeJobSucceeded(context, jobException)) {
      log.warn("Active SAM.gov job ended with exception - skipping chained archived run", jobException);
      return;
    }
    String triggerName = activeTriggerName(context);
    // Example: a run started by "SAM.gov Opportunities Download Trigger" sets isCron and chains on
    // every completion. A manual trigger matches neither name and returns below.
    boolean isStartup = ACTIVE_STARTUP_TRIGGER_NAME.equals(triggerName);
    boolean isCron = ACTIVE_CRON_TRIGGER_NAME.equals(triggerName);
    if (!isStartup && !isCron) {
      log.debug(
          "Active SAM.gov job completed via unrecognised trigger '{}' - not chaining", triggerName);
      return;
    }

    if (isStartup) {
      if (!runOnStartup) {
        log.debug(
            "Active SAM.gov startup completed; run-on-startup=false - not chaining archived");
        return;
      }
      // This is reached only when run-on-startup is true. A second startup completion seen by the
      // same instance returns here instead of firing the archived job again.
      if (!startupAlreadyChained.compareAndSet(false, true)) {
        log.debug("Archived startup chain already fired - ignoring repeat invocation");
        return;
      }
      log.info("Active SAM.gov startup completed - triggering archived backfill (chained)");
    } else {
      log.info("Active SAM.gov nightly cron completed - triggering archived backfill (chained)");
    }

    try {
      // Fires the archived job at once on the scheduler that ran the watched job. A failure is
      // only logged, so it does not affect the completed job.
      context.getScheduler().triggerJob(ARCHIVED_JOB_KEY);
    } catch (SchedulerException e) {
      log.error("Failed to trigger archived SAM.gov job after active completion", e);
    }
  }

  private boolean activeJobSucceeded(
      JobExecutionContext context, JobExecutionException jobException) {
    if (!pieeEnabled) {
      return jobException == null;
    }
    // The merged map combines job and trigger data. Both keys read here must be put there by
    // whatever runs the PIEE job.
    return context.getMergedJobDataMap().getBooleanValue("activeSucceeded");
  }

  private String activeTriggerName(JobExecutionContext context) {
    if (!pieeEnabled) {
      return context.getTrigger().getKey().getName();
    }
    return context.getMergedJobDataMap().getString("chainedFromTrigger");
  }
}
