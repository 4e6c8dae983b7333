/*
 * Publishes Micrometer meters for the durable SSE transport: gauges that pull subscription counts,
 * pool occupancy and oldest-write age from objects handed in at bind time, plus timers and a
 * counter that callers push per frame or per lifecycle event. Gauges are read by the registry
 * whenever it samples, so bind methods run once per source while record methods run on every
 * event. Every public method wraps its work in record, which swallows any Exception and logs it at
 * debug, so metrics never break the transport call that invokes them. Enum tag values are the
 * constant names in lower case.
 */
package com.calvitra.sse.metrics;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;

import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.ToDoubleFunction;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * The durable SSE transport's pool observability: queue depth, queue wait, executing write time,
 * and frame delivery, separately from lifecycle causes.
 *
 * <p><b>Aggregate-only tags</b>: the tag vocabulary here is pool/measure/state (small finite
 * sets) and frame/outcome/reason (enums). Every recording method is nonthrowing —
 * recording failures are logged at debug level only.
 */
@Slf4j
@Component
public class SseTransportMetrics {

    /** Gauge — dispatcher subscriptions by {@code state} (delivering/occupied/awaiting_teardown). */
    static final String SUBSCRIPTIONS_GAUGE = "sse.durable.subscriptions";

    /** Gauge — dispatch-executor occupancy, {@code pool} ×{@code measure} (active/queued). */
    static final String POOL_GAUGE = "sse.dispatch.pool";

    /** Gauge — execution age (seconds) of the oldest executing durable write. */
    static final String OLDEST_WRITE_GAUGE = "sse.durable.write.oldest.executing.seconds";

    /** Timer — time each frame waited in the durable queue before its write began. */
    static final String QUEUE_WAIT_TIMER = "sse.durable.queue.wait";

    /** Timer — duration of each durable client write, by {@code frame} and {@code outcome}. */
    static final String WRITE_TIMER = "sse.durable.write";

    /** Counter — lifecycle events by {@code reason}. */
    static final String LIFECYCLE_COUNTER = "sse.durable.lifecycle";

    /** The durable frame kinds the plane carries. */
    public enum Frame {
        /** A business frame. */
        BUSINESS,
        /** The connection confirmation frame. */
        CONNECTED,
        /** A connection-liveness signal. */
        HEARTBEAT,
        /** A control frame. */
        CONTROL
    }

    /** Non-frame lifecycle causes. */
    public enum Lifecycle {
        /** A durable attach began. */
        OPENED,
        /** An attach was refused at the admission boundary. */
        ADMISSION_REFUSED,
        /** A subscription was activated. */
        ACTIVATED,
        /** A subscription failed to initialize. */
        INITIALIZATION_FAILED,
        /** An admitted subscription was never initialized. */
        NEVER_INITIALIZED,
        /** A terminal event closed the subscription. */
        TERMINAL_EVENT,
        /** Replay caught up. */
        CAUGHT_UP,
        /** The requested history was gone. */
        HISTORY_GONE,
        /** The run was gone. */
        RUN_GONE,
        /** The subscription was revoked. */
        REVOKED,
        /** The lease was lost. */
        LEASE_LOST,
        /** A durable write failed. */
        WRITE_FAILED,
        /** The client disconnected. */
        CLIENT_DISCONNECTED,
        /** A delivery was rejected. */
        DELIVERY_REJECTED,
        /** A heartbeat was rejected. */
        HEARTBEAT_REJECTED,
        /** A teardown was rejected. */
        TEARDOWN_REJECTED,
        /** A tombstone write failed. */
        TOMBSTONE_FAILED,
        /** The teardown backlog was full. */
        TEARDOWN_BACKLOG_FULL,
        /** The delivery turn budget was exhausted. */
        TURN_BUDGET_EXHAUSTED
    }

    /**
     * The single registry every meter here is registered with, set once in the constructor.
     */
    private final MeterRegistry meterRegistry;

    /** @param meterRegistry the registry the whole surface emits to */
    public SseTransportMetrics(final MeterRegistry meterRegistry) {
        this.meterRegistry = meterRegistry;
    }

    /**
     * Binds the three subscription gauges to the source, one gauge per state.
     *
     * @param source           the counting source
     * @param delivering       subscriptions being delivered
     * @param occupied         occupied subscription slots
     * @param awaitingTeardown subscriptions awaiting teardown
     * @param <T>              the source type
     */
    public <T> void bindSubscriptionCounts(final T source, final ToDoubleFunction<T> delivering,
            final ToDoubleFunction<T> occupied, final ToDoubleFunction<T> awaitingTeardown) {
        // Three gauges share one name and differ only by the state tag; each function is applied
        // to the same source whenever the registry samples.
        record(() -> {
            gauge(SUBSCRIPTIONS_GAUGE, "state", "delivering", source, delivering);
            gauge(SUBSCRIPTIONS_GAUGE, "state", "occupied", source, occupied);
            gauge(SUBSCRIPTIONS_GAUGE, "state", "awaiting_teardown", source, awaitingTeardown);
        });
    }

    /**
     * Binds one executor's occupancy (active threads + queued work) — a no-op for non-thread-pool
     * executors, so pool beans can be wired unconditionally.
     *
     * @param pool     the pool's dashboard name (the {@code pool} tag)
     * @param executor the pool — metrics bind only when it is a {@link ThreadPoolExecutor}
     */
    public void bindPool(final String pool, final ExecutorService executor) {
        // Only a ThreadPoolExecutor exposes an active count and a queue; any other
        // ExecutorService, or null, fails the instanceof test and returns without binding.
        if (!(executor instanceof ThreadPoolExecutor threadPool)) {
            return;
        }
        record(() -> {
            // Both gauges are computed at sample time from the live pool, one as its active thread
            // count and the other as the current size of its work queue.
            Gauge.builder(POOL_GAUGE, threadPool, ThreadPoolExecutor::getActiveCount)
                    .tag("pool", pool).tag("measure", "active").register(meterRegistry);
            Gauge.builder(POOL_GAUGE, threadPool, tp -> tp.getQueue().size())
                    .tag("pool", pool).tag("measure", "queued").register(meterRegistry);
        });
    }

    /**
     * Binds the oldest-executing-write age gauge. This distinguishes slow execution from queued
     * backlog: queue wait grows when the pool is the bottleneck; this grows when a single write hangs.
     *
     * @param source  the counting source
     * @param seconds the oldest write's execution age, in seconds
     * @param <T>     the source type
     */
    public <T> void bindOldestExecutingWrite(final T source, final ToDoubleFunction<T> seconds) {
        // A single untagged gauge whose value is whatever the function returns from the source at
        // sample time.
        record(() -> Gauge.builder(OLDEST_WRITE_GAUGE, source, seconds).register(meterRegistry));
    }

    /**
     * Records one frame's queue wait — enqueue to the start of its write.
     *
     * @param frame the frame kind
     * @param wait  the time the frame sat in the queue
     */
    public void recordQueueWait(final Frame frame, final Duration wait) {
        // Register returns the existing timer when the name and tags already exist, so each call
        // reuses one timer per frame kind, e.g. frame=heartbeat for Frame.HEARTBEAT; a null frame
        // throws inside the lambda and is swallowed, so nothing is recorded.
        record(() -> Timer.builder(QUEUE_WAIT_TIMER)
                .tag("frame", frame.name().toLowerCase()).register(meterRegistry).record(wait));
    }

    /**
     * Records one durable client write, tagged with its frame kind and outcome.
     *
     * @param frame    the frame kind
     * @param outcome  the write's outcome
     * @param duration the write's execution time
     */
    public void recordWrite(final Frame frame, final String outcome, final Duration duration) {
        // Outcome is free text used as a tag value, so callers should keep it to a small fixed
        // set; each distinct frame and outcome pair becomes its own timer.
        record(() -> Timer.builder(WRITE_TIMER)
                .tag("frame", frame.name().toLowerCase()).tag("outcome", outcome)
                .register(meterRegistry).record(duration));
    }

    /**
     * Counts one lifecycle reason.
     *
     * @param reason the lifecycle reason
     */
    public void recordLifecycle(final Lifecycle reason) {
        // Each reason maps to its own counter series, e.g. Lifecycle.TURN_BUDGET_EXHAUSTED
        // increments sse.durable.lifecycle with reason=turn_budget_exhausted.
        record(() -> meterRegistry.counter(LIFECYCLE_COUNTER, "reason", reason.name().toLowerCase())
                .increment());
    }

    private <T> void gauge(final String name, final String tagKey, final String tagValue,
            final T source, final ToDoubleFunction<T> value) {
        // Micrometer holds the gauge source through a weak reference by default, so the caller
        // must keep the source reachable or the gauge stops reporting a real value; binding again
        // under the same name and tag returns the gauge already registered.
        Gauge.builder(name, source, value).tag(tagKey, tagValue).register(meterRegistry);
    }

    /**
     * Catches Exception only, so an Error still propagates; just the message is logged, without
     * the stack trace, and only when debug logging is enabled for this class.
     */
    private void record(final Runnable action) {
        try {
            action.run();
        }
        catch (final Exception e) {
            log.debug("SSE transport metric recording failed: {}", e.getMessage());
        }
    }
}
