/*
 * Exposes four MCP tools, each callable only with the ROLE_USER authority: adding document
 * content, checking its processing status, shredding a document and exporting a shred report to
 * Excel. The tools resolve the workspace and target entity through the resolver service, hand the
 * work to the workflow or shredding service, and return a small result record. The tool
 * descriptions set the call order: add_document_content, then get_document_status until processing
 * completes, then shred_document, then get_job_status for the report id, then export_shred_excel.
 * The component holds only its injected services and keeps no state between calls.
 */
package com.calvitra.mcp.tool;

import com.calvitra.common.ContextManagerService;
import com.calvitra.exception.GenericNoContentException;
import com.calvitra.mcp.config.ConditionalOnMcpEnabled;
import com.calvitra.mcp.dto.McpDocumentStatus;
import com.calvitra.mcp.dto.McpDocumentUploadResult;
import com.calvitra.mcp.dto.McpJobHandle;
import com.calvitra.mcp.dto.McpResolvedShredContext;
import com.calvitra.mcp.enums.McpClientSource;
import com.calvitra.mcp.service.McpResolverService;
import com.calvitra.mcp.service.McpShreddingService;
import com.calvitra.mcp.service.McpWorkflowService;
import com.calvitra.nextgen.domain.enums.EntityTypeEnum;
import com.calvitra.queue.service.DocumentQueueService;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.ai.mcp.annotation.McpTool;
import org.springframework.ai.mcp.annotation.McpToolParam;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
@ConditionalOnMcpEnabled
public class McpShreddingTools {

    /**
     * All five services arrive through the Lombok-generated constructor over the final fields and
     * are never reassigned.
     */
    private final McpShreddingService mcpShreddingService;
    private final McpResolverService mcpResolverService;
    private final ContextManagerService contextManagerService;
    private final DocumentQueueService documentQueueService;
    private final McpWorkflowService workflowService;

    @PreAuthorize("hasAuthority('ROLE_USER')")
    @McpTool(name = "shred_document", description = """
        Shred an existing CalviTra document. Returns a job id.

        entityType and entityId are derived from documentId when omitted.

        Poll the job id with get_job_status until status is COMPLETE or FAILED.
        The completed job's reportId is the shred report id required by
        export_shred_excel.
    """)
    public McpJobHandle shredDocument(
            @McpToolParam(description = "Document id") Integer documentId,
            @McpToolParam(description = "Workspace id", required = false) Integer workspaceId,
            @McpToolParam(description = "Dictionary id", required = false) Integer dictionaryId,
            @McpToolParam(description = "Optional. Derived from documentId when omitted.", required = false) EntityTypeEnum entityType,
            @McpToolParam(description = "Optional. Derived from documentId when omitted.", required = false) Integer entityId,
            @McpToolParam(description = "Report name", required = false) String shredName) throws Exception {
        // Every optional argument, including a null entityType or entityId, goes to startShred
        // unchanged; nothing is derived from documentId here. Only the job id and status of the
        // started workflow reach the caller.
        var started = workflowService.startShred(
                documentId, workspaceId, dictionaryId, entityType, entityId, shredName);
        return McpJobHandle.workflow(started.getJobId(), started.getStatus());
    }

    @PreAuthorize("hasAuthority('ROLE_USER')")
    @McpTool(name = "export_shred_excel", description = """
          Export a completed CalviTra shred report to Excel. Returns a job id.

          reportId is obtained from get_job_status once the shred_document job for
          that report reaches COMPLETE.

          Poll the returned job id with get_job_status until status is COMPLETE or
          FAILED; once COMPLETE, its file.url is the Excel download link.
        """)
    public McpJobHandle exportShredExcel(
            @McpToolParam(description = "The completed shred report id.") Integer reportId,
            @McpToolParam(description = "The entity type that owns the shred report: MISC_ANALYSIS, PROPOSAL or OPPORTUNITY.") EntityTypeEnum entityType,
            @McpToolParam(description = "The id of the Misc Analysis, Proposal or tracked Opportunity that owns the shred report.") Integer entityId,
            @McpToolParam(description = "Optional workspace id. If omitted, use the authenticated user's current workspace.", required = false) Integer workspaceId)
            throws Exception {
        // A null workspaceId is passed on as is, and the second argument is always null here. The
        // workspace id sent to exportShred comes from this resolved context, so the target lookup
        // and the export use the same workspace.
        var executionContext = mcpResolverService.resolveExecutionContext(workspaceId, null);
        // The entity type and id sent to exportShred come from this resolved target, not from the
        // raw arguments.
        var analysisTarget = mcpResolverService.resolveAnalysisTarget(executionContext, entityType, entityId);
        // The export is always tagged with the STANDARD client source, and reportId is passed
        // through without any check in this method.
        var started = workflowService.exportShred(
                executionContext.workspaceId(),
                analysisTarget.type(),
                analysisTarget.entityId(),
                reportId,
                McpClientSource.STANDARD);
        return McpJobHandle.workflow(started.getJobId(), started.getStatus());
    }

    @PreAuthorize("hasAuthority('ROLE_USER')")
    @McpTool(name = "add_document_content", description = """
        Add document content supplied directly as text or HTML to CalviTra.

        Returns documentId, flowId, entityType and entityId.

        After adding the document, call get_document_status with documentId
        until the document reaches COMPLETED.

        Once processing is complete, the document can be shredded later using
        shred_document with documentId, entityType and entityId.

        Shredding and Excel export are separate optional operations.
    """)
    public McpDocumentUploadResult addDocumentContent(
            @McpToolParam(description = "Name of the current document.") String documentName,
            @McpToolParam(description = "The current Word document content as HTML.") String documentContent,
            @McpToolParam(description = "Optional workspace id.", required = false) Integer workspaceId,
            @McpToolParam(description = "Optional destination type: MISC_ANALYSIS, OPPORTUNITY or PROPOSAL.", required = false) EntityTypeEnum entityType,
            @McpToolParam(description = "Optional destination entity id.", required = false) Integer entityId)
            throws Exception {
        // For example, "  Bid Plan " becomes "Bid Plan", while null, "" or "   " all become
        // "Current Document". Only ensureAnalysisTargetExists below receives this cleaned name.
        var actualDocumentName = documentName != null && !documentName.isBlank()
                ? documentName.trim()
                : "Current Document";

        // Resolves with the optional workspace and destination only; the second and last arguments
        // are always null here.
        var resolved = mcpResolverService.resolveShredContext(workspaceId, null, entityType, entityId, null);
        // The target returned here, not the one inside resolved, is what the document is added to
        // and what the result reports.
        var actualTarget = mcpResolverService.ensureAnalysisTargetExists(resolved, actualDocumentName);
        // Rebuilds the context with the returned target in place of the resolved one and its last
        // component set to null, copying every other component unchanged.
        resolved = new McpResolvedShredContext(
                resolved.executionContext(),
                actualTarget,
                resolved.shreddingService(),
                resolved.intercomEvent(),
                resolved.analysisEvent(),
                null);
        // Receives the rebuilt context together with the caller's documentName and documentContent
        // exactly as supplied.
        var document = mcpShreddingService.addCurrentDocument(resolved, documentName, documentContent);
        // Pairs the new document's id and flow id with the type and id of the target it was added
        // to, which shred_document later accepts.
        return new McpDocumentUploadResult(document.getId(), document.getFlowId(), actualTarget.type(), actualTarget.entityId());
    }

    @PreAuthorize("hasAuthority('ROLE_USER')")
    @McpTool(name = "get_document_status", description = "Get the processing status of a CalviTra document. Use the documentId returned by add_document_content or returned by document upload/listing operations.")
    public McpDocumentStatus getDocumentStatus(
            @McpToolParam(description = "Document id") Integer documentId) {
        // The current user's name scopes the queue lookup, so only queue entries visible to that
        // user are found.
        var username = contextManagerService.getContext().getUsername();
        // When no queue entry exists for this document and user, the call fails with
        // GenericNoContentException instead of returning an empty status.
        var response = documentQueueService.fetchDocumentQueueResponseDtoByNextgenDocumentId(documentId, username)
                .orElseThrow(GenericNoContentException::new);
        // The status is reported as the name of its enum constant.
        return new McpDocumentStatus(documentId, response.getStatus().name());
    }
}
