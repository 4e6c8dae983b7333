/*
 * Drives one Matrix Shred attempt over its durable SSE flow. A caller builds an attempt key,
 * starts a run on the Matrix Shred's workspace resource, and publishes progress events to it.
 * Meanwhile clients resolve the run by id, connect with an optional resume cursor, or read a
 * snapshot. The flow definition starts, subscribes and publishes, while the run service only reads
 * stored run rows.
 */
package com.calvitra.matrixshred.sse;

import com.calvitra.sse.api.FlowPublisher;
import com.calvitra.sse.api.RunReference;
import com.calvitra.sse.api.RunSnapshot;
import com.calvitra.sse.api.RunStart;
import com.calvitra.sse.api.SseFlowDefinition;
import com.calvitra.sse.durable.SseRunRow;
import com.calvitra.sse.durable.SseRunService;
import com.calvitra.sse.exception.CursorScopeMismatchException;
import com.calvitra.sse.exception.RunAlreadyTerminalException;
import com.calvitra.sse.security.AuthorizedAudience;
import com.calvitra.sse.security.ResourceReference;
import com.calvitra.sse.security.SsePrincipal;

import java.time.OffsetDateTime;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * Starts, streams and publishes Matrix Shred progress on the Matrix Shred Event Stream Flow.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class MatrixShredRunEvents {

  private final SseFlowDefinition<MatrixShredSseEvent> matrixShredFlow;
  private final SseRunService runService;

  /**
   * The key for one attempt: the Matrix Shred id and the attempt's request time.
   *
   * <p>{@link java.time.Instant} keeps the full precision of {@code attemptRequestedAt}, so
   * attempts requested at different times get different keys.
   */
  public static String attemptKey(int matrixShredId, OffsetDateTime attemptRequestedAt) {
    // toInstant normalizes the offset, so one moment written with two different offsets yields the
    // same key: the id, "@", then the instant's ISO-8601 text.
    return matrixShredId + "@" + attemptRequestedAt.toInstant();
  }

  /**
   * Starts the run that streams one attempt of a Matrix Shred, readable by those who may read the
   * Matrix Shred.
   */
  public RunReference start(int matrixShredId, int workspaceId, String attemptKey) {
    // The Matrix Shred id given here becomes the run's resource id, which MatrixShredAccessPolicy
    // parses back and runOf compares as text.
    RunReference run = matrixShredFlow.start(RunStart.of(
      ResourceReference.of(workspaceId, MatrixShredFlowConfiguration.RESOURCE_TYPE, matrixShredId), attemptKey,
      AuthorizedAudience.resourceReaders()));
    log.info("Matrix Shred {} attempt {} streams on run {}", matrixShredId, attemptKey, run.runId());
    return run;
  }

  /**
   * The run, when {@code runId} names a run of this flow for the given Matrix Shred; empty otherwise.
   */
  public Optional<RunReference> runOf(int matrixShredId, UUID runId) {
    // All three filters must pass. A run of another flow, another resource type or another Matrix
    // Shred yields empty, just like an unknown id, and no principal is checked here.
    return runService
      .load(runId)
      .filter(run -> MatrixShredFlowConfiguration.FLOW_TYPE.equals(run.flowType()))
      .filter(run -> MatrixShredFlowConfiguration.RESOURCE_TYPE.equals(run.resourceType()))
      .filter(run -> String.valueOf(matrixShredId).equals(run.resourceId()))
      .map(SseRunRow::toReference);
  }

  public SseEmitter connect(RunReference run, String lastEventId, SsePrincipal principal) {
    // The cursor check runs first, so a cursor from another run fails before any emitter is
    // opened.
    requireCursorFromRun(run, lastEventId);
    return matrixShredFlow.subscribe(run).as(principal).resumeAfter(lastEventId).open();
  }

  /**
   * The current state of a run, as the flow authorizes it for the principal.
   */
  public RunSnapshot snapshot(RunReference run, SsePrincipal principal) {
    return matrixShredFlow.snapshot(run, principal);
  }

  /**
   * A resume cursor naming an event of <em>another</em> run of this flow is rejected; a cursor this
   * flow does not know passes through untouched.
   */
  private void requireCursorFromRun(RunReference run, String lastEventId) {
    // A null or blank Last-Event-ID means a fresh connection with nothing to check.
    if (lastEventId == null || lastEventId.isBlank()) {
      return;
    }
    matrixShredFlow
      .runOfEvent(lastEventId)
      .filter(cursorRun -> !cursorRun.runId().equals(run.runId()))
      .ifPresent(cursorRun -> {
        throw new CursorScopeMismatchException(
          "Cursor " + lastEventId + " came from run " + cursorRun.runId() + ", not " + run.runId());
      });
  }

  /**
   * Publishes one lifecycle event, choosing the lifecycle operation from the Matrix Shred event type.
   *
   * <p>A non-terminal event published after the run has ended is dropped, and other publish
   * failures of non-terminal events are logged. Failures of a terminal event are rethrown.
   */
  public void publish(RunReference run, MatrixShredSseEvent event) {
    // Read before the try so both catch blocks can decide whether to swallow or rethrow.
    boolean terminal = event.eventType().isTerminal();
    try {
      FlowPublisher<MatrixShredSseEvent> publisher = matrixShredFlow.forRun(run);
      // Only BUILD_COMPLETED and BUILD_FAILED end the run, through complete and fail with null as
      // the second argument; every other type goes out as a plain event.
      switch (event.eventType()) {
        case BUILD_COMPLETED -> publisher.complete(event, null);
        case BUILD_FAILED -> publisher.fail(event, null);
        default -> publisher.event(event).publish();
      }
    } catch (RunAlreadyTerminalException exception) {
      // A terminal event reaching this point means the run had already ended, and the caller is
      // told by the rethrow.
      if (terminal) {
        throw exception;
      }
      log.info("Dropping {} for Matrix Shred run {}: the run has already ended", event.eventType(), run.runId());
    } catch (RuntimeException exception) {
      // A non-terminal failure is logged and swallowed, so publish returns normally and the caller
      // keeps running.
      if (terminal) {
        log.error("Terminal Matrix Shred event could not be journalled: run={}, type={}", run.runId(), event.eventType(), exception);
        throw exception;
      }
      log.error("Failed to publish Matrix Shred event: run={}, type={}", run.runId(), event.eventType(), exception);
    }
  }
}
