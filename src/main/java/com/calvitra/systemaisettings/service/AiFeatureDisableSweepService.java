/*
 * Stops AI work for a disabled feature. Proposal outlines are failed in the database and their SSE
 * run gets a FAILED event. Technical alignment analyses are sent a cooperative cancellation, and
 * their status is written directly only when that cancellation is not acknowledged. Every phase,
 * and every item within a phase, catches and logs its own exceptions so the rest of the sweep
 * continues. Outline updates run in a transaction with conditional writes, so rows that changed
 * after the scan are skipped. Analysis fallbacks run when the orchestrator's future completes,
 * which can be after sweepAnalysisWork has returned.
 */
package com.calvitra.systemaisettings.service;

import com.calvitra.llmconfig.model.LlmFeature;
import com.calvitra.proposaloutline.dto.ProposalOutlineEventType;
import com.calvitra.proposaloutline.exception.OutlineErrorCode;
import com.calvitra.proposaloutline.repository.ProposalOutlineRepository;
import com.calvitra.proposaloutline.repository.StaleOutlineCandidate;
import com.calvitra.proposaloutline.service.ProposalOutlineSseService;
import com.calvitra.sse.api.RunReference;
import com.calvitra.technicalalignment.repository.TechnicalAlignmentAnalysisStatusRepository;
import com.calvitra.technicalalignment.service.AnalysisOrchestrationService;

import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Stops in-progress and queued AI work when an administrator disables an AI feature.
 *
 * <p>Each phase is isolated so a failure in one cannot prevent the others from running. Analysis
 * cancellation is requested from the orchestrator; {@code CANCELLED} is set directly only when
 * that cancellation is not acknowledged.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class AiFeatureDisableSweepService {

    private static final String OUTLINE_FLOW_PREFIX = "proposal-outline-";
    /**
     * Written by markAnalysisCancelled and repeated in its log messages.
     */
    private static final String STATUS_CANCELLED = "CANCELLED";
    private static final String CANCELLED_BY_ADMIN_MESSAGE =
            "Cancelled because AI features were disabled by your administrator.";

    private final ProposalOutlineRepository outlineRepository;
    private final ProposalOutlineSseService outlineSseService;
    private final TechnicalAlignmentAnalysisStatusRepository analysisStatusRepository;
    private final AnalysisOrchestrationService orchestrationService;
    @Lazy
    @Autowired
    private TransactionTemplate transactionTemplate;

    /**
     * Cancels in-progress proposal outlines and active technical alignment analyses. Continues
     * with remaining phases if one phase fails.
     */
    public void sweepAnalysisWork() {
        // Each call isolates its own failure, so analyses are still swept if the outline phase
        // throws.
        sweepFeature(LlmFeature.PROPOSAL_OUTLINE);
        sweepFeature(LlmFeature.TECHNICAL_ALIGNMENT);
    }

    /**
     * Applies the disable sweep for one feature.
     *
     * @param feature Feature whose flag was disabled.
     */
    public void sweepFeature(LlmFeature feature) {
        // Every feature other than these two falls to the default branch and does nothing.
        switch (feature) {
            case PROPOSAL_OUTLINE -> runPhase(
                    this::failInFlightOutlines,
                    "in-flight proposal outlines");
            case TECHNICAL_ALIGNMENT -> runPhase(
                    this::cancelInProgressAnalyses,
                    "in-progress technical alignment analyses");
            default -> {
                // Other features have no work to sweep.
            }
        }
    }

    /**
     * Isolates phase failure.
     *
     * @param phase Sweep phase to run.
     * @param description Work targeted by the phase, used in the log.
     */
    private void runPhase(Runnable phase, String description) {
        // Only Exception is caught, so an Error still propagates out of the sweep.
        try {
            phase.run();
        } catch (Exception e) {
            log.error("Disable sweep phase for {} failed: {}", description, e.getMessage(), e);
        }
    }

    /**
     * Fails every non-terminal outline, looking up each one's SSE run before its status is
     * overwritten.
     */
    private void failInFlightOutlines() {
        // The candidates are a snapshot. Each outline can change before it is processed, which is
        // why failOneOutline uses conditional updates.
        List<StaleOutlineCandidate> candidates = outlineRepository.findNonTerminalCandidates();
        log.info("Failing {} in-flight proposal outlines: AI disabled by administrator",
                candidates.size());
        for (StaleOutlineCandidate candidate : candidates) {
            try {
                // A failure for one outline is logged and the loop moves on to the next.
                failOneOutline(candidate);
            } catch (Exception e) {
                log.error("Failed to terminate proposal outline id={}: {}",
                        candidate.outlineId(), e.getMessage(), e);
            }
        }
    }

    /**
     * Persists one disabled-feature failure and then publishes its terminal SSE event.
     *
     * @param candidate Non-terminal outline selected by the scan query.
     */
    private void failOneOutline(StaleOutlineCandidate candidate) {
        Integer outlineId = candidate.outlineId();
        String message = OutlineErrorCode.GENAI_DISABLED.getUserMessage();

        /*
         * The SSE run is looked up before the transaction; the failure is broadcast inside it,
         * and only when the status update still matched the outline.
         */
        Optional<RunReference> sweptAttempt = candidate.currentAttemptRunId() == null
                ? Optional.empty()
                : outlineSseService.runOfOutline(outlineId, candidate.currentAttemptRunId());

        transactionTemplate.executeWithoutResult(tx -> {
            // The row lock is taken before either conditional update, inside the same transaction
            // as the update and the broadcast.
            outlineRepository.lockById(outlineId);
            // With no run id the outline is abandoned by id and workspace. Otherwise failIfOwned
            // also receives the run id the scan saw. Both return the number of rows changed.
            int failed = candidate.currentAttemptRunId() == null
                    ? outlineRepository.abandonUnassociated(outlineId, candidate.workspaceId(),
                            OutlineErrorCode.GENAI_DISABLED.name(), message)
                    : outlineRepository.failIfOwned(outlineId, candidate.workspaceId(),
                            candidate.currentAttemptRunId(),
                            OutlineErrorCode.GENAI_DISABLED.name(), message);
            // Zero rows means the outline left the scanned state. Returning from the callback
            // skips the broadcast and lets the empty transaction commit.
            if (failed == 0) {
                log.info("Skipping outline id={}: it moved on after the scan selected it", outlineId);
                return;
            }
            // The FAILED event is sent only after a successful update, using the run found before
            // the transaction.
            sweptAttempt.ifPresentOrElse(
                    run -> outlineSseService.broadcastToRun(
                            run, ProposalOutlineEventType.FAILED, message),
                    () -> log.info("Swept outline id={} had no SSE attempt to fail", outlineId));
        });
    }

    /**
     * Lists every queued or running analysis and requests cancellation, with a direct database
     * status fallback so no active analysis survives.
     */
    private void cancelInProgressAnalyses() {
        // A snapshot of queued and running ids. A status changed later is caught by the
        // conditional update in markAnalysisCancelled.
        List<Integer> analysisIds = analysisStatusRepository.findActiveAnalysisIds();
        log.info("Cancelling {} queued or running technical alignment analyses: "
                        + "AI disabled by administrator", analysisIds.size());
        for (Integer analysisId : analysisIds) {
            try {
                cancelOneAnalysis(analysisId);
            } catch (Exception e) {
                log.error("Failed to cancel technical alignment analysis id={}: {}",
                        analysisId, e.getMessage(), e);
            }
        }
    }

    /**
     * Requests cooperative cancellation from the analysis orchestrator.
     *
     * @param analysisId Active analysis selected by the scan query.
     */
    private void cancelOneAnalysis(Integer analysisId) {
        // Returns without waiting: the outcome is handled whenever the future completes. A
        // synchronous throw from cancelAnalysis is caught by the loop in cancelInProgressAnalyses.
        orchestrationService.cancelAnalysis(analysisId)
                .whenComplete((cancelled, error) ->
                        handleCancellationOutcome(analysisId, cancelled, error));
    }

    /**
     * Sets the status directly unless the cooperative cancellation was acknowledged.
     *
     * @param analysisId Analysis whose asynchronous cancellation completed.
     * @param cancelled Whether the cooperative cancellation was acknowledged.
     * @param error Cancellation infrastructure failure, when present.
     */
    private void handleCancellationOutcome(Integer analysisId, Boolean cancelled, Throwable error) {
        try {
            // An error is logged but does not stop the fallback. When the future completes
            // exceptionally, cancelled is null, so the check below fails and the status is written
            // directly. The same happens when cancelled is false. Only true skips the fallback.
            if (error != null) {
                log.error("Cancellation of technical alignment analysis id={} failed: {}",
                        analysisId, error.getMessage(), error);
            }
            if (Boolean.TRUE.equals(cancelled)) {
                return;
            }
            markAnalysisCancelled(analysisId);
        } catch (Exception e) {
            log.error("Failed to mark technical alignment analysis id={} as {}: {}",
                    analysisId, STATUS_CANCELLED, e.getMessage(), e);
        }
    }

    /**
     * Performs the direct final-state compare-and-swap only after cooperative cancellation was not
     * acknowledged.
     *
     * @param analysisId Unacknowledged active analysis.
     */
    private void markAnalysisCancelled(Integer analysisId) {
        // The update changes the row only while the analysis is still active. The returned count
        // tells whether it applied.
        int updated = analysisStatusRepository.updateStatusIfActive(
                analysisId, STATUS_CANCELLED, CANCELLED_BY_ADMIN_MESSAGE);
        if (updated == 0) {
            log.info("Skipping analysis id={}: status changed before the sweep applied", analysisId);
        } else {
            log.info("Analysis id={} could not be cancelled through the scheduler; "
                    + "status set to {} directly", analysisId, STATUS_CANCELLED);
        }
    }
}
