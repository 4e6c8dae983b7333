/*
 * Runs one OCDS sync pass per Quartz firing. It parses the comma-separated list of enabled sources
 * from configuration and skips any source that the tracked-opportunity service reports as
 * disabled. For each remaining source it asks the search service to sync releases and records over
 * the look-back window. Both services are fetched from the application context at run time.
 * Notifications for a source are handled after every sync attempt, and the first failure ends the
 * run, so later sources wait for the next firing.
 */
package com.calvitra.jobs;

import com.calvitra.common.enums.OcdsDataSource;
import com.calvitra.nextgen.exception.OpportunityException;
import com.calvitra.nextgen.service.OcdsTrackedOpportunityService;
import com.calvitra.nextgen.service.OpportunitySearchOcdsService;
import com.calvitra.utils.ApplicationContextUtils;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.beans.factory.annotation.Value;

@Slf4j
@DisallowConcurrentExecution
@RequiredArgsConstructor
public class OpportunitySearchOcdsDownloadAndSyncJob implements Job {

    /**
     * Passed unchanged to every source's sync as the look-back window in hours.
     */
    @Value("${opportunity.datasource.ocds.lookback:26}")
    private int lookbackHours;

    @Value("${opportunity.datasource.ocds.enabled_sources:FIND_A_TENDER}")
    private String enabledSources;
    
    
	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		log.info("Job ** {} ** fired @ {}", context.getJobDetail().getKey().getName(), context.getFireTime());
		
		OpportunitySearchOcdsService opportunitySearchOcdsService = ApplicationContextUtils.getApplicationContext().getBean(OpportunitySearchOcdsService.class);
		OcdsTrackedOpportunityService ocdsTrackedOpportunityService = ApplicationContextUtils.getApplicationContext().getBean(OcdsTrackedOpportunityService.class);
        
		// Entries are trimmed and blanks are dropped, so " A , ,B" gives [A, B]. An unknown name
		// makes valueOf throw IllegalArgumentException before any source is synced.
		final List<OcdsDataSource> sources = Arrays.stream(enabledSources.split(","))
			.map(String::trim)
			.filter(s -> !s.isBlank())
			.map(OcdsDataSource::valueOf)
			.collect(Collectors.toList());
			
		for (final OcdsDataSource source : sources) {
			if (!ocdsTrackedOpportunityService.isSourceEnabled(source)) {
				log.info("OCDS source {} is not enabled in Integrations, skipping OCDS sync", source);
				continue;
			}

			try {
				log.info("Starting OCDS sync for source {}", source);

				opportunitySearchOcdsService.syncRecentReleasesAndRecords(source, this.lookbackHours);
					
				log.info("Finished OCDS sync for source {}", source);	
				 
				
			} catch (OpportunityException e) {
				log.error("Error syncing OCDS source {}", source, e);
				// With refireImmediately set to false, Quartz does not rerun the job at once, and
				// the loop stops here, so the remaining sources are not synced this run.
				throw new JobExecutionException(
						"Error syncing OCDS source " + source, e, false);
			} catch (Exception e) {
				log.error("Unexpected error syncing OCDS source {}", source, e);
				throw new JobExecutionException(
						"Unexpected error syncing OCDS source " + source, e, false);
			} finally {
				// Runs even when the sync threw, before the JobExecutionException propagates, so
				// each attempted source gets its notifications.
				ocdsTrackedOpportunityService.handleNotifications(source);
			}
		}
		
		// A trigger with no further firing returns null, and that case is logged as the
		// bootstrap-job message.
		log.info("Next OCDS job scheduled @ {}", context.getNextFireTime() == null  ? "bootstrap job not running again until restart" : context.getNextFireTime());
		
	}

}
