/*
 * Runs on a fixed delay to find Technical Alignment analyses that can no longer finish and marks
 * them failed. Each pass asks the status repository for three groups in turn: orphaned, timed-out,
 * and queued past a grace window. Every hit goes through markAnalysisAsFailed, which updates the
 * status row, clears Quartz tracking and broadcasts a failure event on the analysis's SSE flow, in
 * that order. The service is created only when the enabling property is true or absent.
 */
package com.calvitra.technicalalignment.service;

import com.calvitra.documentstore.db.tables.pojos.TaAnalysisStatus;
import com.calvitra.sse.service.EnhancedSseService;
import com.calvitra.technicalalignment.dto.TaAnalysisEventType;
import com.calvitra.technicalalignment.dto.TechnicalAlignmentErrorCode;
import com.calvitra.technicalalignment.repository.TechnicalAlignmentAnalysisStatusRepository;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Service to detect and handle failed Technical Alignment analyses: orphaned analyses,
 * timed-out analyses and queued analyses whose processing job no longer exists.
 */
@Slf4j
@Service
@ConditionalOnProperty(name = "vtdocs.ta.failure-detection.enabled", havingValue = "true", matchIfMissing = true)
@RequiredArgsConstructor
public class TechnicalAlignmentFailureDetectionService {

    /**
     * Technical text saved with the status row and sent as the event's message field; end users
     * get separate text from TechnicalAlignmentErrorMessageProvider.
     */
    private static final String ORPHANED_ERROR_MESSAGE =
            "Analysis failed: Processing instance died during execution. Job was recovered by failure detection.";
    private static final String ABANDONED_PENDING_ERROR_MESSAGE =
            "Analysis failed: it was queued but its processing job no longer exists.";
    /**
     * Formatted with timeoutHours, e.g. 1 gives "...maximum allowed duration of 1 hours."
     */
    private static final String TIMEOUT_ERROR_MESSAGE =
            "Analysis failed: Processing exceeded maximum allowed duration of %d hours.";

    private final TechnicalAlignmentAnalysisStatusRepository analysisStatusRepository;
    private final EnhancedSseService sseService;

    /**
     * Age threshold handed to the timed-out query; defaults to 1 hour.
     */
    @Value("${vtdocs.ta.timeout-hours:1}")
    private int timeoutHours;

    /**
     * The injected value replaces the initializer; the 10 applies only if the field is never
     * injected.
     */
    @Value("${vtdocs.ta.pending-grace-minutes:10}")
    private int pendingGraceMinutes = 10;

    /**
     * Scheduled task to detect and mark failed analyses.
     * Runs at a configurable interval (default: every 1 minute).
     */
    @Scheduled(fixedDelayString = "${vtdocs.ta.failure-detection.interval-ms:60000}")
    public void detectAndMarkFailedAnalyses() {
        log.debug("Running Technical Alignment failure detection...");
        // The three checks share this one try, so an exception escaping one of them, such as a
        // failed query, skips the checks after it until the next pass; failures for single
        // analyses are caught inside each check.
        try {
            // Detect orphaned analyses (instance died during processing)
            detectOrphanedAnalyses();

            // Detect timed-out analyses (exceeded maximum duration)
            detectTimedOutAnalyses();

            // Detect queued analyses whose processing job no longer exists
            detectAbandonedPendingAnalyses();

        } catch (Exception e) {
            log.error("Error during failure detection: {}", e.getMessage(), e);
        }
    }

    /**
     * Detects analyses that were being processed by instances that no longer exist.
     */
    private void detectOrphanedAnalyses() {
        List<TaAnalysisStatus> orphanedAnalyses = analysisStatusRepository.findOrphanedAnalyses();

        if (orphanedAnalyses.isEmpty()) {
            log.debug("No orphaned analyses detected");
            return;
        }

        log.warn("Detected {} orphaned analyses, marking as FAILED", orphanedAnalyses.size());

        // A per-analysis try keeps one failing row from blocking the rest of the batch.
        for (TaAnalysisStatus status : orphanedAnalyses) {
            try {
                // The boolean result is ignored here, so the INFO line also appears when the row
                // had already finished.
                markAnalysisAsFailed(status, ORPHANED_ERROR_MESSAGE, TechnicalAlignmentErrorCode.PROCESSING_ERROR);
                log.info("Marked orphaned analysis {} as FAILED (was running on instance: {})",
                        status.getTaAnalysesId(),
                        status.getQuartzInstanceName());
            } catch (Exception e) {
                log.error("Error marking orphaned analysis {} as failed: {}",
                        status.getTaAnalysesId(),
                        e.getMessage(), e);
            }
        }
    }

    /**
     * Detects analyses that have been running for longer than the maximum allowed duration.
     */
    private void detectTimedOutAnalyses() {
        List<TaAnalysisStatus> timedOutAnalyses = analysisStatusRepository.findTimedOutAnalyses(timeoutHours);

        if (timedOutAnalyses.isEmpty()) {
            log.debug("No timed-out analyses detected");
            return;
        }

        log.warn("Detected {} timed-out analyses (>{}h), marking as FAILED",
                timedOutAnalyses.size(), timeoutHours);

        // Formatted once per pass because every hit in the batch shares the same limit.
        String errorMessage = String.format(TIMEOUT_ERROR_MESSAGE, timeoutHours);

        for (TaAnalysisStatus status : timedOutAnalyses) {
            try {
                markAnalysisAsFailed(status, errorMessage, TechnicalAlignmentErrorCode.PROCESSING_TIMEOUT);
                log.info("Marked timed-out analysis {} as FAILED (started at: {})",
                        status.getTaAnalysesId(),
                        status.getStartedAt());
            } catch (Exception e) {
                log.error("Error marking timed-out analysis {} as failed: {}",
                        status.getTaAnalysesId(),
                        e.getMessage(), e);
            }
        }
    }

    /**
     * Fails queued analyses whose processing job no longer exists, once they are past the
     * pending grace window.
     */
    private void detectAbandonedPendingAnalyses() {
        // With the default of 10 the query receives a 10-minute Duration; an empty list simply
        // runs no iterations and, unlike the other checks, logs no debug line.
        List<TaAnalysisStatus> abandoned =
                analysisStatusRepository.findAbandonedPendingAnalyses(Duration.ofMinutes(pendingGraceMinutes));

        for (TaAnalysisStatus status : abandoned) {
            try {
                // Logs only when this call made the transition, so a row that finished in the
                // meantime is not reported as failed.
                if (markAnalysisAsFailed(status, ABANDONED_PENDING_ERROR_MESSAGE,
                        TechnicalAlignmentErrorCode.PROCESSING_ERROR)) {
                    log.info("Marked queued analysis {} as FAILED: its job no longer exists", status.getTaAnalysesId());
                }
            } catch (Exception e) {
                log.error("Error marking abandoned queued analysis {} as failed: {}",
                        status.getTaAnalysesId(), e.getMessage(), e);
            }
        }
    }

    /**
     * Marks an analysis status as failed in the database and sends SSE notification.
     *
     * @return whether this call made the transition
     */
    private boolean markAnalysisAsFailed(TaAnalysisStatus status, String errorMessage,
            TechnicalAlignmentErrorCode errorCode) {
        // No row updated means the analysis already finished, so no failure is reported for it.
        if (analysisStatusRepository.markAsFailed(status.getId(), errorMessage) == 0) {
            // Returning false here skips clearing the tracking info and sending the SSE event.
            log.info("Analysis {} finished before failure detection could mark it", status.getTaAnalysesId());
            return false;
        }

        // Clear Quartz tracking info
        analysisStatusRepository.clearQuartzTrackingInfo(status.getTaAnalysesId());

        // Send SSE notification with error code for user-friendly messaging
        sendFailureNotification(status.getTaAnalysesId(), errorMessage, errorCode);

        // Reached only after tracking was cleared and the event was broadcast; an exception from
        // either step propagates to the caller's per-analysis catch with the row already marked
        // failed.
        return true;
    }

    /**
     * Sends failure notification via SSE with user-friendly message.
     */
    private void sendFailureNotification(Integer analysisId, String errorMessage,
                                          TechnicalAlignmentErrorCode errorCode) {
        // Get user-friendly message based on error code
        String userMessage = TechnicalAlignmentErrorMessageProvider.getUserFriendlyMessage(errorCode);

        // Create message data for SSE
        Map<String, String> messageData = Map.of(
            "message", errorMessage,
            "title", "Analysis Failed",
            "eventType", TaAnalysisEventType.ANALYSIS_FAILED.getValue(),
            "userMessage", userMessage,
            "errorCode", errorCode.getCode()
        );

        // Create correlation ID for SSE flow
        String correlationId = "ta-analysis-" + analysisId;

        // Send failure notification to the analysis's flow
        sseService.broadcastToFlow(correlationId, TaAnalysisEventType.ANALYSIS_FAILED.getValue(), messageData);

        // Events go to the flow named "ta-analysis-" plus the id, e.g. analysis 42 uses
        // "ta-analysis-42"; the payload carries the stored technical message, the user text and
        // the code.
        log.debug("Sent failure notification for analysis {} to flow {}, errorCode: {}",
                analysisId, correlationId, errorCode.getCode());
    }

    /**
     * Gets the configured timeout in hours.
     */
    public int getTimeoutHours() {
        // Exposes the same hour limit that the timed-out check and its message use.
        return timeoutHours;
    }
}
