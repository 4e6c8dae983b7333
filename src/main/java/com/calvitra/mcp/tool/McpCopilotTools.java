/*
 * Exposes the MCP tools a Copilot client calls, and each tool requires ROLE_USER. The listing
 * tools let the client find workspace, dictionary, entity, report and document ids.
 * shred_new_document and export_existing_shred start workflow jobs through McpWorkflowService and
 * return a job handle. The client then polls check_job_status with that handle until the job
 * finishes. Most tools default a missing entity type to MISC_ANALYSIS. A missing workspace is
 * resolved through McpResolverService before any data is read.
 */
package com.calvitra.mcp.tool;

import com.calvitra.common.ContextManagerService;
import com.calvitra.dictionary.service.DictionaryService;
import com.calvitra.mcp.config.ConditionalOnMcpEnabled;
import com.calvitra.mcp.dto.McpCopilotJobStatus;
import com.calvitra.mcp.dto.McpDictionarySummary;
import com.calvitra.mcp.dto.McpDocumentSummary;
import com.calvitra.mcp.dto.McpEntitySummary;
import com.calvitra.mcp.dto.McpExecutionContext;
import com.calvitra.mcp.dto.McpJobHandle;
import com.calvitra.mcp.dto.McpShredSummary;
import com.calvitra.mcp.dto.McpWorkflowJob;
import com.calvitra.mcp.dto.McpWorkspaceSummary;
import com.calvitra.mcp.enums.McpClientSource;
import com.calvitra.mcp.exception.McpAccessDeniedException;
import com.calvitra.mcp.exception.McpInvalidContextException;
import com.calvitra.mcp.service.McpDocumentService;
import com.calvitra.mcp.service.McpResolverService;
import com.calvitra.mcp.service.McpShreddingService;
import com.calvitra.mcp.service.McpSupportTokenService;
import com.calvitra.mcp.service.McpWorkflowService;
import com.calvitra.nextgen.domain.enums.EntityTypeEnum;
import com.calvitra.nextgen.dto.ShredReport;
import com.calvitra.nextgen.service.shredding.ShreddingService;
import com.calvitra.repository.DictionaryRepository;
import com.calvitra.response.JobStoreStatus;
import com.calvitra.systemadmin.repository.WorkspaceRepository;

import java.sql.SQLException;
import java.util.Comparator;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.ai.tool.annotation.Tool;
import org.springframework.ai.tool.annotation.ToolParam;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnMcpEnabled
@Slf4j
@RequiredArgsConstructor
public class McpCopilotTools {

    private final ContextManagerService contextManagerService;
    private final WorkspaceRepository workspaceRepository;
    private final McpShreddingService mcpShreddingService;
    private final McpResolverService mcpResolverService;
    private final DictionaryRepository dictionaryRepository;
    private final DictionaryService dictionaryService;
    private final McpDocumentService mcpDocumentService;
    /**
     * These two services are injected lazily through fields rather than the constructor. A proxy
     * is supplied here, and the real bean is looked up at first use.
     */
    @Autowired
    @Lazy
    private McpWorkflowService workflowService;
    @Autowired
    @Lazy
    private McpSupportTokenService mcpSupportTokenService;

    @PreAuthorize("hasAuthority('ROLE_USER')")
    @Tool(name = "list_workspaces", description = "List the workspaces the authenticated user belongs to.")
    public List<McpWorkspaceSummary> listWorkspaces() throws SQLException {
        // Lists the workspaces of the username in the current context, reduced to id and name.
        return workspaceRepository.getUserWorkspaces(contextManagerService.getContext().getUsername()).stream()
                .map(workspace -> new McpWorkspaceSummary(workspace.getId(), workspace.getWorkspaceName()))
                .toList();
    }

    @PreAuthorize("hasAuthority('ROLE_USER')")
    @Tool(name = "shred_new_document", description = """
            Shred a selection or section of document text and export it to Excel.
            For the current Word selection or one section, not a whole document.
            Defaults to a new Misc Analysis in the current workspace and dictionary.
            Returns a jobId; poll check_job_status until COMPLETE.
        """)
    public McpJobHandle startDocumentShredExport(
            @ToolParam(description = "Document name") String documentName,
            @ToolParam(description = "The selected or section text, copied exactly. Never summarise or truncate it.") String documentContent,
            @ToolParam(description = "Optional. Defaults to your current workspace.", required = false) Integer workspaceId,
            @ToolParam(description = "Optional. Defaults to the workspace default dictionary.", required = false) Integer dictionaryId,
            @ToolParam(description = "Optional. Defaults to MISC_ANALYSIS.", required = false) EntityTypeEnum entityType,
            @ToolParam(description = """
                    Optional. Omit to create a new Misc Analysis.
                    Supply only to target an existing Opportunity or Proposal.
                """, required = false) Integer entityId,
            @ToolParam(description = "Optional. Defaults to a name generated from the document name.", required = false) String shredName
    ) throws Exception {
        // Validation, entity creation, document storage and job insertion all happen in
        // startExportShred. The returned handle also carries McpDocumentService's description of
        // the text received.
        JobStoreStatus started = workflowService.startExportShred(documentName, documentContent, workspaceId, dictionaryId, entityType, entityId, shredName);
        return McpJobHandle.workflow(started.getJobId(), started.getStatus(), mcpDocumentService.describeReceivedContent(documentContent));
    }

    @PreAuthorize("hasAuthority('ROLE_USER')")
    @Tool(name = "check_job_status", description = "Get the status of a document shred and Excel export.")
    public McpCopilotJobStatus getDocumentShredExportStatus(
            @ToolParam(description = "Job id from shred_new_document or export_existing_shred. Omit to check your most recent job.", required = false) String jobId
    ) {
        String username = contextManagerService.getContext().getUsername();
        // A missing or blank job id selects the user's most recent job. Otherwise the id is parsed
        // from the handle format that McpJobHandle produces.
        boolean useLatest = (jobId == null || jobId.isBlank());
        McpWorkflowJob job = useLatest
                ? workflowService.latestFor(username)
                : workflowService.get(McpJobHandle.parseWorkflowId(jobId));
        if (job == null) {
            // The message says which lookup found nothing, so the client can tell "no jobs yet"
            // apart from an id it got wrong.
            throw new McpInvalidContextException(useLatest ? "No recent shred or export job found" : "Job not found: " + jobId);
        }
        // The job's stored user is compared with the caller's username, ignoring case. Anyone
        // else's job is refused even when the id is valid.
        if (!username.equalsIgnoreCase(job.getUserId())) {
            throw new McpAccessDeniedException("You do not have access to this job");
        }
        // A download link is built only once the job has a non-blank file location, so the URL
        // stays null while the job is still running. The link is issued for the current user and
        // the job's workspace and report, with a fixed Excel content type.
        String downloadUrl = job.getFileUrl() == null || job.getFileUrl().isBlank() ? null
                : mcpSupportTokenService.createDownloadUrl(mcpResolverService.currentUsername(),
                        job.getWorkspaceId(), job.getReportId(), job.getFileUrl(), "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        return new McpCopilotJobStatus(McpJobHandle.workflowId(job.getId()), job.getStatus().name(), job.getMessage(),
                downloadUrl);
    }

    @PreAuthorize("hasAuthority('ROLE_USER')")
    @Tool(name = "export_existing_shred", description = """
            Export an existing shred report to Excel.
            Returns a jobId; poll check_job_status until COMPLETE.
        """)
    public McpJobHandle exportShredToExcel(
            @ToolParam(description = "The completed shred report id.") Integer reportId,
            @ToolParam(description = "Id of the entity that owns the report.") Integer entityId,
            @ToolParam(description = "Optional. Defaults to MISC_ANALYSIS.", required = false) EntityTypeEnum entityType,
            @ToolParam(description = "Optional. Defaults to your current workspace.", required = false) Integer workspaceId
    ) throws SQLException {
        // The workspace, entity type and entity are validated before a job is created. The
        // resolved workspace id is passed on, so a null workspace becomes the caller's current
        // one. A null report id is rejected by exportShred.
        EntityTypeEnum actualEntityType = entityType == null ? EntityTypeEnum.MISC_ANALYSIS : entityType;
        McpExecutionContext executionContext = mcpResolverService.resolveAndValidateTarget(
                workspaceId, actualEntityType, entityId);
        JobStoreStatus started = workflowService.exportShred(executionContext.workspaceId(), actualEntityType,
                entityId, reportId, McpClientSource.COPILOT);
        return McpJobHandle.workflow(started.getJobId(), started.getStatus());
    }

    @PreAuthorize("hasAuthority('ROLE_USER')")
    @Tool(name = "list_shreds_in_entity", description = """
            List shred reports in a Misc Analysis, tracked Opportunity or Proposal.
            Returns report id and name, newest first, up to 20.
            Use a returned report id with export_existing_shred.
        """)
    public List<McpShredSummary> listShreds(
            @ToolParam(description = "Id of the Misc Analysis, Opportunity or Proposal.") Integer entityId,
            @ToolParam(description = "Optional. Defaults to MISC_ANALYSIS.", required = false) EntityTypeEnum entityType,
            @ToolParam(description = "Optional. Defaults to your current workspace.", required = false) Integer workspaceId
    ) throws Exception {
        EntityTypeEnum actualEntityType = entityType == null ? EntityTypeEnum.MISC_ANALYSIS : entityType;
        McpExecutionContext executionContext = mcpResolverService.resolveAndValidateTarget(
                workspaceId, actualEntityType, entityId);
        ShreddingService shreddingService = mcpResolverService.resolveShreddingService(actualEntityType);
        // Reports are sorted newest first, with undated reports last, and cut to 20. For example,
        // reports created at t1, t3, none and t2 come back as t3, t2, t1 and then the undated one.
        return shreddingService.getShredReports(executionContext.workspaceId(), entityId).stream()
                .sorted(Comparator.comparing(ShredReport::getCreatedAt, Comparator.nullsLast(Comparator.reverseOrder())))
                .limit(20)
                .map(report -> new McpShredSummary(report.getReportId(), report.getName()))
                .toList();
    }

    @PreAuthorize("hasAuthority('ROLE_USER')")
    @Tool(name = "list_entities", description = """
            List Misc Analyses, tracked Opportunities or Proposals in a workspace.
            Returns entity ids and names, up to 20.
        """)
    public List<McpEntitySummary> listEntities(
            @ToolParam(description = "Optional. Defaults to MISC_ANALYSIS.", required = false) EntityTypeEnum entityType,
            @ToolParam(description = "Optional. Defaults to your current workspace.", required = false) Integer workspaceId
    ) throws SQLException {
        EntityTypeEnum actualEntityType = entityType == null ? EntityTypeEnum.MISC_ANALYSIS : entityType;
        // Only the workspace is resolved here, and no entity is validated, since this tool lists
        // entities rather than targeting one.
        McpExecutionContext context = mcpResolverService.resolveExecutionContext(workspaceId, null);
        return switch (actualEntityType) {
            case MISC_ANALYSIS -> mcpShreddingService.listMiscAnalyses(context.workspaceId());
            case OPPORTUNITY -> mcpShreddingService.listTrackedOpportunities(context.workspaceId());
            case PROPOSAL -> mcpShreddingService.listProposals(context.workspaceId());
            // Entity types other than these three are rejected, so their lists are never queried.
            default -> throw new McpInvalidContextException("Unsupported entity type: " + actualEntityType);
        };
    }

    @PreAuthorize("hasAuthority('ROLE_USER')")
    @Tool(name = "list_dictionaries", description = "List CalviTra dictionaries available in a workspace.")
    public List<McpDictionarySummary> listDictionaries(
            @ToolParam(description = "Optional. Defaults to your current workspace.", required = false) Integer workspaceId
    ) throws Exception {
        McpExecutionContext context = mcpResolverService.resolveExecutionContext(workspaceId, null);
        // The workspace's default dictionary is fetched once and compared with each entry. With
        // default 7 and dictionaries 3 and 7, only 7 is flagged as the default.
        int defaultDictionaryId = dictionaryService.getDefaultDictionaryIdForWorkspace(context.workspaceId());
        return dictionaryRepository.getDictionariesByWorkspace(context.workspaceId()).stream()
                .map(dictionary -> new McpDictionarySummary(dictionary.getId(), dictionary.getName(),
                        dictionary.getId().intValue() == defaultDictionaryId))
                .toList();
    }

    @PreAuthorize("hasAuthority('ROLE_USER')")
    @Tool(name = "list_documents_in_entity", description = """
            List documents in a Misc Analysis, tracked Opportunity or Proposal.
            Returns documentId and name, up to 20. Does not modify or shred them.
        """)
    public List<McpDocumentSummary> listDocuments(
            @ToolParam(description = "Id of the Misc Analysis, Opportunity or Proposal.") Integer entityId,
            @ToolParam(description = "Optional. Defaults to MISC_ANALYSIS.", required = false) EntityTypeEnum entityType,
            @ToolParam(description = "Optional. Defaults to your current workspace.", required = false) Integer workspaceId
    ) throws Exception {
        EntityTypeEnum actualEntityType = entityType == null ? EntityTypeEnum.MISC_ANALYSIS : entityType;
        // The entity is validated within the resolved workspace first, and listing is then left to
        // McpDocumentService with that context.
        McpExecutionContext context = mcpResolverService.resolveAndValidateTarget(workspaceId, actualEntityType, entityId);
        return mcpDocumentService.listDocuments(context, actualEntityType, entityId);
    }

}
