/*
 * Exposes feature-flagged endpoints for running extraction prompts against an opportunity, either
 * synchronously or with progress streamed over server-sent events, plus reading the current
 * prompts and exporting a result set as CSV. Each handler first checks the flag, then works out
 * the caller's workspace, and then hands off to PromptExperimentationService. Errors inside a
 * handler's try block are logged and turned into a processing-error response from
 * TechnicalAlignmentValidation, with the exception message appended. The streaming pair is split:
 * one call opens an emitter for the current user, and the other only starts the work and returns
 * at once, echoing the request's connectionId.
 */
package com.calvitra.technicalalignment.controller;

import com.calvitra.activitylog.util.ActivityRequestSource;
import com.calvitra.common.ContextManager;
import com.calvitra.common.service.CsvService;
import com.calvitra.featureflag.FeatureFlag;
import com.calvitra.featureflag.FeatureFlagService;
import com.calvitra.llmusage.LlmCallInitiator;
import com.calvitra.sse.service.EnhancedSseService;
import com.calvitra.technicalalignment.dto.PromptTestRequestDto;
import com.calvitra.technicalalignment.dto.PromptTestResultDto;
import com.calvitra.technicalalignment.dto.TechnicalAlignmentResponse;
import com.calvitra.technicalalignment.helper.TechnicalAlignmentValidation;
import com.calvitra.technicalalignment.service.PromptExperimentationService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@Slf4j
@RestController
@RequestMapping("/api/v1/technical-alignment/prompt-testing")
@RequiredArgsConstructor
public class PromptExperimentationController {

    /**
     * All collaborators are final and injected through the Lombok-generated constructor, so the
     * controller keeps no per-request state of its own.
     */
    private final PromptExperimentationService promptExperimentationService;
    private final TechnicalAlignmentValidation technicalAlignmentValidation;
    private final CsvService csvService;
    private final EnhancedSseService enhancedSseService;
    private final FeatureFlagService featureFlagService;

    /**
     * Every endpoint calls this first and outside its try block, so whatever the flag service does
     * when the flag is off is never caught by the catch-all blocks and turned into a
     * processing-error response.
     */
    private void requireEnabled() {
        featureFlagService.requireEnabled(FeatureFlag.PROMPT_EXPERIMENTATION);
    }

    /**
     * Attributes the LLM calls a test makes to the given workspace, the username in the current
     * request context and the calling request source.
     */
    private static LlmCallInitiator initiatorIn(Integer workspaceId) {
        return LlmCallInitiator.user(
                workspaceId,
                ContextManager.getContext().getUsername(),
                ActivityRequestSource.caller());
    }

    /**
     * Test prompts for a given opportunity and return results
     */
    @PostMapping(value = "/test", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<TechnicalAlignmentResponse<PromptTestResultDto>> testPrompts(
            @Valid @RequestBody PromptTestRequestDto request) {
        requireEnabled();

        // Overwrites any workspaceId the client put in the body with the one from the request
        // context, before anything in the try block can fail.
        request.setWorkspaceId(ContextManager.getContext().getWorkspaceId());

        try {
            // Validate workspace access
            Integer workspaceId = technicalAlignmentValidation.getWorkspaceId();
            // Replaces the context value with the id returned by the workspace access check, so
            // the service only ever sees the validated workspace.
            request.setWorkspaceId(workspaceId);

            log.info("Testing prompts for opportunity {} in workspace {} with batch size {}",
                    request.getOpportunityId(), workspaceId, request.getParagraphBatchSize());

            // Execute prompt testing
            PromptTestResultDto results = promptExperimentationService.testPrompts(request, initiatorIn(workspaceId));

            // The totals logged here are read from the metrics the service returned, not
            // recomputed by the controller.
            log.info("Prompt testing completed for opportunity {}. Extracted {} terms using {} tokens",
                    request.getOpportunityId(),
                    results.getMetrics().getTotalTermsExtracted(),
                    results.getMetrics().getTotalTokens());

            return ResponseEntity.ok(
                    TechnicalAlignmentResponse.success(results, "Prompt testing completed successfully"));

        } catch (Exception e) {
            // Any failure ends here, including from the workspace check, the service call or the
            // completion log above, and its message is passed back to the client in the error
            // text.
            log.error("Error testing prompts for opportunity {}: {}", request.getOpportunityId(), e.getMessage(), e);
            return technicalAlignmentValidation.createProcessingErrorResponse(
                    "Failed to test prompts: " + e.getMessage());
        }
    }

    /**
     * Get current production prompts
     */
    @GetMapping(value = "/current-prompts", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<TechnicalAlignmentResponse<Map<String, String>>> getCurrentPrompts() {
        requireEnabled();

        try {
            // Unlike the other handlers, this one does no workspace check, so the prompts returned
            // do not depend on the caller's workspace.
            log.info("Fetching current production prompts");

            // The map comes straight from the service and is returned unchanged as the response
            // data.
            Map<String, String> prompts = promptExperimentationService.getCurrentPrompts();

            return ResponseEntity.ok(
                    TechnicalAlignmentResponse.success(prompts, "Current prompts retrieved successfully"));

        } catch (Exception e) {
            log.error("Error fetching current prompts: {}", e.getMessage(), e);
            return technicalAlignmentValidation.createProcessingErrorResponse(
                    "Failed to fetch current prompts: " + e.getMessage());
        }
    }

    /**
     * Export test results to CSV format
     * Returns CSV file for download
     */
    @PostMapping("/export-csv")
    public ResponseEntity<String> exportResultsToCsv(
            @Valid @RequestBody PromptTestResultDto results,
            HttpServletRequest request,
            HttpServletResponse response) {
        requireEnabled();

        try {
            log.info("Exporting prompt test results to CSV for opportunity {}", results.getOpportunityId());

            // Convert results to CSV
            String csvContent = promptExperimentationService.convertResultsToCsv(results);

            // Generate filename with timestamp
            String timestamp = LocalDateTime.now().format(
                    DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));
            // For opportunity 42 this gives Prompt_Test_Results_42_ followed by the server's local
            // time in yyyyMMdd_HHmmss form; a null opportunity id is printed as the text null by
            // %d.
            String fileName = String.format("Prompt_Test_Results_%d_%s",
                    results.getOpportunityId(), timestamp);

            // Use CsvService for downloading
            csvService.downloadCsv(csvContent, fileName, request, response);

            // The term count is read after the download call has already been made with the
            // response.
            log.info("Successfully exported CSV for opportunity {} with {} terms",
                    results.getOpportunityId(), results.getExtractedTerms().size());

            // The CSV is delivered through the servlet response handed to CsvService, so this
            // entity carries no body.
            return ResponseEntity.ok().build();

        } catch (IOException e) {
            // IO and other failures get the same 500 with a plain-text body, not the
            // TechnicalAlignmentResponse wrapper the other endpoints use.
            log.error("IO error exporting CSV: {}", e.getMessage(), e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body("Failed to export CSV: " + e.getMessage());
        } catch (Exception e) {
            log.error("Error exporting CSV: {}", e.getMessage(), e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body("Failed to export CSV: " + e.getMessage());
        }
    }

    /**
     * Get opportunity documents for preview
     */
    @GetMapping(value = "/opportunity/{opportunityId}/documents", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<TechnicalAlignmentResponse<Map<String, Object>>> getOpportunityDocuments(
            @PathVariable @NotNull @Positive Integer opportunityId) {
        requireEnabled();

        try {
            // Validate workspace access
            Integer workspaceId = technicalAlignmentValidation.getWorkspaceId();

            log.info("Fetching requirement documents for opportunity {} in workspace {}",
                    opportunityId, workspaceId);

            // Placeholder response indicating the feature exists
            Map<String, Object> documentInfo = Map.of(
                    "opportunityId", opportunityId,
                    "message", "Documents will be loaded during test execution",
                    "featureEnabled", true);

            // The data is built only from the path id and constants, and nothing is loaded, so the
            // workspace check is the only work this endpoint does besides the flag check.
            return ResponseEntity.ok(
                    TechnicalAlignmentResponse.success(documentInfo, "Feature is available"));

        } catch (Exception e) {
            log.error("Error fetching opportunity documents: {}", e.getMessage(), e);
            return technicalAlignmentValidation.createProcessingErrorResponse(
                    "Failed to fetch documents: " + e.getMessage());
        }
    }

    /**
     * Establish SSE connection for streaming prompt testing progress
     */
    @GetMapping(value = "/stream/connect", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    public SseEmitter connectToStream(HttpServletResponse response) {
        requireEnabled();

        // Sets the content type and charset on the raw servlet response before the emitter is
        // created.
        response.setContentType("text/event-stream");
        response.setCharacterEncoding("UTF-8");

        String userId = technicalAlignmentValidation.getCurrentUsername();
        // The workspace id is only logged, and only the username is passed when the connection is
        // created.
        Integer workspaceId = technicalAlignmentValidation.getWorkspaceId();

        log.info("Establishing SSE stream for prompt testing: userId={}, workspaceId={}", userId, workspaceId);

        try {
            // The second argument is always null here, so the connection is keyed only by the
            // current username.
            return enhancedSseService.createConnection(userId, null);
        } catch (IOException e) {
            log.error("Failed to establish SSE connection: userId={}", userId, e);
            // On an IOException the handler still returns an SseEmitter, but one already completed
            // with a generic error, so the client's stream fails instead of the exception escaping
            // the method.
            SseEmitter errorEmitter = new SseEmitter();
            errorEmitter.completeWithError(new IOException("Unable to establish connection"));
            return errorEmitter;
        }
    }

    /**
     * Test prompts with streaming progress updates via SSE
     */
    @PostMapping(value = "/test-stream", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<TechnicalAlignmentResponse<Map<String, Object>>> testPromptsWithStreaming(
            @Valid @RequestBody PromptTestRequestDto request) {
        requireEnabled();

        // The same two-step workspace handling as the synchronous test applies: the context value
        // first, then the validated id.
        request.setWorkspaceId(ContextManager.getContext().getWorkspaceId());

        try {
            // Validate workspace access
            Integer workspaceId = technicalAlignmentValidation.getWorkspaceId();
            request.setWorkspaceId(workspaceId);

            // The connectionId comes from the request body as sent; the controller does not check
            // it against an open stream.
            log.info("Starting streaming prompt test for opportunity {} with connectionId {}",
                    request.getOpportunityId(), request.getConnectionId());

            // Start streaming execution
            promptExperimentationService.testPromptsWithStreaming(request, initiatorIn(workspaceId));

            // Return immediate response
            Map<String, Object> response = Map.of(
                    "status", "started",
                    "opportunityId", request.getOpportunityId(),
                    "connectionId", request.getConnectionId(),
                    "message", "Prompt testing started. Progress will be streamed via SSE.");

            // The reply is sent as soon as the service call returns and holds only status, ids and
            // a message; Map.of rejects null values, so a request without a connectionId ends in
            // the catch block.
            return ResponseEntity.ok(
                    TechnicalAlignmentResponse.success(response, "Prompt testing started"));

        } catch (Exception e) {
            log.error("Error starting streaming prompt test for opportunity {}: {}",
                    request.getOpportunityId(), e.getMessage(), e);
            return technicalAlignmentValidation.createProcessingErrorResponse(
                    "Failed to start prompt testing: " + e.getMessage());
        }
    }
}
