package com.calvitra.llmcall;

import java.util.concurrent.Callable;
import java.util.function.Supplier;

/**
 * Thread-bound current {@link LlmCallScope}. Work run through {@link #callInScope} sees the scope
 * from {@link #current()}, so the HTTP interceptors and metering wrappers can enlist the calls they
 * make in it; {@link #propagating} carries the caller's scope to work run on another thread.
 */
public final class LlmCallScopes {

    private static final ThreadLocal<LlmCallScope> CURRENT = new ThreadLocal<>();

    private LlmCallScopes() {
    }

    /** The scope of the running invocation, or null outside one. */
    public static LlmCallScope current() {
        return CURRENT.get();
    }

    /** Same as {@link #current()}; named for callers that handle the absent case. */
    public static LlmCallScope currentOrNull() {
        return CURRENT.get();
    }

    /** Runs {@code work} with {@code scope} as the current scope and restores the previous one afterwards. */
    public static <T> T callInScope(LlmCallScope scope, Supplier<T> work) {
        LlmCallScope previous = CURRENT.get();
        CURRENT.set(scope);
        try {
            return work.get();
        } finally {
            restore(previous);
        }
    }

    /**
     * Captures the caller's scope when wrapped and makes it current while the task runs; without a
     * scope the work is returned unwrapped.
     */
    public static <T> Callable<T> propagating(Callable<T> work) {
        LlmCallScope captured = CURRENT.get();
        if (captured == null) {
            return work;
        }
        return () -> {
            LlmCallScope previous = CURRENT.get();
            CURRENT.set(captured);
            try {
                return work.call();
            } finally {
                restore(previous);
            }
        };
    }

    private static void restore(LlmCallScope previous) {
        if (previous == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(previous);
        }
    }
}
