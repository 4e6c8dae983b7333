/*
 * Holds a stopping flag and a count of builds in flight, both guarded by one monitor. Workers call
 * buildStarted and buildFinished around each build, and the scheduler and workers poll stopping().
 * As a SmartLifecycle, start clears the flag, and stop sets it and then blocks, waiting on the
 * monitor until the count reaches zero or the drain timeout passes. Each buildFinished wakes that
 * wait with notifyAll so the count is checked again.
 */
package com.calvitra.matrixshred.engine;

import java.time.Duration;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.SmartLifecycle;
import org.springframework.stereotype.Component;

/**
 * Carries the app's intention to stop into the engine. While stopping, running builds stop at their
 * next check and no new build starts; stopping waits a while for the builds in flight.
 */
@Slf4j
@Component
public class MatrixShredShutdownSignal implements SmartLifecycle {

    static final Duration DRAIN_TIMEOUT = Duration.ofSeconds(10);

    private final Duration drainTimeout;
    private final Object monitor = new Object();
    private boolean running;
    private boolean stopping;
    /**
     * Can be read during the drain only while holding the monitor, which wait releases and then
     * takes back.
     */
    private int activeBuilds;

    @Autowired
    public MatrixShredShutdownSignal() {
        this(DRAIN_TIMEOUT);
    }

    /**
     * Package-private, for a drain timeout other than the default 10 seconds the public
     * constructor uses.
     */
    MatrixShredShutdownSignal(Duration drainTimeout) {
        this.drainTimeout = drainTimeout;
    }

    public boolean stopping() {
        synchronized (monitor) {
            return stopping;
        }
    }

    public void buildStarted() {
        synchronized (monitor) {
            activeBuilds++;
        }
    }

    public void buildFinished() {
        synchronized (monitor) {
            activeBuilds--;
            // Wakes a stop call waiting in awaitActiveBuilds so it checks the count again.
            monitor.notifyAll();
        }
    }

    @Override
    public void start() {
        synchronized (monitor) {
            running = true;
            stopping = false;
        }
    }

    /** Stops accepting work and waits up to the drain timeout for the builds in flight to stop. */
    @Override
    public void stop() {
        synchronized (monitor) {
            stopping = true;
            running = false;
            // Runs while holding the monitor, but each wait releases it, so buildFinished and
            // stopping() can still proceed during the drain.
            awaitActiveBuilds();
        }
    }

    @Override
    public boolean isRunning() {
        synchronized (monitor) {
            return running;
        }
    }

    private void awaitActiveBuilds() {
        // The deadline uses nanoTime, and remaining is recomputed after every wake because
        // notifyAll or a spurious wakeup can end a wait early.
        long deadline = System.nanoTime() + drainTimeout.toNanos();
        long remaining = drainTimeout.toNanos();
        while (activeBuilds > 0 && remaining > 0) {
            try {
                // Milliseconds are rounded down, and Math.max keeps the value at least 1, since
                // wait(0) would wait with no limit; 10 s first waits 10000 ms, and a wake at 3 s
                // leaves about 7000.
                monitor.wait(Math.max(1, remaining / 1_000_000));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // Restores the flag and returns at once, without the warning, even if builds
                // remain.
                return;
            }
            remaining = deadline - System.nanoTime();
        }
        if (activeBuilds > 0) {
            // Not fatal: the reaper fails the builds left behind as stalled.
            log.warn("{} Matrix Shred build(s) still running after {} s; the reaper will fail them as stalled",
                    activeBuilds, drainTimeout.toSeconds());
        }
    }
}
