/*
 * Lets the transport that opens a provider connection find the round its chat call belongs to.
 * callBound binds a round in a ThreadLocal around a synchronous call and then restores whatever
 * was bound before, so nested calls unwind correctly. subscribeBound does the same around the
 * subscription of a Flux and also writes the round into the Reactor context. Transports then call
 * one of the beginExecution overloads, and get an execution only when a round is found and its
 * provider's framework matches the one asked for.
 */
package com.calvitra.llmusage;

import com.calvitra.systemaisettings.model.AiFramework;

import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import reactor.core.publisher.Flux;
import reactor.util.context.ContextView;

/**
 * Carries the current round from the calling code to the transport that
 * opens the provider connection.
 *
 * <p>The binding lives in a {@code ThreadLocal} for the duration of a call
 * and, for streaming, in the subscriber's Reactor context as well, so that a
 * transport can look the round up on whichever side it runs.
 */
public final class LlmUsageBridge {

    // Frameworks whose transports open their executions through this bridge.
    private static final Set<AiFramework> BRIDGED =
        EnumSet.of(AiFramework.BEDROCK, AiFramework.OLLAMA);

    /**
     * Holds at most one round per thread. callBound always returns it to its earlier value, so
     * nothing stays bound after a call.
     */
    private static final ThreadLocal<LlmUsageRound> BOUND = new ThreadLocal<>();

    private LlmUsageBridge() {
    }

    /** Whether correlation through the bridge is wired for the framework. */
    static boolean carries(AiFramework framework) {
        return BRIDGED.contains(framework);
    }

    /** Runs a chat call with the round bound on the calling thread. */
    static <T> T callBound(LlmUsageRound round, Supplier<T> call) {
        // The previous binding is saved rather than cleared, so a call bound inside another call
        // leaves the outer round bound when it returns.
        LlmUsageRound previous = BOUND.get();
        BOUND.set(round);
        try {
            return call.get();
        } finally {
            // This runs in finally, so the binding is undone even when the call throws.
            restore(previous);
        }
    }

    /**
     * Runs a streamed chat call with the round bound on the subscribing
     * thread for the duration of the subscription and carried in the Reactor
     * context of the subscription.
     */
    static <T> Flux<T> subscribeBound(LlmUsageRound round, Flux<T> flux) {
        // Only the subscribe call itself runs with the round bound. Signals delivered later on
        // other threads do not see the ThreadLocal, which is why the round is also written into
        // the context below.
        Flux<T> bound = Flux.from(subscriber -> callBound(round, () -> {
            flux.subscribe(subscriber);
            return null;
        }));
        // The key is the LlmUsageRound class object, which the ContextView overload of
        // beginExecution reads back.
        return bound.contextWrite(context -> context.put(LlmUsageRound.class, round));
    }

    /**
     * Opens an execution of the thread-bound round. Absent when no round is
     * bound or the bound round belongs to another framework.
     */
    public static Optional<LlmTransportExecution> beginExecution(AiFramework framework) {
        return forFramework(BOUND.get(), framework).map(LlmUsageRound::beginExecution);
    }

    /**
     * The Reactor variant: reads the round that {@link #subscribeBound}
     * installed in the subscription's context.
     */
    public static Optional<LlmTransportExecution> beginExecution(ContextView ctx,
            AiFramework framework) {
        // The default of null makes a subscription without a round yield empty rather than throw.
        return forFramework((LlmUsageRound) ctx.getOrDefault(LlmUsageRound.class, null), framework)
            .map(LlmUsageRound::beginExecution);
    }

    private static Optional<LlmUsageRound> forFramework(LlmUsageRound round,
            AiFramework framework) {
        // A framework mismatch also yields empty. For example, a round for an OLLAMA provider that
        // is bound while a BEDROCK transport asks opens no execution.
        if (round == null || round.provider().framework() != framework) {
            return Optional.empty();
        }
        return Optional.of(round);
    }

    /**
     * With nothing bound before, the entry is removed rather than set to null, so no value is left
     * on a pooled thread.
     */
    private static void restore(LlmUsageRound previous) {
        if (previous == null) {
            BOUND.remove();
        } else {
            BOUND.set(previous);
        }
    }
}
