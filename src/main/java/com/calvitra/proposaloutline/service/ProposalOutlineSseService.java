/*
 * Maps proposal outlines onto durable SSE runs: each generation attempt starts its own run under
 * the outline's resource, and producers write through notifiers or broadcast methods that all go
 * through publish. Readers either subscribe with an optional replay cursor, read a snapshot, or
 * read the full history. Flow ids of the form proposal-outline-N are parsed into the outline id,
 * which is compared with the resource id stored on a run row before that run is used. Terminal
 * events (COMPLETED, FAILED) must reach the journal or throw, while progress events are
 * best-effort.
 */
package com.calvitra.proposaloutline.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.proposaloutline.dto.OutlineRunSnapshotDto;
import com.calvitra.proposaloutline.dto.ProposalOutlineEventType;
import com.calvitra.proposaloutline.exception.OutlineNotFoundException;
import com.calvitra.proposaloutline.sse.OutlineSseEvent;
import com.calvitra.sse.api.FlowPublisher;
import com.calvitra.sse.api.RunReference;
import com.calvitra.sse.api.RunSnapshot;
import com.calvitra.sse.api.RunStart;
import com.calvitra.sse.api.RunState;
import com.calvitra.sse.api.SseFlowDefinition;
import com.calvitra.sse.dto.SseMessageHistoryDto;
import com.calvitra.sse.durable.SseEventRow;
import com.calvitra.sse.durable.SseRunRow;
import com.calvitra.sse.durable.SseRunService;
import com.calvitra.sse.exception.CursorScopeMismatchException;
import com.calvitra.sse.exception.RunAlreadyTerminalException;
import com.calvitra.sse.exception.UnknownRunException;
import com.calvitra.sse.security.AuthorizedAudience;
import com.calvitra.sse.security.ResourceReference;
import com.calvitra.sse.security.SsePrincipal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * Streams proposal-outline generation events to clients over SSE.
 *
 * <p>One {@code proposal-outline-{id}} flow carries an outline's generations; each
 * generation attempt is its own run, and events are published to and read back from
 * that run.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ProposalOutlineSseService {

    /**
     * Allows at most nine digits, so the largest accepted id, 999999999, always fits the Integer
     * that parseOutlineId returns; a longer or non-numeric suffix does not match and is reported
     * as not found.
     */
    private static final Pattern OUTLINE_FLOW_ID = Pattern.compile("proposal-outline-(\\d{1,9})");

    /**
     * How many journal events one history page fetches. History is read page by page
     * until a short page comes back.
     */
    private static final int HISTORY_PAGE_SIZE = 500;

    /**
     * Used to start runs, subscribe, read snapshots, look up the run of an event id and get
     * per-run publishers.
     */
    private final SseFlowDefinition<OutlineSseEvent> outlineFlow;
    /**
     * Reads run rows and journal pages directly; used wherever a run must be checked against its
     * flow type and resource id.
     */
    private final SseRunService runService;
    private final ObjectMapper objectMapper;

    /**
     * Begins one generation attempt and returns its run.
     */
    public RunReference startAttempt(Integer outlineId, Integer workspaceId) {
        // A fresh random UUID string goes into every RunStart, so no two starts carry the same
        // value; the resource reference ties the run to the workspace and outline id that later
        // row checks compare against.
        RunReference run = outlineFlow.start(new RunStart(
                ResourceReference.of(workspaceId, "outline", outlineId),
                UUID.randomUUID().toString(),
                AuthorizedAudience.resourceReaders()));
        log.info("Started outline SSE run {} for outlineId={}", run.runId(), outlineId);
        return run;
    }

    /**
     * Returns a {@link BiConsumer} that publishes to the exact given attempt.
     *
     * <p>Unlike {@link #broadcastToFlow(String, ProposalOutlineEventType, String)}, it does
     * not resolve the run from the flow's current state.
     */
    public BiConsumer<ProposalOutlineEventType, String> notifierFor(RunReference run) {
        // The returned object is also an AttemptNotifier, so a caller can recover the run it is
        // bound to; every accept goes through publish with the run captured here.
        return new AttemptNotifier() {
            @Override
            public void accept(ProposalOutlineEventType eventType, String message) {
                publish(run, eventType, message);
            }

            @Override
            public RunReference attempt() {
                return run;
            }
        };
    }

    /**
     * A {@link BiConsumer} whose attempt is part of its contract.
     */
    public interface AttemptNotifier extends BiConsumer<ProposalOutlineEventType, String> {

        /** The attempt this producer writes to. */
        RunReference attempt();
    }

    /**
     * Publishes to the flow's current run; if the flow has no run, the event is dropped.
     */
    public void broadcastToFlow(String flowId, ProposalOutlineEventType eventType, String message) {
        // The outline's latest run is looked up at call time, so an event sent after a newer
        // attempt has started lands on that newer run.
        Optional<RunReference> run = currentRun(flowId);
        if (run.isEmpty()) {
            log.warn("No outline SSE run for flowId={}; dropping {} event", flowId, eventType);
            return;
        }
        publish(run.get(), eventType, message);
    }

    /**
     * Connects to the run of the replay cursor if it belongs to this outline, else to the
     * outline's latest run; with no run, {@link OutlineNotFoundException} is thrown.
     */
    public SseEmitter connect(String flowId, String lastEventId, SsePrincipal principal) {
        RunReference run = resolveSubscriptionTarget(flowId, lastEventId);
        // The cursor is resumed from only if it is an event of the chosen run; a cursor from
        // elsewhere opens the stream without replay instead of failing.
        return outlineFlow.subscribe(run).as(principal)
                .resumeAfter(lastEventId != null && belongsToRun(run, lastEventId) ? lastEventId : null)
                .open();
    }

    /**
     * Pins a stream to one named run. A replay cursor from another run is rejected.
     */
    public SseEmitter connectToRun(String flowId, UUID runId, String lastEventId, SsePrincipal principal) {
        // A run id from another outline fails with CursorScopeMismatchException, and an unknown
        // one fails with UnknownRunException, before any stream is opened.
        RunReference run = requireRunOfFlow(flowId, runId);
        // Unlike connect, a cursor from another run is an error here rather than being silently
        // ignored.
        requireCursorNotFromAnotherRun(run, lastEventId);
        return outlineFlow.subscribe(run).as(principal).resumeAfter(lastEventId).open();
    }

    /** Rejects a replay cursor that is a real id of some other run. An unknown one is tolerated. */
    private void requireCursorNotFromAnotherRun(RunReference run, String lastEventId) {
        // With no cursor the stream starts fresh, so there is nothing to check.
        if (lastEventId == null || lastEventId.isBlank()) {
            return;
        }
        // An id that maps to no run leaves the Optional empty and passes; only a known event whose
        // run id differs throws.
        outlineFlow.runOfEvent(lastEventId)
                .filter(candidate -> !candidate.runId().equals(run.runId()))
                .ifPresent(candidate -> {
                    throw new CursorScopeMismatchException(
                            "Cursor " + lastEventId + " came from run " + candidate.runId()
                                    + ", not " + run.runId());
                });
    }

    /**
     * One run's current state, served without opening an emitter.
     */
    public OutlineRunSnapshotDto snapshot(String flowId, UUID runId, SsePrincipal principal) {
        // The run is checked against the outline before the principal-scoped snapshot is read; the
        // snapshot fields are copied across, with the state as its enum name.
        RunReference run = requireRunOfFlow(flowId, runId);
        RunSnapshot snapshot = outlineFlow.snapshot(run, principal);
        return OutlineRunSnapshotDto.builder()
                .flowId(flowId)
                .runId(runId.toString())
                .state(snapshot.state().name())
                .lastSequence(snapshot.lastSequence())
                .terminalEventId(snapshot.terminalEventId())
                .terminalEventName(snapshot.terminalEventName())
                .terminalWireData(snapshot.terminalWireData())
                .build();
    }

    /** Resolves a run id, but only if it names a run of this outline. */
    private RunReference requireRunOfFlow(String flowId, UUID runId) {
        // Parsed first, so a malformed flow id fails with OutlineNotFoundException before any run
        // row is read.
        Integer outlineId = parseOutlineId(flowId);
        SseRunRow row = runService.load(runId)
                .orElseThrow(() -> new UnknownRunException("No outline SSE run " + runId));
        // Both flow type and outline id must match: a run whose resource id is "42" requested
        // under proposal-outline-7 throws.
        if (!"proposal-outline".equals(row.flowType())
                || !String.valueOf(outlineId).equals(row.resourceId())) {
            throw new CursorScopeMismatchException("Run " + runId + " does not belong to " + flowId);
        }
        return row.toReference();
    }

    /** The run of a recorded attempt, if it exists and belongs to the outline. */
    public Optional<RunReference> runOfOutline(Integer outlineId, UUID attemptRunId) {
        // Same ownership check as requireRunOfFlow, but a missing or foreign run yields an empty
        // Optional instead of throwing.
        return runService.load(attemptRunId)
                .filter(row -> "proposal-outline".equals(row.flowType()))
                .filter(row -> String.valueOf(outlineId).equals(row.resourceId()))
                .map(SseRunRow::toReference);
    }

    /**
     * Fails the run an attempt points at, if it is still open.
     *
     * <p>Failing an attempt that has already ended is a no-op.
     */
    public void failActiveAttempt(Integer outlineId, UUID attemptRunId, String message) {
        // A null attempt id returns here, so runService.load is never called with it.
        if (attemptRunId == null) {
            return;
        }
        // Only a run whose loaded row is still ACTIVE is failed; a run that ends between this read
        // and the publish is handled inside failRun.
        runService.load(attemptRunId)
                .filter(row -> "proposal-outline".equals(row.flowType()))
                .filter(row -> String.valueOf(outlineId).equals(row.resourceId()))
                .filter(row -> row.state() == RunState.ACTIVE)
                .ifPresent(row -> failRun(row.toReference(), message));
    }

    private void failRun(RunReference run, String message) {
        try {
            publish(run, ProposalOutlineEventType.FAILED, message);
        } catch (RunAlreadyTerminalException alreadyZero) {
            log.info("Outline run {} ended on its own before it could be failed", run.runId());
        }
    }

    /**
     * The outline's most recently opened run.
     */
    public Optional<RunReference> currentRunOf(Integer outlineId) {
        // Same query as currentRun but keyed by the numeric id, so no flow id parsing or
        // OutlineNotFoundException is involved.
        return runService
                .findLatestByResourceId("proposal-outline",
                        "outline", String.valueOf(outlineId))
                .map(SseRunRow::toReference);
    }

    /** Pins a publish to a run. */
    public void broadcastToRun(RunReference run, ProposalOutlineEventType eventType, String message) {
        publish(run, eventType, message);
    }

    /**
     * Returns the recorded history of the outline's current run, in order.
     *
     * <p>Every event is read, page by page. With no run, the list is empty.
     */
    public List<SseMessageHistoryDto> history(String flowId) {
        // With no run for the outline the result is an empty immutable list; a malformed flow id
        // still throws from currentRun.
        return currentRun(flowId)
                .map(this::readAllEvents)
                .orElseGet(List::of);
    }

    private List<SseMessageHistoryDto> readAllEvents(RunReference run) {
        List<SseMessageHistoryDto> history = new ArrayList<>();
        // Starts at zero and is then set to the last sequence number of each page, which becomes
        // the starting point of the next request.
        long afterSequence = 0L;
        List<SseEventRow> page;
        do {
            page = runService.events(run.runId(), afterSequence, HISTORY_PAGE_SIZE);
            // An empty page means the previous page held the last events: 1000 events give pages
            // of 500 and 500, then this empty page ends the read.
            if (page.isEmpty()) {
                return history;
            }
            page.forEach(event -> history.add(toHistoryDto(event)));
            // The loop continues only after a full page: 1200 events give pages of 500, 500 and
            // 200, and the short third page stops it without a further request.
            afterSequence = page.get(page.size() - 1).sequenceNo();
        } while (page.size() >= HISTORY_PAGE_SIZE);
        return history;
    }

    private SseMessageHistoryDto toHistoryDto(SseEventRow event) {
        // A missing creation time becomes a null timestamp rather than a failure, and the payload
        // is parsed from its stored JSON text.
        return SseMessageHistoryDto.builder()
                .messageId(event.eventId())
                .eventType(event.eventName())
                .payload(parsePayload(event.payload()))
                .timestamp(event.createdAt() == null ? null : event.createdAt().toString())
                .build();
    }

    private Map<String, Object> parsePayload(String json) {
        try {
            // The TypeReference takes Map<String, Object> from the return type, so a JSON array or
            // scalar fails to bind and falls into the catch below.
            return objectMapper.readValue(json, new TypeReference<>() {});
        } catch (Exception e) {
            // A payload that cannot be parsed yields an empty map rather than failing the
            // whole history response.
            log.debug("Outline history payload was not a JSON object: {}", e.getMessage());
            return Map.of();
        }
    }

    /**
     * Latest run of the outline named by the flow id; throws OutlineNotFoundException for a
     * malformed id and is empty when the outline has never started a run.
     */
    public Optional<RunReference> currentRun(String flowId) {
        Integer outlineId = parseOutlineId(flowId);
        return runService
                .findLatestByResourceId("proposal-outline",
                        "outline", String.valueOf(outlineId))
                .map(SseRunRow::toReference);
    }

    /**
     * The run a new subscriber is joining: the run of its cursor if that run belongs to
     * this outline, else the outline's latest run.
     */
    private RunReference resolveSubscriptionTarget(String flowId, String lastEventId) {
        Integer outlineId = parseOutlineId(flowId);
        // A null or blank cursor skips the event lookup entirely.
        Optional<RunReference> cursorRun = (lastEventId != null && !lastEventId.isBlank())
                ? outlineFlow.runOfEvent(lastEventId) : Optional.empty();
        // Only the run's resource id is compared with the outline id here; a cursor whose run
        // belongs to another outline falls through to the latest run.
        if (cursorRun.isPresent()
                && cursorRun.get().resource().resourceId().equals(String.valueOf(outlineId))) {
            return cursorRun.get();
        }
        // With neither a matching cursor run nor any run for the outline, the connection fails as
        // not found.
        return currentRun(flowId).orElseThrow(() -> new OutlineNotFoundException(
                "No outline generation stream is available for " + flowId));
    }

    /**
     * Whether {@code lastEventId} is an event of this run. Any other cursor is dropped
     * rather than allowed to fail the connection.
     */
    private boolean belongsToRun(RunReference run, String lastEventId) {
        if (lastEventId == null || lastEventId.isBlank()) {
            return false;
        }
        // Compares run ids only; a cursor whose event cannot be found yields false.
        return outlineFlow.runOfEvent(lastEventId)
                .map(candidate -> candidate.runId().equals(run.runId()))
                .orElse(false);
    }

    /**
     * Whether {@code eventType} ends a generation.
     */
    private static boolean isTerminal(ProposalOutlineEventType eventType) {
        return eventType == ProposalOutlineEventType.COMPLETED
                || eventType == ProposalOutlineEventType.FAILED;
    }

    private void publish(RunReference run, ProposalOutlineEventType eventType, String message) {
        try {
            // Getting the publisher sits inside the try, so a failure there follows the same
            // terminal and non-terminal rules as a failed write.
            FlowPublisher<OutlineSseEvent> publisher = outlineFlow.forRun(run);
            OutlineSseEvent payload = new OutlineSseEvent(eventType, message);
            switch (eventType) {
                case COMPLETED -> publisher.complete(payload, null);
                case FAILED -> publisher.fail(payload, null);
                // Every other event type is a non-terminal event.
                default -> publisher.event(payload).publish();
            }
        } catch (RunAlreadyTerminalException e) {
            // A non-terminal event for a run that has already ended is dropped; a terminal
            // one is rethrown so the caller learns its outcome was not written.
            if (isTerminal(eventType)) {
                throw e;
            }
            log.info("Dropping {} for outline run {}: the run has already ended", eventType, run.runId());
        } catch (RuntimeException e) {
            // For a terminal event the error is logged and rethrown, so a caller such as failRun
            // or the stale reaper sees that the outcome was not recorded.
            if (isTerminal(eventType)) {
                log.error("Terminal outline event could not be journalled: run={}, type={}",
                        run.runId(), eventType, e);
                throw e;
            }
            // Losing a progress message must not fail the caller.
            log.error("Failed to publish outline SSE event: run={}, type={}, error={}",
                    run.runId(), eventType, e.getMessage(), e);
        }
    }

    private Integer parseOutlineId(String flowId) {
        // A null flow id yields no matcher and is reported the same way as a malformed one.
        Matcher matcher = flowId == null ? null : OUTLINE_FLOW_ID.matcher(flowId);
        if (matcher == null || !matcher.matches()) {
            throw new OutlineNotFoundException("Malformed outline flow id: " + flowId);
        }
        // Group 1 holds one to nine digits only, so this parse cannot overflow or fail.
        return Integer.valueOf(matcher.group(1));
    }
}
