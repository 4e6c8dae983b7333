/*
 * Keeps one definition per flow type and assembles new definitions from its shared run, journal
 * and dispatch services. define starts a builder chain whose final build both creates the
 * definition and registers it, so a flow type can be built only once; definition looks flows up
 * later, and request hands transient streams to a separate factory.
 */
package com.calvitra.sse.api;

import com.calvitra.sse.dispatch.DurableDispatcher;
import com.calvitra.sse.durable.SseJournalService;
import com.calvitra.sse.durable.SseRunService;
import com.calvitra.sse.exception.UnknownFlowTypeException;
import com.calvitra.sse.transientstream.SseRequestBuilder;
import com.calvitra.sse.transientstream.TransientSessionFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/** Registry and factory for independently named SSE flows. */
@Service
@RequiredArgsConstructor
public class SseFlows {
  private final SseRunService runService;
  private final SseJournalService journalService;
  private final DurableDispatcher dispatcher;
  private final TransientSessionFactory transientSessionFactory;
  /**
   * Keyed by flow type; a ConcurrentHashMap keeps putIfAbsent atomic when two builds race for the
   * same type.
   */
  private final Map<String, SseFlowDefinition<?>> definitions = new ConcurrentHashMap<>();

  public SseFlowDefinition.EventsStep define(String flowType) {
    if (flowType == null || flowType.isBlank()) {
      throw new IllegalArgumentException("Flow type must not be blank");
    }
    return new EventsStepImpl(flowType);
  }

  public SseFlowDefinition<?> definition(String flowType) {
    SseFlowDefinition<?> definition = definitions.get(flowType);
    // Throws UnknownFlowTypeException instead of returning null, so a flow must be built before it
    // is looked up.
    if (definition == null) {
      throw new UnknownFlowTypeException(flowType);
    }
    return definition;
  }

  /** Starts building a transient SSE request for the given event type. */
  public <E> SseRequestBuilder<E> request(Class<E> eventType) {
    return transientSessionFactory.request(eventType);
  }

  private void register(SseFlowDefinition<?> definition) {
    // putIfAbsent makes the check and insert one atomic step; the existing definition stays and
    // the new one is discarded with IllegalStateException.
    SseFlowDefinition<?> previous = definitions.putIfAbsent(definition.flowType(), definition);
    if (previous != null) {
      throw new IllegalStateException(
          "An SSE flow is already registered for type '" + definition.flowType() + "'");
    }
  }

  private final class EventsStepImpl implements SseFlowDefinition.EventsStep {
    private final String flowType;

    private EventsStepImpl(String flowType) {
      this.flowType = flowType;
    }

    @Override
    public <T> SseFlowDefinition.CodecStep<T> events(Class<T> eventType) {
      if (eventType == null) {
        throw new IllegalArgumentException("Flow '" + flowType + "' needs an event type");
      }
      // Nested lambdas implement CodecStep, AuthorizeStep, DurableStep and BuildStep in turn;
      // nothing is checked until build, and each build call creates and registers a new
      // definition, so building twice for one type throws.
      return codec ->
          accessPolicy ->
              durablePolicy ->
                  () -> {
                    SseFlowDefinition<T> definition =
                        new DefaultSseFlowDefinition<>(
                            flowType,
                            codec,
                            accessPolicy,
                            durablePolicy,
                            runService,
                            journalService,
                            dispatcher);
                    register(definition);
                    return definition;
                  };
    }
  }
}
