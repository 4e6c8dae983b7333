/*
 * Quartz job fired every five seconds by McpQuartzConfiguration. Moves MCP workflow jobs whose uploaded document finished processing on to the shred step.
 * A failure of one job is handled inside McpWorkflowService.
 */
package com.calvitra.jobs;

import com.calvitra.mcp.service.McpWorkflowService;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.springframework.beans.factory.annotation.Autowired;

@DisallowConcurrentExecution
public class McpDocumentCheckJob implements Job {

    @Autowired
    private McpWorkflowService mcpWorkflowService;

    @Override
    public void execute(JobExecutionContext context) {
        mcpWorkflowService.processDocumentChecks();
    }
}
