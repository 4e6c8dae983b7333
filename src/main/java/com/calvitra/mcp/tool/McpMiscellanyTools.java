/*
 * Provides general MCP tools: one reports the caller's current workspace, the other polls a
 * workflow job started by other tools. When a polled job has a file, it is turned into a download
 * URL. Both take the caller's identity from request context rather than from parameters.
 */
package com.calvitra.mcp.tool;

import com.calvitra.common.ContextManagerService;
import com.calvitra.mcp.config.ConditionalOnMcpEnabled;
import com.calvitra.mcp.dto.McpDownloadFile;
import com.calvitra.mcp.dto.McpJobHandle;
import com.calvitra.mcp.dto.McpJobStatus;
import com.calvitra.mcp.dto.McpWorkflowJob;
import com.calvitra.mcp.dto.McpWorkspaceSummary;
import com.calvitra.mcp.exception.McpAccessDeniedException;
import com.calvitra.mcp.service.McpResolverService;
import com.calvitra.mcp.service.McpSupportTokenService;
import com.calvitra.mcp.service.McpWorkflowService;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.ai.mcp.annotation.McpTool;
import org.springframework.ai.mcp.annotation.McpToolParam;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@ConditionalOnMcpEnabled
@AllArgsConstructor
public class McpMiscellanyTools {

    private final ContextManagerService contextManagerService;
    private final McpResolverService mcpResolverService;
    private final McpSupportTokenService mcpSupportTokenService;
    private final McpWorkflowService workflowService;

    @PreAuthorize("hasAuthority('ROLE_USER')")
    @McpTool(name = "get_current_workspace", description = """
                        Return the authenticated user's current (default) workspace.

                        Use this to resolve the workspace for an operation when the user has
                        not named one. Do not call list_workspaces for this purpose.
                """)
    public McpWorkspaceSummary getCurrentWorkspace() {
        // Both values come from the current request context, which is read once for each field.
        return new McpWorkspaceSummary(
                contextManagerService.getContext().getWorkspaceId(),
                contextManagerService.getContext().getWorkspaceName());
    }

    @PreAuthorize("hasAuthority('ROLE_USER')")
    @McpTool(name = "get_job_status", description = """
                Get the status of a Acmeworks job by job id.

                Use this for jobs returned by shred_document and export_shred_excel.
                status is RUNNING, COMPLETE or FAILED. Once COMPLETE, reportId and
                file (for exports) are available; when FAILED, message says why.
            """)
    public McpJobStatus getJobStatus(
            @McpToolParam(description = "The job id returned by shred_document or export_shred_excel.") String jobId) {
        // jobId is in the external handle form, and McpJobHandle parses it to the internal
        // workflow id before the lookup.
        McpWorkflowJob job = workflowService.get(McpJobHandle.parseWorkflowId(jobId));
        // Ownership is compared ignoring case, so a job recorded for "USER1" is visible to
        // "user1".
        if (!mcpResolverService.currentUsername().equalsIgnoreCase(job.getUserId())) {
            throw new McpAccessDeniedException(
                    "You do not have access to this job");
        }
        // A download URL is created only when the job has recorded a non-blank file URL. It is
        // issued to the current user, who has just passed the ownership check, using the job's
        // workspace and report id.
        final String url = job.getFileUrl() != null && !job.getFileUrl().isBlank()
                ? mcpSupportTokenService.createDownloadUrl(
                        mcpResolverService.currentUsername(),
                        job.getWorkspaceId(),
                        job.getReportId(),
                        job.getFileUrl(),
                        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
                : null;
        // The id is turned back into handle form and the status is normalised to the poll values.
        // McpDownloadFile is always present, but both of its fields are null when there is no
        // file.
        return new McpJobStatus(
                McpJobHandle.workflowId(job.getId()),
                McpJobHandle.normalisePollStatus(job.getStatus().name()),
                job.getReportId(),
                job.getMessage(),
                new McpDownloadFile(
                        url,
                        url == null ? null : "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"));
    }
}
