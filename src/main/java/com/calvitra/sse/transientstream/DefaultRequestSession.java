/*
 * Runs one SSE request session over a Spring SseEmitter. Events are encoded by the codec and sent
 * under writeLock, while the state, the producer subscription and the detach time are guarded by
 * stateLock, and every path needing both takes writeLock first. A session starts ACTIVE and ends
 * once in COMPLETED, CANCELLED, SUPERSEDED or FAILED, possibly passing through DETACHED under
 * CONTINUE_PRODUCER. complete() tears down inline; other endings release the registry slot unless
 * detaching and leave disposal and emitter closing to registry cleanup. Atomic flags settle
 * teardown ownership, the emitter close and the lifecycle reservation at most once.
 */
package com.calvitra.sse.transientstream;

import com.calvitra.sse.codec.EventCodec;
import com.calvitra.sse.codec.SseWireData;
import com.calvitra.sse.security.SsePrincipal;

import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import lombok.extern.slf4j.Slf4j;

import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import reactor.core.Disposable;

@Slf4j
class DefaultRequestSession<E> implements RequestSession<E> {

    /**
     * Only ACTIVE accepts writes; DETACHED is reached only through disconnectedState under
     * CONTINUE_PRODUCER and may still move to any other end state, while the remaining states are
     * final.
     */
    private enum State { ACTIVE, COMPLETED, CANCELLED, SUPERSEDED, FAILED, DETACHED }

    private final UUID id = UUID.randomUUID();
    private final SsePrincipal principal;
    private final SessionSlot slot;
    private final SseEmitter emitter;
    private final EventCodec<E> codec;
    private final DisconnectPolicy disconnectPolicy;
    private final TransientSessionRegistry registry;
    /**
     * Guards state, detachedAtMillis and upstream; whenever both locks are needed, writeLock is
     * taken first.
     */
    private final Object stateLock = new Object();
    // Serialises emit/complete so a successful write never spans a concurrent
    // emitter.complete(): a producer that has already read ACTIVE finishes its
    // write while a terminal call blocks here, then sees the final state and
    // aborts instead of sending into a closed emitter. Held outside stateLock so
    // a long write never blocks markStalled/cancel on stateLock.
    private final Object writeLock = new Object();

    private State state = State.ACTIVE;
    /**
     * Stamped on entering DETACHED and read by isDetachedFor; meaningful only while detached.
     */
    private long detachedAtMillis;
    /**
     * Producer subscription, replaced by registerUpstream and disposed on teardown, except that a
     * detached session keeps it.
     */
    private Disposable upstream;
    // Volatile: stamped by the writing thread and read by the idle check on
    // another thread.
    private volatile long lastActivityMillis = System.currentTimeMillis();
    // Start of the in-flight keep-alive write; 0 when none is running.
    private volatile long keepAliveStartedNanos;
    /**
     * Until markInitialized, write and keepAliveIfIdle send nothing.
     */
    private final AtomicBoolean initialized = new AtomicBoolean();
    // Held while a keep-alive write for this session is in flight.
    private final AtomicBoolean keepAliveInFlight = new AtomicBoolean();
    /**
     * Lets one cleanup run at a time; releaseCleanupClaim reopens it so a later attempt can run.
     */
    private final AtomicBoolean cleanupClaimed = new AtomicBoolean();
    // Ensures the emitter is completed exactly once.
    private final AtomicBoolean emitterClosed = new AtomicBoolean();
    // Which side owns teardown: the inline complete() path, a worker, or
    // parked while the session is detached.
    private enum Teardown { NONE, INLINE, WORKER, PARKED, FINISHED }
    private final AtomicReference<Teardown> teardown = new AtomicReference<>(Teardown.NONE);
    // Whether this session still holds its lifecycle reservation; it is given
    // back to the registry exactly once.
    private final AtomicBoolean lifecycleHeld = new AtomicBoolean(true);

    DefaultRequestSession(
            SsePrincipal principal,
            SessionSlot slot,
            SseEmitter emitter,
            EventCodec<E> codec,
            DisconnectPolicy disconnectPolicy,
            TransientSessionRegistry registry
    ) {
        this.principal = principal;
        this.slot = slot;
        this.emitter = emitter;
        this.codec = codec;
        this.disconnectPolicy = disconnectPolicy;
        this.registry = registry;
    }

    /*
     * Raw emitter. Sends made directly through it are not serialised by
     * writeLock.
     */
    SseEmitter emitter() {
        return emitter;
    }

    SessionSlot slot() {
        return slot;
    }

    SsePrincipal principal() {
        return principal;
    }

    @Override
    public UUID id() {
        return this.id;
    }

    @Override
    public CancellationToken cancellation() {
        /*
         * CANCEL_PRODUCER: cancelled as soon as the session is no longer ACTIVE.
         * CONTINUE_PRODUCER: cancelled only once the session was cancelled or
         * superseded, so a detached producer keeps running.
         */
        return () -> {
            // The state is read on every call, so the token reflects transitions made after it was
            // handed out.
            synchronized (stateLock) {
                return isCancelledLocked();
            }
        };
    }

    private boolean isCancelledLocked() {
        if (this.disconnectPolicy == DisconnectPolicy.CANCEL_PRODUCER) {
            return this.state != State.ACTIVE;
        }
        return isStoppedLocked();
    }

    private boolean isStoppedLocked() {
        return this.state == State.CANCELLED || this.state == State.SUPERSEDED;
    }

    void markInitialized() {
        this.initialized.set(true);
    }

    @Override
    public boolean isActive() {
        synchronized (this.stateLock) {
            return this.state == State.ACTIVE;
        }
    }

    boolean isDetached() {
        synchronized (this.stateLock) {
            return this.state == State.DETACHED;
        }
    }

    /**
     * Example: detached at 1000 with a limit of 500, a check at 1600 gives 600 >= 500, so true.
     */
    boolean isDetachedFor(long limitMillis, long now) {
        synchronized (this.stateLock) {
            return this.state == State.DETACHED && now - this.detachedAtMillis >= limitMillis;
        }
    }

    private State disconnectedState() {
        return this.disconnectPolicy == DisconnectPolicy.CONTINUE_PRODUCER
                ? State.DETACHED
                : State.FAILED;
    }

    /**
     * From ACTIVE any state is allowed, from DETACHED any state but DETACHED, and from a final
     * state nothing, so ending twice returns false. Example: DETACHED to CANCELLED succeeds,
     * COMPLETED to FAILED fails. Caller must hold stateLock.
     */
    private boolean moveToLocked(State endState) {
        var endable = this.state == State.ACTIVE || this.state == State.DETACHED && endState != State.DETACHED;
        if (!endable) {
            return false;
        }
        this.state = endState;
        if (endState == State.DETACHED) {
            this.detachedAtMillis = System.currentTimeMillis();
        }
        return true;
    }

    @Override
    public boolean emit(E event) {
        return write(event);
    }

    @Override
    public boolean fail(E errorEvent) {
        // An inactive session sends nothing; a detached one is moved to FAILED, and a finished one
        // stays as it is. On the active path fail only writes and never closes the stream.
        if (!isActive()) {
            this.endQuietly(State.FAILED);
            return false;
        }
        return write(errorEvent);
    }

    @Override
    public boolean complete(E terminalEvent) {
        // A detached session moves to COMPLETED here without writing.
        if (!isActive()) {
            this.endQuietly(State.COMPLETED);
            return false;
        }
        // Serialised on writeLock: the terminal write and the state flip become
        // atomic together, so no producer write can overlap emitter.complete().
        synchronized (this.writeLock) {
            // write and complete() take writeLock again, which Java monitors allow on the same
            // thread.
            if (!write(terminalEvent)) {
                return false;
            }
            return complete();
        }
    }

    @Override
    public boolean complete() {
        if (!isActive()) {
            this.endQuietly(State.COMPLETED);
            return false;
        }
        Disposable toDispose;
        // Same lock order as write and keepAliveIfIdle, writeLock then stateLock; reversing it on
        // any path risks deadlock.
        synchronized (this.writeLock) {
            synchronized (this.stateLock) {
                if (this.state != State.ACTIVE) {
                    return false;
                }
                // When a worker already owns teardown, the session is left ACTIVE and the call
                // reports false.
                if (!this.claimInlineTeardown()) {
                    return false;
                }
                this.state = State.COMPLETED;
                toDispose = this.upstream;
                this.upstream = null;
            }
        }
        // Registry release, disposal and emitter completion run after both locks are dropped, so
        // their callbacks run outside this session's locks.
        this.registry.releaseIfCurrent(this);
        if (toDispose != null) {
            this.dispose(toDispose);
        }
        this.closeEmitter();
        // State is COMPLETED here, so finishTeardown marks FINISHED and returns the lifecycle
        // reservation rather than parking.
        this.finishTeardown();
        return true;
    }

    @Override
    public void cancel() {
        this.endQuietly(State.CANCELLED);
    }

    void supersede() {
        // Only the call that actually ended the session goes on to release it.
        if (this.deactivate()) {
            this.releaseAfterDeactivation();
        }
    }

    private void requestCleanup() {
        this.registry.requestCleanup(this);
    }

    boolean deactivate() {
        // Takes only stateLock, so it returns without waiting for a write in progress.
        return endWithoutBlocking(State.SUPERSEDED);
    }

    boolean markStalled() {
        synchronized (this.stateLock) {
            // Only an ACTIVE session stalls: under CONTINUE_PRODUCER it detaches, under
            // CANCEL_PRODUCER it fails. True only when this call made the change.
            return this.state == State.ACTIVE && this.moveToLocked(this.disconnectedState());
        }
    }

    private boolean endWithoutBlocking(State endState) {
        synchronized (this.stateLock) {
            return this.moveToLocked(endState);
        }
    }

    void releaseAfterDeactivation() {
        // A detached session keeps its registry slot; every other state gives it up if still
        // current. Cleanup is requested either way.
        if (!this.isDetached()) {
            this.registry.releaseIfCurrent(this);
        }
        this.requestCleanup();
    }

    private boolean claimInlineTeardown() {
        return this.teardown.compareAndSet(Teardown.NONE, Teardown.INLINE);
    }

    boolean claimWorkerTeardown() {
        if (this.teardown.compareAndSet(Teardown.NONE, Teardown.WORKER)) {
            return true;
        }
        // A parked session may be adopted by a worker, but not while it is
        // still detached.
        return !this.isDetached()
                && this.teardown.compareAndSet(Teardown.PARKED, Teardown.WORKER);
    }

    /**
     * A session parked here can later be adopted by a worker through claimWorkerTeardown once it
     * has left DETACHED.
     */
    void finishTeardown() {
        Disposable leftover;
        // A detached session is parked instead of torn down.
        synchronized (this.stateLock) {
            if (this.state == State.DETACHED) {
                this.teardown.set(Teardown.PARKED);
                return;
            }
            leftover = this.upstream;
            this.upstream = null;
        }

        if (leftover != null) {
            this.dispose(leftover);
        }
        this.teardown.set(Teardown.FINISHED);
        releaseLifecycle();
    }

    // Gives the lifecycle reservation back to the registry at most once.
    private void releaseLifecycle() {
        if (this.lifecycleHeld.compareAndSet(true, false)) {
            this.registry.releaseReservation();
        }
    }

    boolean claimCleanup() {
        return this.cleanupClaimed.compareAndSet(false, true);
    }

    void releaseCleanupClaim() {
        this.cleanupClaimed.set(false);
    }

    void finishCleanup() {
        Disposable toDispose = null;
        synchronized (this.stateLock) {
            // A detached session keeps its upstream.
            if (this.state != State.DETACHED) {
                toDispose = this.upstream;
                this.upstream = null;
            }
        }
        if (toDispose != null) {
            this.dispose(toDispose);
        }
        // The emitter is closed even for a detached session, whose upstream is left running.
        this.closeEmitter();
    }

    boolean hasUpstream() {
        synchronized (this.stateLock) {
            return this.upstream != null;
        }
    }

    void abandon() {
        // Detaches or fails according to the policy, then requests cleanup even when the session
        // had already ended.
        this.endQuietly(this.disconnectedState());
        this.requestCleanup();
    }

    @Override
    public void registerUpstream(Disposable subscription) {
        if (subscription == null) {
            return;
        }
        // A newer subscription displaces and disposes the older one. One not stored because the
        // session has ended is disposed at once.
        Disposable displaced = null;
        boolean stored = false;
        synchronized (this.stateLock) {
            // A detached session still accepts an upstream
            if (this.state == State.ACTIVE || this.state == State.DETACHED) {
                displaced = this.upstream;
                this.upstream = subscription;
                stored = true;
            }
        }
        if (displaced != null) {
            this.dispose(displaced);
            return;
        }
        if (!stored || this.cancellation().isCancelled()) {
            this.dispose(subscription);
        }
    }

    @Override
    public boolean runUnlessCancelled(Runnable action) {
        // The action runs holding stateLock, so no transition can happen on another thread until
        // it returns.
        synchronized (this.stateLock) {
            if (this.isCancelledLocked()) {
                return false;
            }
            action.run();
            return true;
        }
    }

    @Override
    public boolean runIfActive(Runnable action) {
        synchronized (this.stateLock) {
            if (this.state != State.ACTIVE) {
                return false;
            }
            action.run();
            return true;
        }
    }

    private boolean write(E event) {
        // Cheap pre-check; encoding then happens outside both locks, so codec work never holds
        // writeLock.
        if (!this.initialized.get() || !this.isActive()) {
            return false;
        }
        var encoded = this.codec.encode(event);
        synchronized (this.writeLock) {
            // Re-check under the write lock so this write is atomic with regard
            // to a concurrent terminal closure.
            synchronized (this.stateLock) {
                if (this.state != State.ACTIVE) {
                    return false;
                }
            }
            try {
                this.emitter.send(SseEmitter.event()
                        .name(encoded.eventName())
                        .data(new SseWireData(encoded.wireData())));
                // Stamped only after a send succeeds, so idle time counts from the last delivered
                // write.
                this.lastActivityMillis = System.currentTimeMillis();
                return true;
            } catch (Exception e) {
                log.debug("SSE write failed for session {}: {}", this.id, e.getMessage());
                // A failed send detaches under CONTINUE_PRODUCER and fails under CANCEL_PRODUCER.
                this.endQuietly(this.disconnectedState());
                return false;
            }
        }
    }

    private void endQuietly(State endState) {
        synchronized (this.stateLock) {
            // Only the call that made the transition releases and requests cleanup.
            if (!this.moveToLocked(endState)) {
                return;
            }
        }
        // A detached session stays the registry's current one for its slot.
        if (endState != State.DETACHED) {
            this.registry.releaseIfCurrent(this);
        }
        // Teardown is left to the registry's cleanup; a detached session keeps
        // its upstream.
        this.requestCleanup();
    }

    boolean claimKeepAlive() {
        // At most one keep-alive per session at a time; a successful claimant must later call
        // releaseKeepAlive.
        return this.keepAliveInFlight.compareAndSet(false, true);
    }

    // Stamps the start of a keep-alive write.
    void markWriteStarted() {
        this.keepAliveStartedNanos = System.nanoTime();
    }

    void releaseKeepAlive() {
        // The stamp is cleared before the flag drops, so a new claimant's markWriteStarted is
        // never wiped by this reset.
        this.keepAliveStartedNanos = 0;
        this.keepAliveInFlight.set(false);
    }

    /*
     * 0 while no keep-alive write is running. Negative elapsed time is clamped
     * to 0.
     */
    long writeRunningForMillis(long nowNanos) {
        var started = this.keepAliveStartedNanos;
        // Example: started at 1,000,000,000 ns and now at 3,500,000,000 ns gives 2500 ms.
        return started == 0 ? 0 : TimeUnit.NANOSECONDS.toMillis(Math.max(0, nowNanos - started));
    }

    boolean isIdleFor(long idleThresholdMillis, long now) {
        // Example: last activity at 10000, now 40000 and a threshold of 30000 gives true.
        return now - this.lastActivityMillis >= idleThresholdMillis;
    }

    /*
     * Sends a keep-alive comment if the session has been idle for at least the
     * threshold. Returns whether the session is still active.
     */
    boolean keepAliveIfIdle(long idleThresholdMillis) {
        // Before initialization nothing is sent; the result only reports whether the session is
        // active.
        if (!this.initialized.get()) {
            return this.isActive();
        }
        // A session written to within the threshold gets no keep-alive, and no locks are taken.
        if (System.currentTimeMillis() - this.lastActivityMillis < idleThresholdMillis) {
            return this.isActive();
        }
        synchronized (this.writeLock) {
            synchronized (this.stateLock) {
                if (this.state != State.ACTIVE) {
                    return false;
                }
            }
            try {
                // Keep-alive comments are SSE lines the client parser ignores.
                this.emitter.send(SseEmitter.event().comment("keep-alive"));
                this.lastActivityMillis = System.currentTimeMillis();
                return true;
            } catch (Exception e) {
                // A failed keep-alive means the channel is dead; end the session
                // as disconnected.
                log.debug("SSE keep-alive failed for session {}: {}", this.id, e.getMessage());
                this.endQuietly(this.disconnectedState());
                return false;
            }
        }
    }

    /*
     * Completes the emitter once. Best-effort: failures are logged and
     * swallowed.
     */
    private void closeEmitter() {
        // Both complete() and cleanup can reach here; only the first caller completes the emitter.
        if (!this.emitterClosed.compareAndSet(false, true)) {
            return;
        }
        try {
            this.emitter.complete();
        } catch (Exception e) {
            log.debug("Completing SSE emitter for session {} failed: {}", this.id, e.getMessage());
        }
    }

    private void dispose(Disposable subscription) {
        try {
            // Skips an already disposed subscription; a failing dispose is logged and swallowed so
            // teardown continues.
            if (!subscription.isDisposed()) {
                subscription.dispose();
            }
        } catch (Exception e) {
            log.debug("Disposing upstream for session {} failed: {}", this.id, e.getMessage());
        }
    }
}
