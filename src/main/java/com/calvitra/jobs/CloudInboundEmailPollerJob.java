/*
 * Runs one cloud eBuy email poll per trigger fire. It logs the fire time before the poll and the
 * next scheduled fire after it.
 */
package com.calvitra.jobs;

import com.calvitra.ebuy.service.CloudEbuyPollingService;

import lombok.extern.slf4j.Slf4j;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Quartz job that drives the cloud eBuy email integration.
 *
 * <p>Each fire delegates to {@link CloudEbuyPollingService#pollAll()}.
 *
 * <p>{@link DisallowConcurrentExecution} prevents overlapping fires if a
 * poll takes longer than the interval.
 */
@DisallowConcurrentExecution
@Slf4j
public class CloudInboundEmailPollerJob implements Job {

    /**
     * Field injection of the service. The job keeps no other state between fires.
     */
    @Autowired private CloudEbuyPollingService cloudEbuyPollingService;

    @Override
    public void execute(JobExecutionContext context) {
        log.info("Cloud eBuy email poller fired @ {} (job={})",
            context.getFireTime(), context.getJobDetail().getKey().getName());
        try {
            cloudEbuyPollingService.pollAll();
        } catch (Exception e) {
            log.error("Cloud eBuy email poll failed with unexpected error", e);
        }
        log.info("Next cloud eBuy email poll scheduled @ {}", context.getNextFireTime());
    }
}
