/*
 * Runs shred and Excel-export jobs as rows in a workflow table that move through states. The start
 * methods validate their input, resolve the context and insert a job. The three process methods
 * are then polled: processDocumentChecks moves jobs from WAITING_FOR_DOCUMENT to STARTING_SHRED
 * once the queued document completes, processShredJobs creates the shred report, and
 * processExportJobs writes the Excel file. Every step guards its work with a state transition. Any
 * exception thrown by a step marks only that job as failed.
 */
package com.calvitra.mcp.service;

import com.calvitra.activitylog.enums.ActivitySourceType;
import com.calvitra.common.ContextManagerService;
import com.calvitra.discovery.dto.ShredOptionsRequest;
import com.calvitra.exception.GenericNoContentException;
import com.calvitra.mcp.config.ConditionalOnMcpEnabled;
import com.calvitra.mcp.dto.McpAnalysisTarget;
import com.calvitra.mcp.dto.McpExecutionContext;
import com.calvitra.mcp.dto.McpResolvedShredContext;
import com.calvitra.mcp.dto.McpWorkflowJob;
import com.calvitra.mcp.enums.McpClientSource;
import com.calvitra.mcp.enums.McpWorkflowState;
import com.calvitra.mcp.exception.McpInvalidContextException;
import com.calvitra.mcp.repository.McpWorkflowJobRepository;
import com.calvitra.nextgen.domain.enums.EntityTypeEnum;
import com.calvitra.nextgen.dto.DocumentEditor;
import com.calvitra.nextgen.dto.NextgenDocument;
import com.calvitra.nextgen.dto.shredding.NewShredRequest;
import com.calvitra.nextgen.service.shredding.ShreddingService;
import com.calvitra.queue.domain.DocumentQueueResponseDto;
import com.calvitra.queue.service.DocumentQueueService;
import com.calvitra.report.ReportType;
import com.calvitra.response.JobStoreStatus;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@RequiredArgsConstructor
@Service
@ConditionalOnMcpEnabled
@Slf4j
public class McpWorkflowService {

    /**
     * Each poll fetches at most 50 jobs in one state. Any others stay where they are until the
     * next poll picks them up.
     */
    private static final int POLL_BATCH_SIZE = 50;

    private final McpResolverService mcpResolverService;
    private final McpShreddingService mcpShreddingService;
    private final ContextManagerService contextManagerService;
    private final DocumentQueueService documentQueueService;
    private final McpWorkflowJobRepository workflowRepository;

    /**
     * The document content is required, and a blank name falls back to "Current Document". The
     * shred name is stored as given, and runShred fills in a blank one later.
     */
    public JobStoreStatus startExportShred(String documentName, String documentContent, Integer workspaceId, Integer dictionaryId, EntityTypeEnum entityType, Integer entityId, String shredName)
            throws Exception {
        if (documentContent == null || documentContent.isBlank()) {
            throw new McpInvalidContextException("Document content cannot be empty");
        }

        String username = contextManagerService.getContext().getUsername();
        String actualDocumentName = (documentName == null || documentName.isBlank())
                ? "Current Document"
                : documentName.trim();

        McpResolvedShredContext resolved = mcpResolverService.resolveShredContext(workspaceId, dictionaryId, entityType, entityId, null);
        // Create/resolve the entity before persisting the document.
        McpAnalysisTarget target = mcpResolverService.ensureAnalysisTargetExists(resolved, actualDocumentName);
        // Rebuilds the context with the target that was just ensured, in place of the one first
        // resolved, and keeps the other fields.
        resolved = new McpResolvedShredContext(resolved.executionContext(), target, resolved.shreddingService(),
                resolved.intercomEvent(), resolved.analysisEvent(), null);
        DocumentEditor document = mcpShreddingService.addCurrentDocument(resolved, actualDocumentName, documentContent);

        // The job starts in WAITING_FOR_DOCUMENT because the stored document still has to finish
        // queue processing before it can be shredded.
        Long workflowId = workflowRepository.insertForShredAndExport(username, resolved.executionContext().workspaceId(), resolved.executionContext().dictionaryId(),
                document.getId(), target.type(), target.entityId(), shredName, McpClientSource.COPILOT);
        return new JobStoreStatus(workflowId, McpWorkflowState.WAITING_FOR_DOCUMENT.name());
    }

    /**
     * The document already exists here, so the job is inserted straight into STARTING_SHRED and
     * skips the document check. Unlike the export path, the shred name is resolved now.
     */
    public JobStoreStatus startShred(Integer documentId, Integer workspaceId, Integer dictionaryId, EntityTypeEnum entityType, Integer entityId, String shredName) throws Exception {
        McpResolvedShredContext resolved = mcpResolverService.resolveShredContext(workspaceId, dictionaryId, entityType, entityId, documentId);
        if (resolved.document() == null) {
            throw new McpInvalidContextException(
                    "A document id is required to shred a document. Provide nextgenDocumentId or add the current document first."
            );
        }
        McpExecutionContext execution = resolved.executionContext();
        String actualShredName = mcpResolverService.resolveShredName(resolved, shredName);
        Long workflowId = workflowRepository.insertForShred(execution.username(), execution.workspaceId(), execution.dictionaryId(), resolved.document().getId(),
                resolved.analysisTarget().type(), resolved.analysisTarget().entityId(), actualShredName, McpClientSource.STANDARD);
        return new JobStoreStatus(workflowId, McpWorkflowState.STARTING_SHRED.name());
    }

    public void processDocumentChecks() {
        runJobsSequentially(workflowRepository.findByStatuses(POLL_BATCH_SIZE, McpWorkflowState.WAITING_FOR_DOCUMENT), this::checkDocument);
    }

    public void processShredJobs() {
        runJobsSequentially(workflowRepository.findByStatuses(POLL_BATCH_SIZE, McpWorkflowState.STARTING_SHRED), this::runShred);
    }

    public void processExportJobs() {
        runJobsSequentially(workflowRepository.findByStatuses(POLL_BATCH_SIZE, McpWorkflowState.STARTING_EXPORT), this::runExport);
    }

    @FunctionalInterface
    private interface WorkflowStep {
        void run(McpWorkflowJob job) throws Exception;
    }

    /**
     * Jobs run one at a time on the calling thread. A failing job is logged and failed with a
     * short reason, and the rest of the batch still runs.
     */
    private void runJobsSequentially(List<McpWorkflowJob> jobs, WorkflowStep step) {
        for (McpWorkflowJob job : jobs) {
            try {
                step.run(job);
            } catch (Exception e) {
                log.error("Failed processing MCP shred/export workflow {}", job.getId(), e);
                workflowRepository.fail(job.getId(), extractExceptionRootCause(e));
            }
        }
    }

    /**
     * Picks a readable failure reason. A non-blank message wins. Otherwise the cause's message is
     * used, so a message-less wrapper around a cause saying "timeout" gives "timeout", and a null
     * cause message gives "null". With no cause at all, toString() is used.
     */
    private static String extractExceptionRootCause(Exception e) {
        if (e.getMessage() != null && !e.getMessage().isBlank()) {
            return e.getMessage();
        } else {
            return e.getCause() == null ? e.toString() : String.valueOf(e.getCause().getMessage());
        }
    }
    private void checkDocument(McpWorkflowJob job) {
        // A missing queue entry throws, and runJobsSequentially then marks the job as failed.
        DocumentQueueResponseDto document = documentQueueService.fetchDocumentQueueResponseDtoByNextgenDocumentId(job.getDocumentId(), job.getUserId())
                .orElseThrow(GenericNoContentException::new);
        switch (document.getStatus().name()) {
            case "COMPLETED" -> workflowRepository.transition(job.getId(), McpWorkflowState.WAITING_FOR_DOCUMENT, McpWorkflowState.STARTING_SHRED, "Starting shred");
            case "FAILED" -> workflowRepository.fail(job.getId(), "Document processing failed");
            // Any other status leaves the job in WAITING_FOR_DOCUMENT, so the next poll checks it
            // again.
            default -> {
            }
        }
    }

    private void runShred(McpWorkflowJob job) throws Exception {
        // Reads the next state before the transition. It decides whether this shred finishes the
        // job or hands a report on to the export step.
        boolean exportAfterShred = job.getNextState() == McpWorkflowState.STARTING_EXPORT;
        // The job is shredded only if it moves from STARTING_SHRED to SHREDDING. A false result
        // skips it without marking it failed.
        if (!workflowRepository.transition(job.getId(), McpWorkflowState.STARTING_SHRED, McpWorkflowState.SHREDDING, "Shredding document")) {
            return;
        }
        // The stored user and workspace are set as the current context before the shredding
        // services are called.
        contextManagerService.initContext(job.getUserId(), job.getWorkspaceId());

        ShreddingService shreddingService = mcpResolverService.resolveShreddingService(job.getEntityType());
        String shredName = resolveShredNameIfBlank(job, shreddingService);

        Integer reportId = shreddingService.createShredReportSync(job.getWorkspaceId(), job.getUserId(),
                new NewShredRequest(job.getEntityId(), job.getDocumentId(), job.getDictionaryId(), null, shredName, mcpResolverService.resolveShredIntercomEvent(job.getEntityType())),
                ActivitySourceType.MCP);
        // For shred-and-export jobs only the report id is saved, for the later export. Otherwise
        // the job is completed with the report.
        if (exportAfterShred) {
            workflowRepository.setReport(job.getId(), reportId);
        } else {
            workflowRepository.completeShred(job.getId(), reportId);
        }
    }

    /**
     * Blank stored names are resolved the same way startShred does it. A resolved context is
     * rebuilt from the job's stored ids, the document is loaded, and resolveShredName is asked for
     * a name with none supplied.
     */
    private String resolveShredNameIfBlank(McpWorkflowJob job, ShreddingService shreddingService) {
        if (job.getShredName() != null && !job.getShredName().isBlank()) {
            return job.getShredName();
        } else {
            McpExecutionContext execution = new McpExecutionContext(job.getUserId(), job.getWorkspaceId(), job.getDictionaryId());
            McpAnalysisTarget target = new McpAnalysisTarget(job.getEntityType(), job.getEntityId(), null);
            NextgenDocument document = mcpResolverService.resolveDocument(execution, target, job.getDocumentId());
            McpResolvedShredContext resolved = new McpResolvedShredContext(execution, target, shreddingService, null, 0, document);
            return mcpResolverService.resolveShredName(resolved, null);
        }
    }

    /**
     * Same pattern as runShred. The job is exported only if it moves from STARTING_EXPORT to
     * EXPORTING, and the file location returned completes it.
     */
    private void runExport(McpWorkflowJob job) throws Exception {
        if (!workflowRepository.transition(job.getId(), McpWorkflowState.STARTING_EXPORT, McpWorkflowState.EXPORTING, "Generating Excel")) {
            return;
        }
        contextManagerService.initContext(job.getUserId(), job.getWorkspaceId());
        ShreddingService shreddingService = mcpResolverService.resolveShreddingService(job.getEntityType());
        String fileUrl = shreddingService.exportToExcelSync(job.getWorkspaceId(), job.getEntityId(), job.getReportId(), ReportType.EXCEL_SIMPLE_SHRED, new ShredOptionsRequest(), job.getUserId(), ActivitySourceType.MCP);
        workflowRepository.complete(job.getId(), fileUrl);
    }

    public McpWorkflowJob get(Long jobId) {
        return workflowRepository.findById(jobId);
    }

    public McpWorkflowJob latestFor(String username) {
        return workflowRepository.findLatestByUser(username);
    }

    /**
     * The checks run in this order: report id, then entity id, then workspace id. A null entity
     * type means MISC_ANALYSIS. The job is inserted directly in STARTING_EXPORT because the report
     * already exists.
     */
    public JobStoreStatus exportShred(Integer workspaceId, EntityTypeEnum entityType, Integer entityId, Integer reportId, McpClientSource source) {
        if (reportId == null) {
            throw new McpInvalidContextException("reportId is required");
        }
        if (entityId == null) {
            throw new McpInvalidContextException("entityId is required");
        }
        if (workspaceId == null) {
            throw new McpInvalidContextException("workspaceId is required");
        }
        String username = contextManagerService.getContext().getUsername();
        EntityTypeEnum actualEntityType = entityType == null ? EntityTypeEnum.MISC_ANALYSIS : entityType;

        Long workflowId = workflowRepository.insertForExport(username, workspaceId, actualEntityType, entityId, reportId, source);
        return new JobStoreStatus(workflowId, McpWorkflowState.STARTING_EXPORT.name());
    }
}
