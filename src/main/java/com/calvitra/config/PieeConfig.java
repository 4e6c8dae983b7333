/*
 * Registers the PIEE download job only when spring.quartz.enabled,
 * opportunity.datasource.sam.enabled and opportunity.datasource.piee.enabled are all "true"; a
 * missing property counts as disabled. PieeJobChainer is gated by exactly the same condition, so
 * the listener that fires this job by key and the job itself always exist together.
 */
package com.calvitra.config;

import com.calvitra.jobs.PieeDownloaderJob;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.scheduling.quartz.JobDetailFactoryBean;

/**
 * Quartz wiring for the PIEE opportunity-ingest job.
 * <p>
 * Gated by {@code spring.quartz.enabled} plus two flags:
 * <ul>
 *   <li>{@code opportunity.datasource.sam.enabled}</li>
 *   <li>{@code opportunity.datasource.piee.enabled}</li>
 * </ul>
 * <p>
 * Only the job is registered here; it has no trigger of its own and is
 * fired by {@link PieeJobChainer} after the active SAM.gov ingest completes.
 */
@Configuration
@DependsOn("flywayStartup")
@ConditionalOnProperty(
        name = {
                "spring.quartz.enabled",
                "opportunity.datasource.sam.enabled",
                "opportunity.datasource.piee.enabled"
        },
        havingValue = "true",
        matchIfMissing = false)
public class PieeConfig {

    /**
     * Job detail for the PIEE pull, keyed by {@link PieeJobChainer#PIEE_JOB_KEY}.
     * {@code requestsRecovery} is set to <em>false</em>.
     */
    @Bean(name = "pieeOpportunitiesCsvDownloadAndDatabaseReloadJob")
    public JobDetailFactoryBean pieeOpportunitiesCsvDownloadAndDatabaseReloadJob() {
        // The job name is taken from PIEE_JOB_KEY so that it stays equal to the key the chainer
        // passes to triggerJob.
        JobDetailFactoryBean jobFactory = QuartzConfig.createJobDetail(PieeDownloaderJob.class, PieeJobChainer.PIEE_JOB_KEY.getName());
        // With recovery off, Quartz does not re-run this job after the scheduler dies
        // mid-execution; it runs again only when the chainer fires it next.
        jobFactory.setRequestsRecovery(false);
        return jobFactory;
    }
}
