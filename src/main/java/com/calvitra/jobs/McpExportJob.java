/*
 * Quartz job fired every five seconds by McpQuartzConfiguration. Writes the Excel export of MCP workflow jobs that are ready for it.
 * A failure of one job is handled inside McpWorkflowService.
 */
package com.calvitra.jobs;

import com.calvitra.mcp.service.McpWorkflowService;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.springframework.beans.factory.annotation.Autowired;

@DisallowConcurrentExecution
public class McpExportJob implements Job {

    @Autowired
    private McpWorkflowService mcpWorkflowService;

    @Override
    public void execute(JobExecutionContext context) {
        mcpWorkflowService.processExportJobs();
    }
}
