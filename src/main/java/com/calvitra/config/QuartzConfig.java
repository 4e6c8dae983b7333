/*
 * Registers the scheduled Quartz jobs with the scheduler Spring Boot starts (every JobDetail and
 * Trigger bean is added to it): the SAM.gov active-records download (nightly cron plus one run
 * shortly after start-up; the PIEE and archived-records jobs are chained after it by PieeJobChainer
 * and ArchivedJobChainer), the archived-records job itself (stored without a trigger), the Find a
 * Tender (OCDS) download and sync, and the inbound e-mail poller of the deployment mode (on-prem or
 * cloud). Each group is registered only when spring.quartz.enabled and its own switch are "true".
 * createJobDetail is also used by PieeConfig and McpQuartzConfiguration.
 */
package com.calvitra.config;

import com.calvitra.common.condition.CloudModeCondition;
import com.calvitra.common.condition.OnPremiseModeCondition;
import com.calvitra.jobs.ArchivedOpportunitiesDownloaderJob;
import com.calvitra.jobs.CloudInboundEmailPollerJob;
import com.calvitra.jobs.OnPremInboundEmailPollerJob;
import com.calvitra.jobs.OpportunitiesDownloaderJob;
import com.calvitra.jobs.OpportunitySearchOcdsDownloadAndSyncJob;

import javax.sql.DataSource;

import org.quartz.CronTrigger;
import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.SimpleTrigger;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.quartz.autoconfigure.SchedulerFactoryBeanCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.quartz.CronTriggerFactoryBean;
import org.springframework.scheduling.quartz.JobDetailFactoryBean;
import org.springframework.scheduling.quartz.SimpleTriggerFactoryBean;

@Configuration
public class QuartzConfig {

    static final String SAM_GOV_JOB_NAME = "SAM.gov Opportunities Download Job";
    static final String SAM_GOV_CRON_TRIGGER_NAME = "SAM.gov Opportunities Download Trigger";
    static final String SAM_GOV_STARTUP_TRIGGER_NAME = "samGovOpportunitiesDownloaderStartupTrigger";
    static final String SAM_GOV_ARCHIVED_JOB_NAME = "SAM.gov Archived Opportunities Download Job";

    /**
     * A durable job (kept by the scheduler even without a trigger, so a chainer can fire it by key)
     * that asks to be recovered after a crash.
     */
    public static JobDetailFactoryBean createJobDetail(Class<? extends Job> jobClass, String jobName) {
        JobDetailFactoryBean factory = new JobDetailFactoryBean();
        factory.setJobClass(jobClass);
        factory.setName(jobName);
        factory.setDescription(jobName);
        factory.setDurability(true);
        factory.setRequestsRecovery(true);
        return factory;
    }

    /** A cron trigger that skips firings missed while the scheduler was down. */
    static CronTriggerFactoryBean createCronTrigger(JobDetail jobDetail, String cronExpression, String name) {
        CronTriggerFactoryBean trigger = new CronTriggerFactoryBean();
        trigger.setJobDetail(jobDetail);
        trigger.setName(name);
        trigger.setCronExpression(cronExpression);
        trigger.setMisfireInstruction(CronTrigger.MISFIRE_INSTRUCTION_DO_NOTHING);
        return trigger;
    }

    /** A trigger that fires once, the given delay after the scheduler starts. */
    static SimpleTriggerFactoryBean createOneShotTrigger(JobDetail jobDetail, long startDelayMs, String name) {
        SimpleTriggerFactoryBean trigger = new SimpleTriggerFactoryBean();
        trigger.setJobDetail(jobDetail);
        trigger.setName(name);
        trigger.setStartDelay(startDelayMs);
        trigger.setRepeatCount(0);
        trigger.setMisfireInstruction(SimpleTrigger.MISFIRE_INSTRUCTION_FIRE_NOW);
        return trigger;
    }

    /** A trigger repeating every interval for the life of the scheduler. */
    static SimpleTriggerFactoryBean createIntervalTrigger(JobDetail jobDetail, long intervalMs, String name) {
        SimpleTriggerFactoryBean trigger = new SimpleTriggerFactoryBean();
        trigger.setJobDetail(jobDetail);
        trigger.setName(name);
        trigger.setStartDelay(intervalMs);
        trigger.setRepeatInterval(intervalMs);
        trigger.setRepeatCount(SimpleTrigger.REPEAT_INDEFINITELY);
        trigger.setMisfireInstruction(SimpleTrigger.MISFIRE_INSTRUCTION_RESCHEDULE_NEXT_WITH_REMAINING_COUNT);
        return trigger;
    }

    /**
     * The scheduler keeps its jobs in the database (the quartz schema's qrtz_ tables, which the
     * technical alignment failure checks also read); of the two DataSource beans it takes the
     * public one.
     */
    @Bean
    SchedulerFactoryBeanCustomizer quartzDataSource(@Qualifier("publicDataSource") DataSource dataSource) {
        return schedulerFactoryBean -> schedulerFactoryBean.setDataSource(dataSource);
    }

    /** SAM.gov active-records download: nightly, and once after start-up. */
    @Configuration
    @ConditionalOnProperty(name = {"spring.quartz.enabled", "opportunity.datasource.sam.enabled"},
            havingValue = "true")
    static class SamGovJobs {

        @Bean(name = "samGovOpportunitiesDownloaderJob")
        JobDetailFactoryBean samGovOpportunitiesDownloaderJob() {
            return createJobDetail(OpportunitiesDownloaderJob.class, SAM_GOV_JOB_NAME);
        }

        @Bean
        CronTriggerFactoryBean samGovOpportunitiesDownloaderTrigger(
                @Qualifier("samGovOpportunitiesDownloaderJob") JobDetail jobDetail,
                @Value("${opportunity.datasource.sam.cron:0 0 2 * * ?}") String cron) {
            return createCronTrigger(jobDetail, cron, SAM_GOV_CRON_TRIGGER_NAME);
        }

        @Bean
        SimpleTriggerFactoryBean samGovOpportunitiesDownloaderStartupTrigger(
                @Qualifier("samGovOpportunitiesDownloaderJob") JobDetail jobDetail,
                @Value("${opportunity.datasource.sam.startup-delay-ms:60000}") long startupDelayMs) {
            return createOneShotTrigger(jobDetail, startupDelayMs, SAM_GOV_STARTUP_TRIGGER_NAME);
        }
    }

    /** SAM.gov archived-records download, fired by ArchivedJobChainer after the active download. */
    @Configuration
    @ConditionalOnProperty(name = {"spring.quartz.enabled", "opportunity.datasource.sam.enabled",
            "opportunity.datasource.sam-archived.enabled"}, havingValue = "true")
    static class SamGovArchivedJobs {

        @Bean(name = "samGovArchivedOpportunitiesDownloaderJob")
        JobDetailFactoryBean samGovArchivedOpportunitiesDownloaderJob() {
            return createJobDetail(ArchivedOpportunitiesDownloaderJob.class, SAM_GOV_ARCHIVED_JOB_NAME);
        }
    }

    /** Find a Tender (OCDS) download and sync of the enabled OCDS sources. */
    @Configuration
    @ConditionalOnProperty(name = {"spring.quartz.enabled", "opportunity.datasource.ocds.enabled"},
            havingValue = "true")
    static class OcdsJobs {

        @Bean(name = "opportunitySearchOcdsDownloadAndSyncJob")
        JobDetailFactoryBean opportunitySearchOcdsDownloadAndSyncJob() {
            return createJobDetail(OpportunitySearchOcdsDownloadAndSyncJob.class, "OCDS Opportunities Download And Sync Job");
        }

        @Bean
        CronTriggerFactoryBean opportunitySearchOcdsDownloadAndSyncTrigger(
                @Qualifier("opportunitySearchOcdsDownloadAndSyncJob") JobDetail jobDetail,
                @Value("${opportunity.datasource.ocds.cron:0 0 3 * * ?}") String cron) {
            return createCronTrigger(jobDetail, cron, "OCDS Opportunities Download And Sync Trigger");
        }
    }

    /** On-prem inbound e-mail (eBuy) poller; the job itself checks the stored mailbox settings. */
    @Configuration
    @Conditional(OnPremiseModeCondition.class)
    @ConditionalOnProperty(name = "spring.quartz.enabled", havingValue = "true")
    static class OnPremMailJobs {

        @Bean(name = "onPremInboundEmailPollerJob")
        JobDetailFactoryBean onPremInboundEmailPollerJob() {
            return createJobDetail(OnPremInboundEmailPollerJob.class, "On-Prem Inbound Email Poller Job");
        }

        @Bean
        SimpleTriggerFactoryBean onPremInboundEmailPollerTrigger(
                @Qualifier("onPremInboundEmailPollerJob") JobDetail jobDetail,
                @Value("${inbound.email.poll.interval-ms:300000}") long intervalMs) {
            return createIntervalTrigger(jobDetail, intervalMs, "On-Prem Inbound Email Poller Trigger");
        }
    }

    /** Cloud inbound e-mail (eBuy) poller over every workspace's mailbox. */
    @Configuration
    @Conditional(CloudModeCondition.class)
    @ConditionalOnProperty(name = "spring.quartz.enabled", havingValue = "true")
    static class CloudMailJobs {

        @Bean(name = "cloudInboundEmailPollerJob")
        JobDetailFactoryBean cloudInboundEmailPollerJob() {
            return createJobDetail(CloudInboundEmailPollerJob.class, "Cloud Inbound Email Poller Job");
        }

        @Bean
        SimpleTriggerFactoryBean cloudInboundEmailPollerTrigger(
                @Qualifier("cloudInboundEmailPollerJob") JobDetail jobDetail,
                @Value("${inbound.email.poll.interval-ms:300000}") long intervalMs) {
            return createIntervalTrigger(jobDetail, intervalMs, "Cloud Inbound Email Poller Trigger");
        }
    }
}
