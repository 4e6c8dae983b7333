/*
 * Limits how many conversions run at once with one fair semaphore shared by every caller in the
 * process, offering a bounded wait for request threads and an unbounded one for workers. Both
 * paths funnel through runAndRelease, which returns the permit however the conversion ends, so a
 * conversion that throws never leaks capacity.
 */
package com.calvitra.proposaloutline.source;

import com.calvitra.proposaloutline.exception.OutlineServiceBusyException;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Bounds concurrent conversions: a fair semaphore shared by every outline source read in the process.
 *
 * <p>
 * Worker reads ({@link #onWorkerPath}) wait for a permit without a time limit. Request reads
 * ({@link #onRequestPath}) wait a fixed window instead and fail with {@link OutlineServiceBusyException} past it.
 */
@Component
public class ConvertedSourceGate {

    private static final String BUSY_MESSAGE = "Office document conversion is at capacity";

    private final Semaphore permits;
    private final long acquireTimeoutMs;

    public ConvertedSourceGate(
            @Value("${proposal.outline.converted-source.max-concurrent:2}") int maxConcurrent,
            @Value("${proposal.outline.converted-source.acquire-timeout-ms:10000}") long acquireTimeoutMs) {
        // Zero or a negative count would build a semaphore no caller could ever acquire from, so
        // startup fails instead.
        if (maxConcurrent < 1) {
            throw new IllegalArgumentException(
                    "proposal.outline.converted-source.max-concurrent (PO_CONVERTED_SOURCE_MAX_CONCURRENT)"
                            + " must be at least 1, but was " + maxConcurrent);
        }
        // Fairness hands out permits in arrival order, so a steady stream of requests cannot
        // starve a waiting worker.
        this.permits = new Semaphore(maxConcurrent, true);
        this.acquireTimeoutMs = acquireTimeoutMs;
    }

    /** A bounded wait; {@link OutlineServiceBusyException} past the window, never a quiet stall on a request thread. */
    public <T> T onRequestPath(Supplier<T> conversion) {
        boolean acquired;
        try {
            acquired = permits.tryAcquire(acquireTimeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that tryAcquire cleared, then reports the interruption
            // to the request caller as busy.
            Thread.currentThread().interrupt();
            throw new OutlineServiceBusyException(BUSY_MESSAGE, e);
        }
        if (!acquired) {
            throw new OutlineServiceBusyException(BUSY_MESSAGE);
        }
        return runAndRelease(conversion);
    }

    /** Waits for its turn without a time limit. */
    public <T> T onWorkerPath(Supplier<T> conversion) throws InterruptedException {
        // An interrupt while waiting propagates as InterruptedException; no permit was taken, so
        // none is released.
        permits.acquire();
        return runAndRelease(conversion);
    }

    int availablePermits() {
        return permits.availablePermits();
    }

    private <T> T runAndRelease(Supplier<T> conversion) {
        try {
            return conversion.get();
        } finally {
            permits.release();
        }
    }
}
