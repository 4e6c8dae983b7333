/*
 * Holds the delivery state for one SSE subscription: a fixed identity and emitter, a resume
 * cursor, and lock-free flags that dispatch, heartbeat and teardown threads coordinate through.
 * Writers wrap each send in claimWrite/endWrite and markWriteStarted/markWriteFinished, so a
 * closer can call markClosed and then wait for isQuiescent. One-shot compareAndSet claims decide
 * which single thread activates, tears down, completes the response and releases admission.
 * Nanosecond stamps let callers measure how long a write, a queue wait or the whole subscription
 * has run.
 */
package com.calvitra.sse.dispatch;

import com.calvitra.sse.api.RunReference;
import com.calvitra.sse.mvc.ManagedSseEmitter;
import com.calvitra.sse.security.SsePrincipal;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.Getter;

/** Derived delivery state for one accepted durable SSE subscription. */
@Getter
public class DurableSubscription {

    private final UUID subscriptionId;
    private final String connectionId;
    private final RunReference run;
    private final SsePrincipal principal;
    private final ManagedSseEmitter emitter;

    private final AtomicBoolean draining = new AtomicBoolean();
    private final AtomicBoolean rewake = new AtomicBoolean();
    /** Makes terminal cleanup one-shot. */
    private final AtomicBoolean closed = new AtomicBoolean();
    private final AtomicBoolean heartbeatDue = new AtomicBoolean();
    private final AtomicBoolean active = new AtomicBoolean();
    /**
     * Starts true, unlike every other flag here, which starts false.
     */
    private final AtomicBoolean connectedPending = new AtomicBoolean(true);
    private final AtomicInteger writesInFlight = new AtomicInteger();
    private final AtomicBoolean responseEnded = new AtomicBoolean();
    private final AtomicBoolean responseCompletionAttempted = new AtomicBoolean();
    /** Held by whichever path has claimed teardown. */
    private final AtomicBoolean teardownClaimed = new AtomicBoolean();
    /** One-shot guard for the admission slot. */
    private final AtomicBoolean admissionReleased = new AtomicBoolean();
    /**
     * Taken from the monotonic clock, so openFor works only with System.nanoTime values.
     */
    private final long openedAtNanos = System.nanoTime();

    /**
     * Volatile so other threads see advanceTo without locking.
     */
    private volatile long cursor;
    /**
     * Seeded at construction so a new subscription does not look idle.
     */
    private volatile long lastWriteMillis;
    /** 0 outside a write. */
    private volatile long writeStartedNanos;
    /** 0 until scheduled. */
    private volatile long scheduledAtNanos;

    public DurableSubscription(
            final UUID subscriptionId,
            final String connectionId,
            final RunReference run,
            final SsePrincipal principal,
            final ManagedSseEmitter emitter,
            final long cursor) {
        this.subscriptionId = subscriptionId;
        this.connectionId = connectionId;
        this.run = run;
        this.principal = principal;
        this.emitter = emitter;
        this.cursor = cursor;
        this.lastWriteMillis = System.currentTimeMillis();
    }

    /**
     * Does no ordering check, so a smaller sequence moves the cursor back.
     */
    public void advanceTo(final long sequence) {
        this.cursor = sequence;
        this.lastWriteMillis = System.currentTimeMillis();
    }

    public void touch() {
        this.lastWriteMillis = System.currentTimeMillis();
    }

    /**
     * Only one of several racing callers sees true, and the flag is left false.
     */
    public boolean consumeHeartbeatDue() {
        return heartbeatDue.compareAndSet(true, false);
    }

    /** Returns true only for the first activation. */
    public boolean activate() {
        return active.compareAndSet(false, true);
    }

    public boolean isActive() {
        return active.get();
    }

    /**
     * Increments first and checks closed again, so a closer that sets closed and then sees
     * isQuiescent cannot miss a write. A writer that counts itself after closed is set backs out,
     * and the counter goes 0→1→0. Every true result must be paired with endWrite.
     */
    public boolean claimWrite() {
        if (closed.get()) {
            return false;
        }
        writesInFlight.incrementAndGet();
        if (closed.get()) {
            writesInFlight.decrementAndGet();
            return false;
        }
        return true;
    }

    public void endWrite() {
        writesInFlight.decrementAndGet();
    }

    /** Clears the write start so writeRunningFor reports 0. */
    public void markWriteFinished() {
        writeStartedNanos = 0L;
    }

    public void markWriteStarted(final long nowNanos) {
        writeStartedNanos = nowNanos;
    }

    /**
     * Example: started at 1000 and now at 1500 gives 500; with no write running it gives 0.
     */
    public long writeRunningFor(final long nowNanos) {
        final long startedAt = writeStartedNanos;
        return startedAt == 0L ? 0L : nowNanos - startedAt;
    }

    public void markScheduled(final long nowNanos) {
        scheduledAtNanos = nowNanos;
    }

    /**
     * Like writeRunningFor, it returns 0 before markScheduled rather than time since an arbitrary
     * origin.
     */
    public long queuedFor(final long nowNanos) {
        final long scheduledAt = scheduledAtNanos;
        return scheduledAt == 0L ? 0L : nowNanos - scheduledAt;
    }

    /** True when no write is in flight. */
    public boolean isQuiescent() {
        return writesInFlight.get() == 0;
    }

    /** One-shot claim; only the winner tears down. */
    public boolean claimTeardown() {
        return teardownClaimed.compareAndSet(false, true);
    }

    /** Undoes a won teardown claim. */
    public void releaseTeardownClaim() {
        // Clears the flag without checking who holds it, so the next claimTeardown can win again.
        teardownClaimed.set(false);
    }

    /**
     * Only the first caller gets true.
     */
    public boolean claimResponseCompletion() {
        return responseCompletionAttempted.compareAndSet(false, true);
    }

    public boolean claimAdmissionRelease() {
        return admissionReleased.compareAndSet(false, true);
    }

    /**
     * Example: opened at 2000 and now at 5000 gives 3000 ns.
     */
    public long openFor(final long nowNanos) {
        return nowNanos - openedAtNanos;
    }

    public boolean isClosed() {
        return closed.get();
    }

    /**
     * Only the first call returns true; once it is set, claimWrite refuses new writes.
     */
    public boolean markClosed() {
        return closed.compareAndSet(false, true);
    }
}
