/*
 * Tracks live transient SSE sessions, with at most one per slot key. It also caps how many may be
 * reserved at once. A periodic sweep uses two small thread pools for its work. Keep-alive writes
 * run on one pool and session teardown on the other. A session is queued for teardown in a map,
 * and every drain, including the one at the start of each sweep, retries entries the cleanup pool
 * could not accept. Claim flags on each session keep a session from having two keep-alives or two
 * cleanups queued at the same time.
 */
package com.calvitra.sse.transientstream;

import com.calvitra.sse.exception.SubscriptionCapacityExceededException;
import com.calvitra.sse.jmx.SseEmitterJmx;

import jakarta.annotation.PreDestroy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class TransientSessionRegistry {

    /**
     * Keyed by slot key. install replaces the entry, and releaseIfCurrent removes it only while it
     * still maps to the same session.
     */
    private final Map<String, DefaultRequestSession<?>> slots = new ConcurrentHashMap<>();
    /**
     * Keyed by session id; entries stay until a cleanup task finishes them successfully.
     */
    private final Map<UUID, DefaultRequestSession<?>> awaitingCleanup = new ConcurrentHashMap<>();
    private final ExecutorService keepAlivePool;
    private final ExecutorService cleanupPool;
    private final long writeStallLimitMillis;
    private final int maxSessions;
    /**
     * Counted separately from the slots map, because capacity is claimed before a session exists.
     */
    private final AtomicInteger reserved = new AtomicInteger();
    private final long maxDetachedMillis;

    /**
     * 600000 ms, which is ten minutes.
     */
    static final long DEFAULT_MAX_DETACHED_MILLIS = 600_000L;

    TransientSessionRegistry(int writerThreads, long writeStallLimitMillis, int maxSessions) {
        this(writerThreads, writeStallLimitMillis, maxSessions, DEFAULT_MAX_DETACHED_MILLIS);
    }

    @Autowired
    public TransientSessionRegistry(
            @Value("${sse.heartbeat.writer-threads:#{4}}") int writerThreads,
            @Value("${sse.heartbeat.write-stall-limit-ms:#{30000}}") long writeStallLimitMillis,
            @Value("${sse.transient.max-sessions-per-instance:#{256}}") int maxSessions,
            @Value("${sse.transient.max-detached-ms:#{600000}}") long maxDetachedMillis) {
        this.writeStallLimitMillis = writeStallLimitMillis;
        this.maxSessions = maxSessions;
        this.maxDetachedMillis = maxDetachedMillis;
        // This is a fixed-size pool with a bounded queue of max(writerThreads*4, 16). For example,
        // 4 threads give a queue of 16 and 8 threads give 32. When the queue is full, AbortPolicy
        // throws, and submitKeepAlive catches that.
        this.keepAlivePool = new ThreadPoolExecutor(
                writerThreads,
                writerThreads,
                0L,
                TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(Math.max(writerThreads * 4, 16)),
                daemonFactory("sse-transient-keepalive"),
                new ThreadPoolExecutor.AbortPolicy());
        // A second thread starts only once the 32-slot queue is full. An idle extra thread exits
        // after 60 seconds.
        this.cleanupPool = new ThreadPoolExecutor(
                1,
                2,
                60L,
                TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(32),
                daemonFactory("sse-transient-cleanup"),
                new ThreadPoolExecutor.AbortPolicy());
        SseEmitterJmx.registerTransientRegistry(this);
    }

    // Atomically claims capacity for a session before its container connection exists, so a burst
    // of concurrent connects cannot exceed the per-instance ceiling.
    void reserve() {
        int current;
        do {
            // If compareAndSet loses a race, the loop rereads and checks the limit again. With
            // maxSessions 256, the caller that moves 255 to 256 succeeds, and the next caller sees
            // 256 and throws.
            current = reserved.get();
            if (current >= maxSessions) {
                throw new SubscriptionCapacityExceededException(maxSessions);
            }
        } while (!reserved.compareAndSet(current, current + 1));
    }

    void releaseReservation() {
        // The count is floored at zero, so an extra release cannot drive it negative.
        reserved.updateAndGet(current -> current > 0 ? current - 1 : 0);
    }

    public int reservedCount() {
        return reserved.get();
    }

    void install(DefaultRequestSession<?> session) {
        AtomicReference<DefaultRequestSession<?>> displaced = new AtomicReference<>();
        // compute runs atomically for the key. Only the caller whose deactivate() returns true
        // records the old session, so that session is released once. Reinstalling the same session
        // displaces nothing.
        slots.compute(session.slot().key(), (key, existing) -> {
            if (existing != null && existing != session && existing.deactivate()) {
                displaced.set(existing);
            }
            return session;
        });
        DefaultRequestSession<?> previous = displaced.get();
        if (previous != null) {
            // The release happens after compute returns, so the old session's teardown does not
            // run while the map is updating this key.
            previous.releaseAfterDeactivation();
        }
    }

    void releaseIfCurrent(DefaultRequestSession<?> session) {
        // The two-argument remove acts only if the slot still maps to this session, so a displaced
        // session cannot evict its replacement.
        slots.remove(session.slot().key(), session);
    }

    public void cancel(SessionSlot slot) {
        DefaultRequestSession<?> session = slots.get(slot.key());
        if (session != null) {
            session.cancel();
        }
    }

    public void cancelForOwner(String owner) {
        // Matches are collected first, and cancellation runs after the map traversal has finished.
        List<DefaultRequestSession<?>> owned = new ArrayList<>();
        slots.forEach((key, session) -> {
            if (session.slot().owner().equals(owner)) {
                owned.add(session);
            }
        });
        owned.forEach(DefaultRequestSession::cancel);
        if (!owned.isEmpty()) {
            log.info("Cancelled {} transient SSE session(s) for '{}'", owned.size(), owner);
        }
    }

    public int size() {
        return slots.size();
    }

    // Cancels producers that have run too long without a client, abandons sessions whose write has
    // stalled past the limit, and sends keep-alives to idle attached sessions.
    void sendKeepAlives(long idleThresholdMillis) {
        // Running the drain first means teardowns that were rejected earlier get another attempt
        // on every sweep.
        drainCleanup();
        // Write durations use the monotonic nanosecond clock, while the idle and detached checks
        // use wall-clock milliseconds.
        long nowNanos = System.nanoTime();
        long now = System.currentTimeMillis();
        for (DefaultRequestSession<?> session : slots.values()) {
            if (session.isDetachedFor(maxDetachedMillis, now)) {
                log.warn("Transient SSE producer kept running {} ms after its client left; stopping it",
                        maxDetachedMillis);
                session.cancel();
                continue;
            }
            // A detached session still within its limit has no client to keep alive, so neither
            // the stall check nor a keep-alive applies.
            if (session.isDetached()) {
                continue;
            }
            if (session.writeRunningForMillis(nowNanos) > writeStallLimitMillis) {
                // Detached sessions were skipped above, so only a write on an attached connection
                // reaches here.
                log.warn("Transient SSE keep-alive has been writing for over {} ms; abandoning the session",
                        writeStallLimitMillis);
                abandon(session);
                continue;
            }
            if (!session.isIdleFor(idleThresholdMillis, now)) {
                continue;
            }
            submitKeepAlive(session);
        }
    }

    private void abandon(DefaultRequestSession<?> session) {
        // The session is released only when markStalled returns true.
        if (session.markStalled()) {
            session.releaseAfterDeactivation();
        }
    }

    // Queues the session for teardown on the cleanup pool; only the first claim proceeds.
    void requestCleanup(DefaultRequestSession<?> session) {
        if (!session.claimWorkerTeardown()) {
            return;
        }
        // The session is recorded before draining, so if the pool rejects it, it stays queued for
        // a later drain.
        awaitingCleanup.put(session.id(), session);
        drainCleanup();
    }

    private void drainCleanup() {
        for (DefaultRequestSession<?> session : awaitingCleanup.values()) {
            // A false result means another drain already holds this session's cleanup claim, which
            // stops the same session from being submitted twice.
            if (!session.claimCleanup()) {
                continue;
            }
            try {
                cleanupPool.execute(() -> {
                    try {
                        session.finishCleanup();
                        // The entry is removed only after finishCleanup succeeds. If that throws,
                        // the entry stays, the finally block frees the claim, and a later drain
                        // retries it. finishTeardown runs only after removal.
                        awaitingCleanup.remove(session.id(), session);
                        session.finishTeardown();
                    } catch (Exception e) {
                        log.debug("Cleanup failed for a transient session: {}", e.getMessage());
                    } finally {
                        session.releaseCleanupClaim();
                    }
                });
            } catch (RejectedExecutionException e) {
                session.releaseCleanupClaim();
                // Leave the session awaiting cleanup; the next drain retries it.
                log.debug("Cleanup pool saturated; {} session(s) awaiting teardown", awaitingCleanup.size());
                // The drain stops at the first rejection, because the rest would be rejected too;
                // they wait for the next drain.
                return;
            }
        }
    }

    private void submitKeepAlive(DefaultRequestSession<?> session) {
        // At most one keep-alive per session is queued or running. The claim is freed in the
        // task's finally block or when the pool rejects the task.
        if (!session.claimKeepAlive()) {
            return;
        }
        try {
            keepAlivePool.execute(() -> {
                try {
                    // Record the write start so the stall check in the sweep can detect a hung write.
                    session.markWriteStarted();
                    session.keepAliveIfIdle(0L);
                } catch (Exception e) {
                    log.debug("Keep-alive sweep failed for a session: {}", e.getMessage());
                } finally {
                    session.releaseKeepAlive();
                }
            });
        } catch (RejectedExecutionException e) {
            session.releaseKeepAlive();
            log.debug("Keep-alive pool is saturated; the next sweep retries this session");
        }
    }

    /**
     * Daemon threads do not keep the JVM alive. Every thread from one factory gets the same name.
     */
    private static ThreadFactory daemonFactory(String name) {
        return runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        };
    }

    @PreDestroy
    void shutdown() {
        // shutdownNow interrupts running tasks and discards queued ones. Sessions still waiting in
        // the cleanup map are not drained here.
        keepAlivePool.shutdownNow();
        cleanupPool.shutdownNow();
    }
}
