/*
 * Collects cancel actions for one LLM invocation and runs each of them once, on the first cancel.
 * An action registered after cancellation runs at once. A separate one-shot latch records
 * termination, which awaitTermination waits on. Cancelling never marks termination.
 */
package com.calvitra.llmcall;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import okhttp3.Call;

/**
 * Cancellation and termination tracking for one LLM invocation.
 */
@Slf4j
public final class LlmCallScope {

    private final Object lock = new Object();

    private final List<Runnable> cancellers = new ArrayList<>();

    private final CountDownLatch terminated = new CountDownLatch(1);

    private boolean cancelled;

    void register(Call call) {
        registerCanceller(call::cancel);
    }

    /**
     * The decision is made under the lock, but the canceller runs outside it, so a slow or
     * re-entrant canceller cannot block other callers.
     */
    public void registerCanceller(Runnable canceller) {
        boolean cancelImmediately;
        synchronized (lock) {
            cancelImmediately = cancelled;
            if (!cancelImmediately) {
                cancellers.add(canceller);
            }
        }
        if (cancelImmediately) {
            runQuietly(canceller);
        }
    }

    /**
     * Only the first call runs the cancellers. The list is copied and cleared under the lock and
     * run outside it, and each canceller is isolated, so one that throws does not stop the rest.
     */
    public void cancel() {
        List<Runnable> toCancel;
        synchronized (lock) {
            if (cancelled) {
                return;
            }
            cancelled = true;
            toCancel = new ArrayList<>(cancellers);
            cancellers.clear();
        }
        toCancel.forEach(LlmCallScope::runQuietly);
    }

    private static void runQuietly(Runnable canceller) {
        try {
            canceller.run();
        } catch (RuntimeException e) {
            // Only the exception's class name is logged.
            log.warn("Could not cancel an in-flight LLM call: {}", e.getClass().getSimpleName());
        }
    }

    public boolean isCancelled() {
        synchronized (lock) {
            return cancelled;
        }
    }

    /**
     * The latch counts down from 1, so calling this again has no further effect.
     */
    public void markTerminated() {
        terminated.countDown();
    }

    public boolean isTerminated() {
        return terminated.getCount() == 0;
    }

    /**
     * Waits up to the budget for the invocation to terminate; returns false on
     * timeout or interruption.
     */
    public boolean awaitTermination(Duration budget) {
        try {
            // The budget is truncated to whole milliseconds, so 1.5 ms waits 1 ms. A zero budget
            // returns the current state at once.
            return terminated.await(budget.toMillis(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
