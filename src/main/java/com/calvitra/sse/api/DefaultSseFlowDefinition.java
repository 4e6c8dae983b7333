/*
 * Implements one named flow by binding its flow type, codec and policies to the shared run,
 * journal and dispatch services. Starts and lookups pass the flow type straight to the run
 * service, while every method taking a RunReference first routes it through canonical, which
 * rejects references of another flow, unknown run ids and references that differ from the stored
 * run. Subscribing and snapshots then authorize the principal against both the access policy and
 * the run's stored audience before opening a stream or reading state.
 */
package com.calvitra.sse.api;

import com.calvitra.sse.codec.EventCodec;
import com.calvitra.sse.dispatch.DurableDispatcher;
import com.calvitra.sse.durable.SseJournalService;
import com.calvitra.sse.durable.SseRunRow;
import com.calvitra.sse.durable.SseRunService;
import com.calvitra.sse.exception.SseAccessDeniedException;
import com.calvitra.sse.exception.UnknownRunException;
import com.calvitra.sse.security.FlowAccessPolicy;
import com.calvitra.sse.security.ResourceReference;
import com.calvitra.sse.security.SsePrincipal;

import java.util.Optional;

import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

class DefaultSseFlowDefinition<E> implements SseFlowDefinition<E> {
  private final String flowType;
  private final EventCodec<E> codec;
  private final FlowAccessPolicy accessPolicy;
  private final DurablePolicy durablePolicy;
  private final SseRunService runService;
  private final SseJournalService journalService;
  private final DurableDispatcher dispatcher;

  DefaultSseFlowDefinition(
      String flowType,
      EventCodec<E> codec,
      FlowAccessPolicy accessPolicy,
      DurablePolicy durablePolicy,
      SseRunService runService,
      SseJournalService journalService,
      DurableDispatcher dispatcher) {
    this.flowType = flowType;
    this.codec = codec;
    this.accessPolicy = accessPolicy;
    this.durablePolicy = durablePolicy;
    this.runService = runService;
    this.journalService = journalService;
    this.dispatcher = dispatcher;
  }

  @Override
  public String flowType() {
    return flowType;
  }

  @Override
  public RunReference start(RunStart start) {
    return runService.start(flowType, start.resource(), start.attemptKey(), start.audience());
  }

  @Override
  public Optional<RunReference> findRun(ResourceReference resource, String attemptKey) {
    return runService.find(flowType, resource, attemptKey);
  }

  @Override
  public Optional<RunReference> findLatestRun(ResourceReference resource) {
    return runService.findLatest(flowType, resource);
  }

  @Override
  public Optional<RunReference> runOfEvent(String eventId) {
    // The event lookup is not limited to this flow, so a run of another flow type is filtered out
    // and yields an empty Optional rather than an error.
    return runService
        .findRunOfEvent(eventId)
        .filter(row -> flowType.equals(row.flowType()))
        .map(SseRunRow::toReference);
  }

  @Override
  public FlowPublisher<E> forRun(RunReference run) {
    // The publisher receives the stored reference, so a mismatched reference fails here rather
    // than when an event is published.
    return new DefaultFlowPublisher<>(canonical(run), codec, durablePolicy, journalService);
  }

  @Override
  public SubscriptionPrincipalStep subscribe(RunReference run) {
    // The supplied reference is reread from the stored run before access decisions are made.
    RunReference target = canonical(run);
    // The principal step is a lambda; the anonymous request keeps an optional resume cursor that
    // stays null unless resumeAfter is called.
    return principal ->
        new SubscriptionRequest() {
          private String cursor;

          @Override
          public SubscriptionRequest resumeAfter(String eventId) {
            this.cursor = eventId;
            return this;
          }

          @Override
          public SseEmitter open() {
            // Authorization runs at open, not at subscribe, so the check reflects the run and
            // principal at the moment the stream is created.
            authorize(principal, target);
            return dispatcher.open(target, principal, cursor);
          }
        };
  }

  @Override
  public RunSnapshot snapshot(RunReference run, SsePrincipal principal) {
    RunReference target = canonical(run);
    authorize(principal, target);
    // The run is loaded again after authorization, so the snapshot reports state and last sequence
    // as stored at this point.
    SseRunRow row =
        runService
            .load(target.runId())
            .orElseThrow(() -> new UnknownRunException("No SSE run " + target.runId()));
    return new RunSnapshot(
        row.toReference(),
        row.state(),
        row.lastSequence(),
        row.terminalEventId(),
        row.terminalEventName(),
        row.terminalWireData());
  }

  private RunReference canonical(RunReference run) {
    // The flow type is checked before any storage lookup, so a reference of another flow fails
    // with IllegalArgumentException without a load.
    requireOwnRun(run);
    SseRunRow row =
        runService
            .load(run.runId())
            .orElseThrow(() -> new UnknownRunException("No SSE run " + run.runId()));
    RunReference stored = row.toReference();
    if (!stored.equals(run)) {
      // A run id cannot be made valid by borrowing another resource reference: the complete
      // reference must match the stored run.
      throw new IllegalArgumentException(
          "SSE run " + run.runId() + " does not match the supplied reference");
    }
    return stored;
  }

  private void authorize(SsePrincipal principal, RunReference run) {
    // The access policy checks the resource first; the run's audience must then admit the user.
    accessPolicy.requireReadable(principal, run);
    // The row is loaded here even after canonical, because admits takes the stored row and checks
    // the audience by username.
    SseRunRow row =
        runService
            .load(run.runId())
            .orElseThrow(() -> new UnknownRunException("No SSE run " + run.runId()));
    if (!runService.admits(row, principal.username())) {
      throw new SseAccessDeniedException(
          "User is not in the audience of SSE run " + run.runId());
    }
  }

  private void requireOwnRun(RunReference run) {
    if (!flowType.equals(run.flowType())) {
      throw new IllegalArgumentException(
          "Run "
              + run.runId()
              + " belongs to flow '"
              + run.flowType()
              + "', not '"
              + flowType
              + "'");
    }
  }
}
