/*
 * Technical-alignment analyses of an owner's documents (an opportunity or a misc analysis) against
 * contracts. A client opens a stream first (GET /analysis/stream/connect; its "connected" event
 * carries the connection id), starts the analysis with that id as operationId, and follows the
 * analysis's events on that stream or, later, on the analysis's own stream. Once it has run, the
 * analysis's terms and categories are read. Requests are checked and answered through
 * TechnicalAlignmentValidation, the analysis is started by AnalysisOrchestrationService and its
 * results are read from TechnicalAlignmentQueryRepository, all within the caller's workspace.
 */
package com.calvitra.technicalalignment.controller;

import com.calvitra.activitylog.util.ActivityRequestSource;
import com.calvitra.documentstore.db.enums.TaOwnerType;
import com.calvitra.documentstore.db.tables.pojos.TaAnalyses;
import com.calvitra.llmconfig.exception.LlmFeatureNotConfiguredException;
import com.calvitra.sse.service.EnhancedSseService;
import com.calvitra.technicalalignment.dto.CreateAnalysisRequest;
import com.calvitra.technicalalignment.dto.StartAnalysisRequestDto;
import com.calvitra.technicalalignment.dto.TechnicalAlignmentResponse;
import com.calvitra.technicalalignment.helper.TechnicalAlignmentValidation;
import com.calvitra.technicalalignment.model.HitData;
import com.calvitra.technicalalignment.repository.TechnicalAlignmentQueryRepository;
import com.calvitra.technicalalignment.service.AnalysisOrchestrationService;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * Each endpoint takes the workspace and username from the validation helper and never from the
 * request body; the start request has no workspace field at all.
 */
@RestController
@RequestMapping("/api/v1/technical-alignment")
@RequiredArgsConstructor
public class TechnicalAlignmentController {

    private final AnalysisOrchestrationService analysisOrchestrationService;
    private final TechnicalAlignmentQueryRepository queryRepository;
    /**
     * Its check methods return null when a request passes and a ready error response otherwise,
     * which is why each check below is followed by a null test.
     */
    private final TechnicalAlignmentValidation technicalAlignmentValidation;
    private final EnhancedSseService enhancedSseService;

    /** A stream for the caller; the analysis started with its connection id reports to it. */
    @GetMapping(value = "/analysis/stream/connect", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    public SseEmitter connectToStream(HttpServletResponse response) throws IOException {
        // The content type and UTF-8 encoding are set on the servlet response directly, before the
        // emitter is returned, so event text is written as UTF-8.
        response.setContentType(MediaType.TEXT_EVENT_STREAM_VALUE);
        response.setCharacterEncoding("UTF-8");
        // Null is passed where the per-analysis stream passes its stream key. The connection id
        // this stream announces is what the client later sends as operationId.
        return enhancedSseService.createConnection(technicalAlignmentValidation.getCurrentUsername(), null);
    }

    /** The stream of an analysis of the caller's workspace, replaying its events after Last-Event-ID. */
    @GetMapping(value = "/analysis/{analysisId}/stream/connect", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    public SseEmitter connectToAnalysisStream(@PathVariable Integer analysisId,
                                              @RequestHeader(value = "Last-Event-ID", required = false) String lastEventId,
                                              HttpServletResponse response) throws IOException {
        // Any non-null result of the workspace check, whatever it holds, becomes a bare 404. The
        // check runs before any stream header is set, so a refused caller gets no stream.
        if (technicalAlignmentValidation.validateAnalysisWorkspace(analysisId) != null) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND);
        }
        response.setContentType(MediaType.TEXT_EVENT_STREAM_VALUE);
        response.setCharacterEncoding("UTF-8");
        // The stream key is built from the id, for example analysis 42 gives "ta-analysis-42".
        // Without a Last-Event-ID header, lastEventId is null.
        return enhancedSseService.createConnectionWithReplay(technicalAlignmentValidation.getCurrentUsername(),
                "ta-analysis-" + analysisId, lastEventId);
    }

    @PostMapping(value = "/analysis", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<TechnicalAlignmentResponse<Object>> startAnalysis(@RequestBody CreateAnalysisRequest request) {
        // A non-null result is returned to the client unchanged, and nothing else runs.
        ResponseEntity<TechnicalAlignmentResponse<Object>> invalid = technicalAlignmentValidation.validateAndSanitizeRequest(request);
        if (invalid != null) {
            return invalid;
        }
        Integer workspaceId = technicalAlignmentValidation.getWorkspaceId();
        // The owner type is upper-cased to match the enum literal, so "opportunity" becomes
        // OPPORTUNITY. Only opportunities get the archive check; other owner types skip it.
        TaOwnerType ownerType = TaOwnerType.lookupLiteral(request.getOwnerType().toUpperCase());
        if (ownerType == TaOwnerType.OPPORTUNITY) {
            ResponseEntity<TechnicalAlignmentResponse<Object>> archived =
                    technicalAlignmentValidation.checkOpportunityNotArchived(request.getOwnerId(), workspaceId);
            if (archived != null) {
                return archived;
            }
        }
        // The lock check comes after the archive check. A locked owner gets the helper's locked
        // response, and no analysis is started.
        if (technicalAlignmentValidation.isEntityLocked(ownerType, request.getOwnerId(), workspaceId)) {
            return technicalAlignmentValidation.createEntityLockedResponse();
        }
        try {
            // The owner type is passed as the client's original string, not the enum. operationId
            // ties the run's events to the stream the client opened with connect.
            TaAnalyses analysis = analysisOrchestrationService.startAnalysis(StartAnalysisRequestDto.builder()
                    .ownerType(request.getOwnerType())
                    .ownerId(request.getOwnerId())
                    .workspaceId(workspaceId)
                    .username(technicalAlignmentValidation.getCurrentUsername())
                    .name(request.getName())
                    .contractIds(request.getContractIds())
                    .documentIds(request.getDocumentIds())
                    .operationId(request.getOperationId())
                    .requestSource(ActivityRequestSource.caller())
                    .build());
            // The body carries only the new analysis id under "analysisId". The client needs it
            // for the analysis stream and for reading terms and categories.
            return ResponseEntity.ok(TechnicalAlignmentResponse.success(
                    Map.of("analysisId", analysis.getId()), "Analysis started"));
        } catch (LlmFeatureNotConfiguredException e) {
            // This exception is caught before the generic RuntimeException handler and rethrown.
            // Without this, it would be turned into the helper's error response instead of
            // reaching handling outside this controller.
            throw e;
        } catch (RuntimeException e) {
            // The format arguments fill the message, for example "start analysis for opportunity
            // 7".
            return technicalAlignmentValidation.handleRuntimeException(e, "start analysis for %s %d",
                    request.getOwnerType(), request.getOwnerId());
        }
    }

    /** The analysis's terms with their categories, frequencies and contract hits. */
    @GetMapping(value = "/analysis/{analysisId}/terms", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<TechnicalAlignmentResponse<List<HitData>>> getTerms(@PathVariable Integer analysisId) {
        // validateAndExecute runs the supplier only after the analysis id passes its check. The
        // query is still limited to the caller's workspace. An empty list gives a "No terms found"
        // response rather than an error.
        return technicalAlignmentValidation.validateAndExecute(analysisId, () -> technicalAlignmentValidation.buildResponseOrEmpty(
                queryRepository.getRawHitDataWithFrequencyCounts(analysisId, technicalAlignmentValidation.getWorkspaceId()),
                List::isEmpty, "Terms retrieved successfully", "No terms found for this analysis"));
    }

    /** The number of distinct terms of each category of the analysis. */
    @GetMapping(value = "/analysis/{analysisId}/categories", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<TechnicalAlignmentResponse<Map<String, Integer>>> getCategories(@PathVariable Integer analysisId) {
        // This follows the same pattern as the terms read. Emptiness is tested with Map::isEmpty,
        // so an analysis with no categories gets the "No categories found" message.
        return technicalAlignmentValidation.validateAndExecute(analysisId, () -> technicalAlignmentValidation.buildResponseOrEmpty(
                queryRepository.getCategoriesTermHitCounts(analysisId, technicalAlignmentValidation.getWorkspaceId()),
                Map::isEmpty, "Categories retrieved successfully", "No categories found for this analysis"));
    }
}
