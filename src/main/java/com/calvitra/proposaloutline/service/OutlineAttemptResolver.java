/*
 * Maps an outline row to the SSE run attempt it records and builds an execution context whose
 * notifier also refreshes that row. continuing reads the stored run id, resolves it through the
 * SSE service and then wraps the context with heartbeating. A row with no recorded run raises
 * UnassociatedOutlineException, and a run that does not resolve for the outline raises a
 * GENERATION_ABANDONED conflict. abandon handles rows with no attempt: it closes them in the
 * repository and hands back the exception for the caller to throw.
 */
package com.calvitra.proposaloutline.service;

import com.calvitra.llmusage.LlmCallInitiator;
import com.calvitra.proposaloutline.dto.ProcessingStatus;
import com.calvitra.proposaloutline.exception.OutlineConflictException;
import com.calvitra.proposaloutline.exception.OutlineErrorCode;
import com.calvitra.proposaloutline.exception.UnassociatedOutlineException;
import com.calvitra.proposaloutline.repository.ProposalOutlineRepository;
import com.calvitra.sse.api.RunReference;

import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Resolves an outline row to the SSE run attempt it records, so that the attempt can be continued.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class OutlineAttemptResolver {

    /** Statuses indicating an attempt is still in flight; used for the heartbeat touch guard. */
    private static final List<String> EXECUTING_STATUSES = List.of(
            ProcessingStatus.IN_PROGRESS.toDbString(),
            ProcessingStatus.CLASSIFYING.toDbString(),
            ProcessingStatus.EXTRACTING.toDbString(),
            ProcessingStatus.GENERATING.toDbString());

    /** Shown to users on an abandoned outline. */
    public static final String ABANDONED_MESSAGE =
            "This outline was started before an update and cannot be continued. Please regenerate it.";

    private final ProposalOutlineRepository outlineRepository;
    private final ProposalOutlineSseService sseService;

    /**
     * Resolve {@code outlineId} to the attempt it records, or raise
     * {@link OutlineErrorCode#GENERATION_ABANDONED}.
     */
    public OutlineExecutionContext continuing(Integer outlineId, Integer workspaceId, LlmCallInitiator initiator) {
        // An empty result means the row records no attempt, which callers can handle through
        // abandon.
        UUID storedRunId = outlineRepository.findCurrentAttempt(outlineId, workspaceId)
                .orElseThrow(() -> new UnassociatedOutlineException(outlineId));
        // The stored run id is resolved together with the outline id, so a run id that exists but
        // does not match this outline is also treated as abandoned.
        RunReference attempt = sseService.runOfOutline(outlineId, storedRunId)
                .orElseThrow(() -> {
                    // The row still names a run, but that run does not resolve for this outline.
                    log.error("outline {} names attempt {}, which does not resolve for it",
                            outlineId, storedRunId);
                    return new OutlineConflictException(OutlineErrorCode.GENERATION_ABANDONED);
                });

        // The SSE notifier for the attempt becomes the base notifier, and heartbeating wraps it so
        // that every event also touches the row.
        return heartbeating(OutlineExecutionContext.of(
                outlineId, workspaceId, attempt, sseService.notifierFor(attempt), initiator));
    }

    /**
     * Close a row that records no attempt, marking it as abandoned.
     *
     * @return an exception ready to be thrown by the caller
     */
    public OutlineConflictException abandon(Integer outlineId, Integer workspaceId) {
        // The exception is returned whatever the closed count is, including zero, so the caller
        // always fails with GENERATION_ABANDONED.
        int closed = outlineRepository.abandonUnassociated(
                outlineId,
                workspaceId,
                OutlineErrorCode.GENERATION_ABANDONED.name(),
                ABANDONED_MESSAGE);
        log.warn("outline {} has no attempt to continue — abandoned {} row(s) rather than guessing one",
                outlineId, closed);
        return new OutlineConflictException(OutlineErrorCode.GENERATION_ABANDONED);
    }

    /**
     * Wrap the execution's notifier so every published event also refreshes the outline row's
     * modified date, as long as this attempt still owns it and it is in an executing status.
     * A failed touch is logged and does not stop the event from being published.
     */
    public OutlineExecutionContext heartbeating(OutlineExecutionContext execution) {
        // The lambda captures the original execution, so execution.notifier() inside it is the
        // unwrapped notifier and publishing does not recurse into this wrapper.
        return execution.publishingThrough((type, message) -> {
            try {
                // Passing the attempt's run id and the executing statuses limits the touch to rows
                // this attempt still owns that are still in progress.
                outlineRepository.touchModifiedDateIfOwned(
                        execution.outlineId(), execution.workspaceId(),
                        execution.attemptRunId(), EXECUTING_STATUSES);
            } catch (Exception e) {
                log.debug("Heartbeat touch failed for outlineId={}: {}",
                        execution.outlineId(), e.getMessage(), e);
            }
            // Publishing sits outside the try block and after the touch, so the event goes out
            // whether or not the touch succeeded.
            execution.notifier().accept(type, message);
        });
    }
}
