/*
 * Holds one outline run's identity and the hooks its callees use, validated once by the static
 * factory and then passed along unchanged. The factory checks that outline, workspace, run
 * reference and initiator all agree, then starts the context on an unrecorded segment. Later
 * phases derive copies: publishingThrough wraps the notifier and recordingInto points accounting
 * at an opened segment. Every copy keeps the original ids, run reference and initiator, so the
 * workspace checks made in of still hold for each derived context.
 */
package com.calvitra.proposaloutline.service;

import com.calvitra.llmusage.LlmCallInitiator;
import com.calvitra.proposaloutline.dto.ProposalOutlineEventType;
import com.calvitra.sse.api.RunReference;

import java.util.Objects;
import java.util.UUID;
import java.util.function.BiConsumer;

/**
 * Per-run context for one proposal outline run, carried through phases and the agentic sub-loop:
 * the run identity, the run's notification target, the accounting segment and the initiator.
 *
 * <p>Threading attempt identity through one context object (rather than re-passing three arguments
 * down an attempt's call tree) keeps a callee from being handed the wrong attempt. The context is
 * immutable: {@link #publishingThrough} and {@link #recordingInto} return copies with the
 * notification target or accounting segment replaced.
 */
public final class OutlineExecutionContext {

    /**
     * The outline and workspace the run was validated against; both are non-null for any context
     * built through of.
     */
    private final Integer outlineId;
    private final Integer workspaceId;
    /**
     * The run reference that of checked against this outline and workspace; its runId is what
     * attemptRunId exposes.
     */
    private final RunReference attempt;
    /**
     * Receives an event type and a payload string for the run; it is replaced only through
     * publishingThrough, so a wrapper added by one phase reaches every callee handed that copy.
     */
    private final BiConsumer<ProposalOutlineEventType, String> notify;
    /**
     * Segment that LLM usage is attributed to; it starts as the unrecorded segment and changes
     * only through recordingInto.
     */
    private final OutlineRunRecorder.Segment runSegment;
    private final LlmCallInitiator initiator;

    /**
     * Private, so every instance either passed the checks in of or was copied from one that did;
     * the copy methods pass the other fields through unchanged.
     */
    private OutlineExecutionContext(Integer outlineId, Integer workspaceId, RunReference attempt,
                                    BiConsumer<ProposalOutlineEventType, String> notify,
                                    OutlineRunRecorder.Segment runSegment,
                                    LlmCallInitiator initiator) {
        this.outlineId = outlineId;
        this.workspaceId = workspaceId;
        this.attempt = attempt;
        this.notify = notify;
        this.runSegment = runSegment;
        this.initiator = initiator;
    }

    /**
     * Builds the context for a run, binding the run to its outline AND its workspace up front.
     * The initiator must act in the outline's workspace, so cross-workspace charging is rejected
     * before the first LLM call fires.
     *
     * @throws IllegalArgumentException when the initiator acts in another workspace, or when the run's
     *         reference points at a different outline or workspace than the one the run is for.
     */
    public static OutlineExecutionContext of(Integer outlineId, Integer workspaceId, RunReference attempt,
                                             BiConsumer<ProposalOutlineEventType, String> notify,
                                             LlmCallInitiator initiator) {
        Objects.requireNonNull(outlineId, "outlineId");
        Objects.requireNonNull(workspaceId, "workspaceId");
        Objects.requireNonNull(attempt, "attempt");
        Objects.requireNonNull(notify, "notify");
        Objects.requireNonNull(initiator, "initiator");
        // Compared with equals rather than == because both sides are boxed Integers; for example,
        // workspace 7 with an initiator acting in workspace 9 fails here, before any segment is
        // created.
        if (!workspaceId.equals(initiator.workspaceId())) {
            throw new IllegalArgumentException("Outline " + outlineId + " in workspace " + workspaceId
                    + " cannot be charged to a user acting in workspace " + initiator.workspaceId());
        }
        // The resource id is compared as a string, so outline 42 must match a resource id of
        // exactly "42"; the workspace id must also match, or the run is refused.
        if (!String.valueOf(outlineId).equals(attempt.resource().resourceId())
                || !workspaceId.equals(attempt.resource().workspaceId())) {
            throw new IllegalArgumentException("Run " + attempt.runId() + " does not belong to outline "
                    + outlineId + " in workspace " + workspaceId);
        }
        // A fresh context starts on an unrecorded segment.
        return new OutlineExecutionContext(outlineId, workspaceId, attempt, notify,
                OutlineRunRecorder.Segment.unrecorded(outlineId, initiator), initiator);
    }

    public Integer outlineId() {
        return outlineId;
    }

    public Integer workspaceId() {
        return workspaceId;
    }

    public RunReference attempt() {
        return attempt;
    }

    /**
     * Shortcut to the run id inside the run reference; every copy shares the same attempt, so this
     * value is stable across derived contexts.
     */
    public UUID attemptRunId() {
        return attempt.runId();
    }

    /**
     * The current notification target.
     */
    public BiConsumer<ProposalOutlineEventType, String> notifier() {
        return notify;
    }

    /**
     * Returns a copy of this context whose {@link #notifier()} is replaced by {@code decorated},
     * keeping the run's identity.
     */
    public OutlineExecutionContext publishingThrough(BiConsumer<ProposalOutlineEventType, String> decorated) {
        Objects.requireNonNull(decorated, "decorated");
        // The segment is kept, so swapping the notifier never changes where usage is recorded.
        return new OutlineExecutionContext(outlineId, workspaceId, attempt, decorated, runSegment, initiator);
    }

    /**
     * Returns a copy of this context whose accounting segment is {@code openedSegment}, so LLM calls
     * made through the copy are attributed to that segment.
     */
    public OutlineExecutionContext recordingInto(OutlineRunRecorder.Segment openedSegment) {
        Objects.requireNonNull(openedSegment, "openedSegment");
        // The notifier is kept, so changing the accounting segment does not drop a wrapper
        // installed earlier through publishingThrough.
        return new OutlineExecutionContext(outlineId, workspaceId, attempt, notify, openedSegment, initiator);
    }

    /** The run segment currently accruing LLM usage. */
    public OutlineRunRecorder.Segment runSegment() {
        return runSegment;
    }

    /**
     * The run's {@link LlmCallInitiator}, supplied once and carried with the context so callees cannot
     * drop or substitute it. It is checked against the outline's workspace at {@link #of construction}.
     */
    public LlmCallInitiator initiator() {
        return initiator;
    }

}
