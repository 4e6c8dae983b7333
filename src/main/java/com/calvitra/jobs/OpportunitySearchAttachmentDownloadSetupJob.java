/*
 * Quartz job scheduled once by OpportunitySearchDataService when a SAM.gov opportunity is added
 * from search: it starts the opportunity's attachment download by scheduling the first attachment
 * poll (attempt 0, fired at once) for the notice, the user, the new opportunity, the run and the
 * flow carried in the job data.
 */
package com.calvitra.jobs;

import com.calvitra.documentstore.db.tables.pojos.OpportunitySearchSamGov;
import com.calvitra.nextgen.service.OpportunitySearchDataService;

import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.beans.factory.annotation.Autowired;

@Slf4j
public class OpportunitySearchAttachmentDownloadSetupJob implements Job {

    @Autowired
    private OpportunitySearchDataService opportunitySearchDataService;

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        JobDataMap data = context.getMergedJobDataMap();
        OpportunitySearchSamGov opportunity = (OpportunitySearchSamGov) data.get("opportunitySearchSamGov");
        String username = data.getString("username");
        Integer workspaceId = (Integer) data.get("workspaceId");
        Integer opportunityId = (Integer) data.get("opportunityId");
        UUID runId = (UUID) data.get("runId");
        String flowId = data.getString("flowId");
        try {
            opportunitySearchDataService.scheduleAttachmentDownloadPollJob(opportunity.getNoticeId(), workspaceId,
                    opportunityId, runId, username, flowId, 0);
            log.info("Attachment download of notice {} started for opportunity {} (run {})",
                    opportunity.getNoticeId(), opportunityId, runId);
        } catch (Exception e) {
            throw new JobExecutionException("Could not start the attachment download of notice "
                    + opportunity.getNoticeId(), e);
        }
    }
}
