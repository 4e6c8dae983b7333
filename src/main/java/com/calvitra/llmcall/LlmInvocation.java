/*
 * Pairs an invocation's result future with its LlmCallScope, so callers can cancel both and wait
 * for termination. settled is for results already produced, and its awaitTermination returns true
 * at once.
 */
package com.calvitra.llmcall;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;

/**
 * A single LLM invocation: its eventual outcome plus its cancellation scope.
 */
public record LlmInvocation<T>(CompletableFuture<T> result, LlmCallScope scope) {

    public static <T> LlmInvocation<T> of(CompletableFuture<T> result, LlmCallScope scope) {
        return new LlmInvocation<>(result, scope);
    }

    /** An invocation whose scope is already terminated. */
    public static <T> LlmInvocation<T> settled(CompletableFuture<T> result) {
        LlmCallScope scope = new LlmCallScope();
        scope.markTerminated();
        return new LlmInvocation<>(result, scope);
    }

    /**
     * Cancels the scope and the result future.
     */
    public void cancel() {
        // The scope is cancelled first so that registered HTTP calls stop. Then the future is
        // completed with a CancellationException if it is not already done.
        scope.cancel();
        result.cancel(false);
    }

    public boolean awaitTermination(Duration budget) {
        return scope.awaitTermination(budget);
    }
}
