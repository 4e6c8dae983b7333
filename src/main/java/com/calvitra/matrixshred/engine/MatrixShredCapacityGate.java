/*
 * Blocks a build thread until the work capacity service reports room, polling every two seconds,
 * and returns early once shutdown starts. The caller's callbacks let it report the wait: one runs
 * once at the start, the other on every poll.
 */
package com.calvitra.matrixshred.engine;

import com.calvitra.queue.service.WorkCapacityService;

import java.time.Duration;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Waits until the work capacity service accepts more work, or until shutdown starts.
 */
@Component
public class MatrixShredCapacityGate {

    static final Duration POLL_INTERVAL = Duration.ofSeconds(2);

    private final WorkCapacityService workCapacityService;

    private final MatrixShredShutdownSignal shutdownSignal;

    private final Sleeper sleeper;

    /** Sleeps between capacity polls. */
    @FunctionalInterface
    interface Sleeper {
        void sleep(Duration duration) throws InterruptedException;
    }

    @Autowired
    public MatrixShredCapacityGate(WorkCapacityService workCapacityService,
                                   MatrixShredShutdownSignal shutdownSignal) {

        // The default sleeper is Thread.sleep, so an interrupt ends the wait with
        // InterruptedException thrown out of awaitCapacity.
        this(workCapacityService, shutdownSignal, duration -> Thread.sleep(duration.toMillis()));
    }

    /**
     * Accepts any sleeper, so the wait can be driven without real sleeping.
     */
    MatrixShredCapacityGate(WorkCapacityService workCapacityService,
                             MatrixShredShutdownSignal shutdownSignal,
                             Sleeper sleeper) {

        this.workCapacityService = workCapacityService;
        this.shutdownSignal = shutdownSignal;
        this.sleeper = sleeper;
    }

    /**
     * Blocks until capacity is available or shutdown starts, polling every {@link #POLL_INTERVAL}.
     * {@code onFirstWait} runs once if it has to wait at all, {@code whileWaiting} before each sleep.
     */
    public void awaitCapacity(Runnable onFirstWait, Runnable whileWaiting) throws InterruptedException {
        boolean waited = false;

        // Shutdown is checked first, so capacity is not polled once stopping; a normal return does
        // not say which condition ended the wait.
        while (!shutdownSignal.stopping() && !workCapacityService.canAcceptMoreWork()) {
            if (!waited) {
                // If capacity is there at the first check, neither callback runs.
                onFirstWait.run();
                waited = true;
            }
            whileWaiting.run();
            sleeper.sleep(POLL_INTERVAL);
        }
    }
}
