/*
 * Holds one deadline and an atomic RUNNING, COMMITTING or EXPIRED state, shared by the worker and
 * the waiting caller. Whichever compare-and-set first moves the state out of RUNNING decides
 * whether the work commits or is abandoned.
 */
package com.calvitra.visi.writer.service;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.LongSupplier;

/**
 * One deadline for a chat-history operation on a monotonic clock, and the state that decides
 * whether the operation may still commit.
 */
public final class WriterOperationBudget {

    public enum State { RUNNING, COMMITTING, EXPIRED }

    private final LongSupplier clock;
    private final long deadlineNanos;
    private final AtomicReference<State> state = new AtomicReference<>(State.RUNNING);

    public WriterOperationBudget(long budgetMillis, LongSupplier clock) {
        this.clock = clock;
        // The budget is added in nanoseconds to the clock's current reading, so only differences
        // between clock readings matter.
        this.deadlineNanos = clock.getAsLong() + TimeUnit.MILLISECONDS.toNanos(budgetMillis);
    }

    public long remainingMillis() {
        long remaining = deadlineNanos - clock.getAsLong();
        // Truncated to whole milliseconds, so 0.9ms left already counts as 0 and is treated as
        // expired.
        return Math.max(0, TimeUnit.NANOSECONDS.toMillis(remaining));
    }

    public void requireRunning() {
        if (state.get() != State.RUNNING || remainingMillis() == 0) {
            throw new WriterOperationExpiredException();
        }
    }

    public void admitCommit() {
        if (remainingMillis() == 0) {
            // Marks the budget EXPIRED before refusing, so no later call can admit a commit.
            state.compareAndSet(State.RUNNING, State.EXPIRED);
            throw new WriterOperationExpiredException();
        }
        // Fails when the caller's expire has already won, so at most one of commit and expiry
        // happens.
        if (!state.compareAndSet(State.RUNNING, State.COMMITTING)) {
            throw new WriterOperationExpiredException();
        }
    }

    public boolean expire() {
        return state.compareAndSet(State.RUNNING, State.EXPIRED);
    }

    public State state() {
        return state.get();
    }
}
