/*
 * Runs a fixed-delay sweep that fails proposal outlines left too long in one processing status and
 * tells the attempt's SSE run about it. Each sweep reads the database time once and derives two
 * cutoffs: a short one for machine-driven statuses and a longer one for statuses waiting on a
 * person. It then scans status by status. Each candidate is re-checked and failed in its own
 * transaction through a conditional repository update, and only an update that hits a row sends
 * the FAILED event through ProposalOutlineSseService.
 */
package com.calvitra.proposaloutline.service;

import com.calvitra.proposaloutline.dto.OutlineStage;
import com.calvitra.proposaloutline.dto.ProcessingStatus;
import com.calvitra.proposaloutline.dto.ProposalOutlineEventType;
import com.calvitra.proposaloutline.exception.OutlineErrorCode;
import com.calvitra.proposaloutline.repository.ProposalOutlineRepository;
import com.calvitra.proposaloutline.repository.StaleOutlineCandidate;
import com.calvitra.sse.api.RunReference;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Scheduled background job that fails proposal outlines stuck in an in-flight
 * status past the stuck threshold, or left waiting for clarification or review
 * past the expiry.
 *
 * <p>Each reaped outline is marked failed with a sanitized error message, and the
 * run of its current attempt, if any, receives a {@code FAILED} event.
 *
 * <p>Configuration (application properties):
 * <ul>
 *   <li>{@code proposal.outline.reaper.interval-ms} — fixed delay
 *       between runs (default {@code 300000}, 5 min).</li>
 *   <li>{@code proposal.outline.reaper.stuck-threshold-minutes} —
 *       how long an outline can stay in an in-flight status
 *       before being considered stuck (default {@code 30}).</li>
 *   <li>{@code proposal.outline.reaper.clarification-expiry-hours} —
 *       how long an outline can wait for clarification or review
 *       (default {@code 24}).</li>
 * </ul>
 */
@Slf4j
@Component
public class ProposalOutlineStaleReaper {

    /**
     * Error code shared by every machine-driven status; the waiting statuses use their own codes.
     */
    private static final OutlineErrorCode ABANDONED = OutlineErrorCode.GENERATION_ABANDONED;

    /**
     * Stored on the outline and sent as the FAILED event's message when a machine-driven status is
     * reaped.
     */
    private static final String STUCK_MESSAGE =
            "Generation timed out and was stopped automatically. Please retry.";

    private static final String CLARIFICATION_EXPIRED_MESSAGE =
            "Clarification expired \u2014 generation was cancelled. Please regenerate.";

    private static final String GATE_EXPIRED_MESSAGE =
            "Review expired \u2014 generation was cancelled. Please regenerate.";

    private final ProposalOutlineRepository outlineRepository;
    private final ProposalOutlineSseService sseService;
    /**
     * Built from the platform manager with default settings; the scheduled sweep calls it outside
     * any transaction, so each reapOne runs in a transaction of its own.
     */
    private final TransactionTemplate transactionTemplate;

    /**
     * Minutes before database time; with the default of 30, an in-flight status last touched more
     * than 30 minutes ago counts as stuck.
     */
    @Value("${proposal.outline.reaper.stuck-threshold-minutes:30}")
    private int stuckThresholdMinutes;

    /** Deadline for outlines paused for clarification or review. */
    @Value("${proposal.outline.reaper.clarification-expiry-hours:24}")
    private int clarificationExpiryHours;

    public ProposalOutlineStaleReaper(ProposalOutlineRepository outlineRepository,
                                      ProposalOutlineSseService sseService,
                                      PlatformTransactionManager transactionManager) {
        this.outlineRepository = outlineRepository;
        this.sseService = sseService;
        this.transactionTemplate = new TransactionTemplate(transactionManager);
    }

    /**
     * Periodically fail outlines that are stuck or have waited past their expiry.
     *
     * <p>Each candidate is reaped in its own transaction by {@link #reapOne}.
     * Per-candidate exceptions are caught so one bad candidate cannot abort reaping
     * for the rest of the batch.
     */
    @Scheduled(fixedDelayString = "${proposal.outline.reaper.interval-ms:300000}")
    public void reapStaleGenerations() {
        log.debug("Running proposal outline stale reaper...");

        // Cutoffs are taken from the database clock, read once for the whole sweep.
        OffsetDateTime dbNow = outlineRepository.databaseNow();
        // With the defaults, a database time of 10:00 gives a stuck cutoff of 09:30 and a waiting
        // cutoff of 10:00 on the previous day.
        OffsetDateTime stuckCutoff = dbNow.minusMinutes(stuckThresholdMinutes);

        // Each call scans one status. An exception from the scan itself is not caught in
        // reapStatus, so it ends this sweep before the later statuses, which the next scheduled
        // run scans again.
        reapStatus(ProcessingStatus.IN_PROGRESS, stuckCutoff, STUCK_MESSAGE, ABANDONED);
        reapStatus(ProcessingStatus.PENDING, stuckCutoff, STUCK_MESSAGE, ABANDONED);

        // A clarification is a deliberate pause, so it is reaped on the expiry deadline.
        OffsetDateTime clarificationCutoff = dbNow.minusHours(clarificationExpiryHours);
        reapStatus(ProcessingStatus.AWAITING_CLARIFICATION, clarificationCutoff,
                CLARIFICATION_EXPIRED_MESSAGE, OutlineErrorCode.CLARIFICATION_EXPIRED);

        reapStatus(ProcessingStatus.CLASSIFYING, stuckCutoff, STUCK_MESSAGE, ABANDONED);
        reapStatus(ProcessingStatus.EXTRACTING, stuckCutoff, STUCK_MESSAGE, ABANDONED);
        reapStatus(ProcessingStatus.GENERATING, stuckCutoff, STUCK_MESSAGE, ABANDONED);

        // Review gates also wait on a human, so they share the expiry deadline.
        reapStatus(ProcessingStatus.AWAITING_TYPE_REVIEW, clarificationCutoff,
                GATE_EXPIRED_MESSAGE, OutlineErrorCode.GATE_EXPIRED);
        reapStatus(ProcessingStatus.AWAITING_REQ_REVIEW, clarificationCutoff,
                GATE_EXPIRED_MESSAGE, OutlineErrorCode.GATE_EXPIRED);
    }

    /**
     * Sweeps one status against a cutoff and fails each candidate that is still stale.
     */
    private void reapStatus(ProcessingStatus status, OffsetDateTime cutoff,
                            String errorMessage, OutlineErrorCode errorCode) {
        // The repository matches on the database string form of the status, selecting rows older
        // than the given cutoff.
        List<StaleOutlineCandidate> candidates =
                outlineRepository.findStaleCandidatesByStatus(status.toDbString(), cutoff);

        for (StaleOutlineCandidate candidate : candidates) {
            try {
                // reapOne returns false when the row moved on, and it logs that case itself, so
                // only actual reaps are logged here at warn level.
                if (reapOne(candidate, status, cutoff, errorMessage, errorCode)) {
                    log.warn("Reaped stale proposal outline id={} (status was {}, cutoff={})",
                            candidate.outlineId(), status, cutoff);
                }
            } catch (Exception e) {
                log.error("Failed to reap stale proposal outline id={} (status was {}): {}",
                        candidate.outlineId(), status, e.getMessage(), e);
            }
        }
    }

    /**
     * The stage a resume should rerun — or {@code null}.
     *
     * <p>Only a candidate with an attempt can be resumed; the stage is taken from the
     * status the scan read.
     */
    private String resumableStageOf(StaleOutlineCandidate candidate, ProcessingStatus scannedStatus) {
        // Without an attempt there is nothing to resume, whatever the scanned status.
        if (candidate.currentAttemptRunId() == null) {
            return null;
        }
        // When forInFlightStatus has no stage for the scanned status, the result is null as well.
        return OutlineStage.forInFlightStatus(scannedStatus).map(OutlineStage::name).orElse(null);
    }

    /**
     * Reaps one stale candidate in its own transaction. The conditional update in
     * {@link ProposalOutlineRepository#failStaleCandidate} only fails the outline if it
     * is still stale, so a status another worker just advanced is not overwritten.
     *
     * @return {@code true} if this candidate was reaped by this job run,
     *         {@code false} if the update missed (the outline moved on after
     *         the scan selected it). Throws on infrastructure failure so
     *         the outer per-candidate try/catch can log and continue.
     */
    private boolean reapOne(StaleOutlineCandidate candidate,
                            ProcessingStatus scannedStatus,
                            OffsetDateTime cutoff,
                            String errorMessage,
                            OutlineErrorCode errorCode) {
        // The attempt's run is resolved outside the transaction.
        Optional<RunReference> reapedAttempt = candidate.currentAttemptRunId() == null
                ? Optional.empty()
                : sseService.runOfOutline(candidate.outlineId(), candidate.currentAttemptRunId());

        // execute can return null, which Boolean.TRUE.equals treats as false rather than failing
        // on unboxing.
        return Boolean.TRUE.equals(transactionTemplate.execute(tx -> {
            // Passing the scan's cutoff rather than a fresh time keeps the staleness test
            // identical to the one that selected the row.
            int updated = outlineRepository.failStaleCandidate(
                    candidate, cutoff, errorMessage, errorCode.name(),
                    resumableStageOf(candidate, scannedStatus));
            if (updated == 0) {
                // Some other path advanced the outline after the scan selected it.
                log.info("Skipping reap for outlineId={}: it moved on after the scan selected it",
                        candidate.outlineId());
                return false;
            }
            // The row is now failed; the attempt's run, if any, gets the FAILED event.
            reapedAttempt.ifPresentOrElse(
                    run -> sseService.broadcastToRun(run, ProposalOutlineEventType.FAILED, errorMessage),
                    () -> log.info("Reaped outlineId={} had no attempt to fail",
                            candidate.outlineId()));
            return true;
        }));
    }
}
