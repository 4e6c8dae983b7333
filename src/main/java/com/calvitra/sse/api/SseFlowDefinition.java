/*
 * Public contract of one named flow plus the staged builder interfaces that produce it. The
 * builder chain fixes the order events, codec, authorize, durable, build, each step returning only
 * the next, and a subscription likewise needs a principal before a request can be opened.
 */
package com.calvitra.sse.api;

import com.calvitra.sse.codec.EventCodec;
import com.calvitra.sse.security.AuthorizedAudience;
import com.calvitra.sse.security.FlowAccessPolicy;
import com.calvitra.sse.security.ResourceReference;
import com.calvitra.sse.security.SsePrincipal;

import java.util.Optional;

import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

public interface SseFlowDefinition<E> {
  interface EventsStep {
    <T> CodecStep<T> events(Class<T> eventType);
  }

  interface CodecStep<T> {
    AuthorizeStep<T> codec(EventCodec<T> codec);
  }

  interface AuthorizeStep<T> {
    DurableStep<T> authorize(FlowAccessPolicy accessPolicy);
  }

  interface DurableStep<T> {
    BuildStep<T> durable(DurablePolicy policy);
  }

  interface BuildStep<T> {
    SseFlowDefinition<T> build();
  }

  /**
   * Each step is a single-method interface, which lets implementations return lambdas.
   */
  interface SubscriptionPrincipalStep {
    SubscriptionRequest as(SsePrincipal principal);
  }

  interface SubscriptionRequest {
    SubscriptionRequest resumeAfter(String eventId);

    SseEmitter open();
  }

  String flowType();

  RunReference start(RunStart start);

  Optional<RunReference> findRun(ResourceReference resource, String attemptKey);

  /** Finds this flow's newest run for a resource. */
  Optional<RunReference> findLatestRun(ResourceReference resource);

  /** Resolves an event id only when it belongs to this definition's flow. */
  Optional<RunReference> runOfEvent(String eventId);

  FlowPublisher<E> forRun(RunReference run);

  /**
   * In the default implementation the reference is validated here, but access is checked only when
   * the request is opened.
   */
  SubscriptionPrincipalStep subscribe(RunReference run);

  RunSnapshot snapshot(RunReference run, SsePrincipal principal);

  /**
   * Shortcut for the audience returned by AuthorizedAudience.resourceReaders, for passing to
   * RunStart.
   */
  static AuthorizedAudience everyReader() {
    return AuthorizedAudience.resourceReaders();
  }
}
