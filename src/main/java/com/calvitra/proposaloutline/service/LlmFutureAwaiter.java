/*
 * Blocks a caller on an LLM invocation's future with a deadline and turns every way the wait can
 * end into an LlmGenerationException with a failure category. On timeout, abandon cancels the
 * invocation and waits up to TERMINATION_BUDGET; whether the call stopped decides between a
 * TIMEOUT and an INTERRUPTED failure. The heartbeat overload first schedules a fixed-rate task
 * that publishes STILL_PROCESSING while the future is pending. It then delegates to the plain
 * await and cancels that task in a finally block, so heartbeats stop however the wait ends.
 */
package com.calvitra.proposaloutline.service;

import com.calvitra.llmcall.LlmInvocation;
import com.calvitra.proposaloutline.dto.ProposalOutlineEventType;
import com.calvitra.technicalalignment.llm.exception.LlmGenerationException;

import java.time.Duration;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BiConsumer;

import lombok.extern.slf4j.Slf4j;

@Slf4j
final class LlmFutureAwaiter {

    /** How long {@link #await} will wait for a cancelled call to actually stop. */
    private static final Duration TERMINATION_BUDGET = Duration.ofSeconds(10);

    private static final String HEARTBEAT_MESSAGE =
            "Still working — larger documents can take several minutes to generate.";

    private LlmFutureAwaiter() {
    }

    /**
     * Wait for {@code invocation} to finish, and abandon it if it does not.
     *
     * <p>On timeout the invocation is cancelled and given a short budget to stop before the
     * failure is reported.
     */
    static <T> T await(LlmInvocation<T> invocation, long timeoutSeconds, String callDescription) {
        try {
            // get blocks for at most timeoutSeconds, and each catch below maps one way the wait
            // can end.
            return invocation.result().get(timeoutSeconds, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            throw abandon(invocation, timeoutSeconds, callDescription, e);
        } catch (InterruptedException e) {
            // Cancel so the call does not outlive its interrupted caller, then restore the
            // interrupt flag that catching cleared so code further up the stack still sees it.
            invocation.cancel();
            Thread.currentThread().interrupt();
            throw new LlmGenerationException(LlmGenerationException.FailureCategory.INTERRUPTED,
                    callDescription + " was interrupted", e);
        } catch (CancellationException e) {
            // The future was cancelled before it produced a result, and this is reported under the
            // TIMEOUT category.
            throw new LlmGenerationException(LlmGenerationException.FailureCategory.TIMEOUT,
                    callDescription + " was cancelled after timing out", e);
        } catch (ExecutionException e) {
            // Unwrap the ExecutionException so that an LlmGenerationException thrown by the call
            // is rethrown unchanged and any other cause goes through classify; a null cause falls
            // back to the wrapper itself.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            if (cause instanceof LlmGenerationException llmException) throw llmException;
            throw LlmGenerationException.classify(cause);
        }
    }

    private static <T> LlmGenerationException abandon(
            LlmInvocation<T> invocation, long timeoutSeconds, String callDescription, TimeoutException e) {
        invocation.cancel();
        String message = callDescription + " exceeded " + timeoutSeconds + "s";

        // The result says whether the call stopped within the budget, so a caller may block for up
        // to timeoutSeconds plus 10 seconds in all.
        if (invocation.awaitTermination(TERMINATION_BUDGET)) {
            // The call has stopped, so report a plain timeout.
            return new LlmGenerationException(LlmGenerationException.FailureCategory.TIMEOUT, message, e);
        }

        // The call did not stop after being cancelled and may still be running; report it as
        // interrupted rather than as a timeout, and make it visible in the logs.
        log.warn("{} did not stop within {}s of being cancelled; not retrying while it may still be running",
                callDescription, TERMINATION_BUDGET.toSeconds());
        return new LlmGenerationException(LlmGenerationException.FailureCategory.INTERRUPTED,
                message + " and did not stop when cancelled", e);
    }

    /**
     * Wait for {@code invocation}, publishing periodic {@code STILL_PROCESSING} heartbeats while it
     * has not completed.
     */
    static <T> T await(
            LlmInvocation<T> invocation,
            long timeoutSeconds,
            String callDescription,
            ScheduledExecutorService heartbeatScheduler,
            Duration heartbeatPeriod,
            BiConsumer<ProposalOutlineEventType, String> notify) {
        // Null means heartbeats are disabled, which is why the finally block checks for null
        // before cancelling.
        ScheduledFuture<?> heartbeatTask = scheduleHeartbeat(
                invocation.result(), heartbeatScheduler, heartbeatPeriod, notify);
        try {
            return await(invocation, timeoutSeconds, callDescription);
        } finally {
            if (heartbeatTask != null) {
                // cancel(false) lets a heartbeat that is already running finish instead of
                // interrupting the notify callback partway through.
                heartbeatTask.cancel(false);
            }
        }
    }

    private static ScheduledFuture<?> scheduleHeartbeat(
            CompletableFuture<?> future,
            ScheduledExecutorService heartbeatScheduler,
            Duration heartbeatPeriod,
            BiConsumer<ProposalOutlineEventType, String> notify) {
        // A missing scheduler or callback, or a zero or negative period, disables heartbeats
        // rather than failing the call.
        if (heartbeatScheduler == null || notify == null
                || heartbeatPeriod == null || heartbeatPeriod.isZero() || heartbeatPeriod.isNegative()) {
            return null;
        }
        // The initial delay equals the period, so with a 30 s period (30000 ms) the first
        // heartbeat comes after 30 s and never immediately.
        long periodMillis = heartbeatPeriod.toMillis();
        return heartbeatScheduler.scheduleAtFixedRate(
                () -> {
                    // The task can still fire after the future completes but before the finally
                    // block cancels it, so it stays silent once the result exists.
                    if (!future.isDone()) {
                        notify.accept(ProposalOutlineEventType.STILL_PROCESSING, HEARTBEAT_MESSAGE);
                    }
                },
                periodMillis, periodMillis, TimeUnit.MILLISECONDS);
    }
}
