/*
 * Starts, cancels and queries technical alignment analyses. startAnalysis validates the request
 * and saves an analysis row holding a JSON snapshot of the requested contracts. It then links
 * documents, ties the client's SSE operation to the new id and writes a PENDING status row tagged
 * with this instance. Only then does it hand the id to the Quartz-backed scheduler and record an
 * activity event, so the FAILED handling can find that status row. Cancellation asks the scheduler
 * first and touches the status row and run recorder only on success; the read-only queries turn
 * scheduler errors into neutral defaults.
 */
package com.calvitra.technicalalignment.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.activitylog.dto.ActivityEvent;
import com.calvitra.activitylog.enums.ActionType;
import com.calvitra.activitylog.enums.ActivityEntityType;
import com.calvitra.activitylog.enums.ActivityEventDescription;
import com.calvitra.activitylog.enums.SubArea;
import com.calvitra.activitylog.service.ActivityLogService;
import com.calvitra.common.service.InstanceInfoProvider;
import com.calvitra.documentstore.db.enums.TaOwnerType;
import com.calvitra.documentstore.db.tables.pojos.TaAnalyses;
import com.calvitra.documentstore.db.tables.pojos.TaAnalysisStatus;
import com.calvitra.llmconfig.model.LlmFeature;
import com.calvitra.llmconfig.service.LlmFeatureProviderResolver;
import com.calvitra.llmusage.LlmCallSource;
import com.calvitra.sse.service.EnhancedSseService;
import com.calvitra.technicalalignment.dto.StartAnalysisRequestDto;
import com.calvitra.technicalalignment.dto.TaContractDto;
import com.calvitra.technicalalignment.repository.TechnicalAlignmentAnalysisRepository;
import com.calvitra.technicalalignment.repository.TechnicalAlignmentAnalysisStatusRepository;
import com.calvitra.technicalalignment.repository.TechnicalAlignmentContractRepository;

import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jooq.JSONB;
import org.quartz.JobKey;
import org.quartz.SchedulerException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class AnalysisOrchestrationService {
    
    /**
     * Shared with the terminal-status check in updateAnalysisStatus; the other statuses in this
     * class are plain string literals.
     */
    public static final String FAILED = "FAILED";

    private final TechnicalAlignmentAnalysisRepository analysisRepository;
    private final TechnicalAlignmentAnalysisStatusRepository analysisStatusRepository;
    private final TechnicalAlignmentContractRepository contractRepository;
    private final ObjectMapper objectMapper;
    private final InstanceInfoProvider instanceInfoProvider;
    private final EnhancedSseService sseService;
    private final TechnicalAlignmentSchedulerService schedulerService;
    private final ActivityLogService activityLogService;
    private final LlmFeatureProviderResolver llmFeatureProviderResolver;

    /**
     * Starts a technical alignment analysis by creating the necessary database records and
     * scheduling the analysis to run via Quartz.
     */
    public TaAnalyses startAnalysis(StartAnalysisRequestDto request) {
        // This check comes before any request validation, so it applies even to a null or invalid
        // request.
        llmFeatureProviderResolver.requireConfigured(LlmFeature.TECHNICAL_ALIGNMENT);
        // These IllegalArgumentExceptions are thrown before the try block, so callers get them as
        // they are rather than wrapped in RuntimeException. An empty contractIds array passes;
        // only null is rejected.
        if (request == null) {
            throw new IllegalArgumentException("Analysis request cannot be null");
        }
        if (request.getOwnerType() == null || request.getOwnerType().trim().isEmpty()) {
            throw new IllegalArgumentException("Owner type cannot be null or empty");
        }
        if (request.getOwnerId() == null) {
            throw new IllegalArgumentException("Owner ID cannot be null");
        }
        if (request.getWorkspaceId() == null) {
            throw new IllegalArgumentException("Workspace ID cannot be null");
        }
        if (request.getContractIds() == null) {
            throw new IllegalArgumentException("Contract IDs cannot be null");
        }
        if (request.getName() == null || request.getName().trim().isEmpty()) {
            throw new IllegalArgumentException("Analysis name cannot be null or empty");
        }
        if (request.getUsername() == null || request.getUsername().trim().isEmpty()) {
            throw new IllegalArgumentException("Username cannot be null or empty");
        }

        log.info("Starting technical alignment analysis '{}' for owner {}/{} against {} contracts",
                request.getName(), request.getOwnerType(), request.getOwnerId(),
                request.getContractIds().length);

        // Declared outside the try so the SchedulerException handler can mark the saved analysis
        // FAILED.
        TaAnalyses savedAnalysis = null;
        try {
            // Create analysis entity
            TaAnalyses analysis = createAnalysisRecord(request);
            // The returned entity supplies the generated id used for document links, SSE
            // association, the status row and scheduling.
            savedAnalysis = analysisRepository.create(analysis);

            // Update analysis with document IDs if present
            updateAnalysisDocumentIds(savedAnalysis.getId(), request.getDocumentIds());

            // Associate SSE connection with the analysis's flow, on which its events are broadcast
            sseService.associateSseConnectionWithFlowId(request.getOperationId(), "ta-analysis-" + savedAnalysis.getId());

            // Create initial status record WITH instance information
            createInitialStatus(savedAnalysis);

            // Check SSE connection status
            if (request.getOperationId() != null && !request.getOperationId().trim().isEmpty()) {
                // The readiness check only logs, and the analysis is scheduled whether or not the
                // connection exists. The association call above runs even when operationId is null
                // or blank.
                boolean sseReady = sseService.isConnectionReady(request.getOperationId());
                if (sseReady) {
                    log.info("SSE connection {} verified for analysis {}", request.getOperationId(), savedAnalysis.getId());
                } else {
                    log.warn("SSE connection {} not found for analysis {} - client may have disconnected",
                            request.getOperationId(), savedAnalysis.getId());
                }
            }

            // Schedule the analysis via Quartz
            scheduleAnalysisViaQuartz(savedAnalysis);

            // Recorded only after scheduling succeeds; a failure here goes to the generic catch,
            // so the analysis stays scheduled and its status is left as it is.
            recordAnalysisCreatedEvent(request, savedAnalysis);

            return savedAnalysis;

        } catch (SchedulerException e) {
            // In this block only scheduleAnalysisViaQuartz throws SchedulerException, so by then
            // the analysis and its PENDING status row exist, and the status becomes FAILED with a
            // completion time.
            log.error("Error scheduling analysis via Quartz: {}", e.getMessage(), e);
            if (savedAnalysis != null) {
                updateAnalysisStatus(savedAnalysis.getId(), FAILED);
            }
            throw new RuntimeException("Failed to schedule analysis", e);
        } catch (Exception e) {
            // Any other failure, for example contract JSON serialisation or a repository error, is
            // wrapped without touching the status row, so a row already saved keeps the status it
            // had.
            log.error("Error starting analysis: {}", e.getMessage(), e);
            throw new RuntimeException("Failed to start analysis", e);
        }
    }

    /**
     * Check if an analysis is in progress for the given owner.
     */
    public Optional<TaAnalyses> getAnalysisInProgress(Integer workspaceId, TaOwnerType ownerType, Integer ownerId) {
        // The argument order differs from this method's: the repository takes owner type, owner
        // id, then workspace id.
        return analysisStatusRepository.findAnalysisInProgressForOwner(ownerType, ownerId, workspaceId);
    }

    /**
     * Returns an already completed future, so nothing runs asynchronously here. False means either
     * nothing was cancelled or the scheduler failed.
     */
    public CompletableFuture<Boolean> cancelAnalysis(Integer analysisId) {
        log.info("Cancelling analysis {}", analysisId);

        try {
            boolean cancelled = schedulerService.cancelAnalysis(analysisId);
            if (cancelled) {
                // The status change and the run recorder run only after the scheduler confirms
                // cancellation, and the recorder is told CANCELLED even when markCancelled changed
                // no row.
                markCancelled(analysisId);
                runRecorder.finish(analysisId, TaAnalysisRunRecorder.Outcome.CANCELLED);
            }
            return CompletableFuture.completedFuture(cancelled);
        } catch (SchedulerException e) {
            log.error("Error cancelling analysis {}: {}", analysisId, e.getMessage(), e);
            return CompletableFuture.completedFuture(false);
        }
    }

    /**
     * Mark the row CANCELLED only when it is still active. When 0 rows are modified the status has
     * already moved on and the late cancellation is ignored.
     */
    private void markCancelled(Integer analysisId) {
        // Unlike updateAnalysisStatus, this update is conditional, so a cancellation that arrives
        // after the status stopped being active does not overwrite it.
        int updated = analysisStatusRepository.updateStatusIfActive(analysisId, "CANCELLED", null);
        if (updated == 0) {
            log.info("Skipping analysis {}: status already moved on before the cancellation applied", analysisId);
        } else {
            log.info("Updated analysis {} status to CANCELLED", analysisId);
        }
    }

    /**
     * Create the analysis record.
     */
    private TaAnalyses createAnalysisRecord(StartAnalysisRequestDto request) throws Exception {
        TaAnalyses analysis = new TaAnalyses();
        // The owner type is upper-cased before the lookup, so "proposal" and "PROPOSAL" map to the
        // same enum literal.
        analysis.setOwnerType(TaOwnerType.lookupLiteral(request.getOwnerType().toUpperCase()));
        analysis.setOwnerId(request.getOwnerId());
        analysis.setWorkspaceId(request.getWorkspaceId());
        analysis.setName(request.getName());
        // The count is of requested ids, not contracts found; three ids where one lies outside the
        // workspace still read "3 contracts".
        analysis.setDescription("Technical alignment analysis for " + request.getContractIds().length + " contracts");
        analysis.setCreatedBy(request.getUsername());
        // Stored as the name of the resolved LlmCallSource rather than the raw request string.
        analysis.setRequestSource(LlmCallSource.of(request.getRequestSource()).name());

        // Fetch the requested contracts within the workspace and store them as JSON
        List<TaContractDto> contracts = contractRepository.findContractsById(
                Arrays.stream(request.getContractIds()).toList(), request.getWorkspaceId());
        // Contracts are fetched by id within the request's workspace and serialised, so the
        // analysis keeps its own snapshot. A Jackson failure propagates to the generic catch in
        // startAnalysis.
        String contractsJson = objectMapper.writeValueAsString(contracts);
        analysis.setContracts(JSONB.jsonb(contractsJson));

        return analysis;
    }

    /**
     * Record a creation event for the new analysis in the activity log.
     */
    private void recordAnalysisCreatedEvent(StartAnalysisRequestDto request, TaAnalyses analysis) {
        // Maps the stored owner type to the activity area and owner entity type, so the event is
        // filed under the analysis's owner.
        var resolved = TaOwnerTypeActivityMapper.resolve(analysis.getOwnerType());
        activityLogService.record(ActivityEvent.builder()
                .actor(request.getUsername())
                .workspace(request.getWorkspaceId())
                .area(resolved.area())
                .subArea(SubArea.TECHNICAL_ALIGNMENT)
                .action(ActionType.CREATE)
                .describedAs(ActivityEventDescription.TECHNICAL_ALIGNMENT_CREATE, request.getName())
                .entity(ActivityEntityType.TECHNICAL_ALIGNMENT, analysis.getId())
                .owner(resolved.entityType(), analysis.getOwnerId())
                .build());
    }

    // Held via lazy field injection, so it is not part of the generated constructor.
    @Autowired
    @Lazy
    private TaAnalysisRunRecorder runRecorder;

    /**
     * Update the analysis with the saved document IDs from the initial request.
     */
    private void updateAnalysisDocumentIds(Integer analysisId, Integer[] documentIds) {
        // A null or empty array links nothing and logs nothing.
        if (documentIds != null && documentIds.length > 0) {
            analysisRepository.linkDocumentsToAnalysis(analysisId, Arrays.asList(documentIds));
            log.info("Linked {} documents to analysis {}", documentIds.length, analysisId);
        }
    }

    /**
     * Create the initial analysis status record with instance information.
     */
    private void createInitialStatus(TaAnalyses analysis) {
        TaAnalysisStatus status = new TaAnalysisStatus();
        status.setTaAnalysesId(analysis.getId());
        // Every analysis starts as PENDING with startedAt set to now; completedAt is filled only
        // when a terminal status is written.
        status.setProcessingStatus("PENDING");
        status.setStartedAt(OffsetDateTime.now());
        status.setCompletedAt(null); // Explicitly set to null
        
        // Record the instance that processes this analysis
        status.setProcessingInstanceId(instanceInfoProvider.getInstanceId());
        
        analysisStatusRepository.create(status);
        
        log.info("Created initial status for analysis {} on instance {}", 
                analysis.getId(), instanceInfoProvider.getInstanceId());
    }

    /**
     * Schedule the analysis via Quartz.
     */
    private void scheduleAnalysisViaQuartz(TaAnalyses analysis) throws SchedulerException {
        // The job key is only logged; everything else in this class identifies the job by analysis
        // id.
        JobKey jobKey = schedulerService.scheduleAnalysis(analysis.getId());
        log.info("Scheduled analysis {} via Quartz with job key {}", analysis.getId(), jobKey);
    }

    /**
     * Update analysis status in the database.
     */
    private void updateAnalysisStatus(Integer analysisId, String status) {
        // Reads the full status row, changes it and writes it back, replacing whatever status is
        // stored. Only COMPLETED, FAILED and CANCELLED set completedAt; "FAILED" sets it to now,
        // while "PENDING" leaves it unchanged.
        Optional<TaAnalysisStatus> existingStatus = analysisStatusRepository.findStatusByAnalysisId(analysisId);

        if (existingStatus.isPresent()) {
            TaAnalysisStatus analysisStatus = existingStatus.get();
            analysisStatus.setProcessingStatus(status);
            if ("COMPLETED".equals(status) || FAILED.equals(status) || "CANCELLED".equals(status)) {
                analysisStatus.setCompletedAt(OffsetDateTime.now());
            }
            analysisStatusRepository.update(analysisStatus);
            log.info("Updated analysis {} status to {}", analysisId, status);
        } else {
            // No row is created when none exists, so the requested status is dropped after the
            // warning.
            log.warn("Could not find status record for analysis {}", analysisId);
        }
    }

    /**
     * Get count of running analyses via Quartz.
     */
    public int getRunningAnalysesCount() {
        try {
            return schedulerService.getRunningAnalysesCount();
        } catch (SchedulerException e) {
            log.error("Error getting running analyses count: {}", e.getMessage(), e);
            // A scheduler error yields 0, which callers cannot tell apart from no running
            // analyses.
            return 0;
        }
    }

    /**
     * Check if an analysis is currently scheduled or running via Quartz.
     */
    public boolean isAnalysisRunning(Integer analysisId) {
        try {
            // Jobs that are scheduled but not yet started count as running. The second query is
            // skipped when the first returns true, and a scheduler error yields false.
            return schedulerService.isAnalysisScheduled(analysisId) || schedulerService.isAnalysisRunning(analysisId);
        } catch (SchedulerException e) {
            log.error("Error checking if analysis {} is running: {}", analysisId, e.getMessage(), e);
            return false;
        }
    }
}
