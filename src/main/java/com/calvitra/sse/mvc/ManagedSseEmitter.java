/*
 * Extends SseEmitter with three once-only latches that turn lifecycle signals into callbacks. The
 * handoff state is a race between the return-value handler claiming the emitter and a producer
 * abandoning it, and exactly one side wins. The settled flag makes initialization success and
 * failure exclusive, so at most one of the activation or failure callbacks runs. Callbacks sit in
 * AtomicReferences that start as no-ops, so a signal sent before its callback is registered runs
 * the no-op and is not replayed later.
 */
package com.calvitra.sse.mvc;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * {@link SseEmitter} with lifecycle hooks that report the return handoff, stream initialization and
 * the end of the response.
 *
 * <p>Endpoints return it directly or wrapped as {@code ResponseEntity<ManagedSseEmitter>}.
 */
public class ManagedSseEmitter extends SseEmitter {

    /**
     * Shared by markInitialized and markInitializationFailed: the first caller flips it, and every
     * later call to either method does nothing.
     */
    private final AtomicBoolean settled = new AtomicBoolean();
    private final AtomicBoolean responseEnded = new AtomicBoolean();
    /**
     * PENDING moves once to STARTED or ABANDONED; both moves are compareAndSet from PENDING, so
     * neither can be reversed.
     */
    private enum Handoff { PENDING, STARTED, ABANDONED }
    private final AtomicReference<Handoff> handoff =
            new AtomicReference<>(Handoff.PENDING);
    /**
     * Registering a callback replaces the previous one rather than adding to it.
     */
    private final AtomicReference<Runnable> onActivated =
            new AtomicReference<>(() -> {});
    private final AtomicReference<Consumer<InitializationFailure>> onInitializationFailure =
            new AtomicReference<>(failure -> {});
    private final AtomicReference<Runnable> onResponseEnded =
            new AtomicReference<>(() -> {});
    private final AtomicReference<Runnable> onDeliveryStopped =
            new AtomicReference<>(() -> {});

    public ManagedSseEmitter() {
        super();
    }

    public ManagedSseEmitter(Long timeout) {
        super(timeout);
    }

    public void onActivated(Runnable callback) {
        onActivated.set(callback);
    }

    public void onInitializationFailure(Consumer<InitializationFailure> callback) {
        onInitializationFailure.set(callback);
    }

    /** Registers the callback run whenever delivery of events is reported as stopped. */
    public void onDeliveryStopped(Runnable callback) {
        onDeliveryStopped.set(callback);
    }

    /**
     * No flag guards this, so every call runs the current callback again.
     */
    public void markDeliveryStopped() {
        onDeliveryStopped.get().run();
    }

    /** Registers the callback run once when the response has ended. */
    public void onResponseEnded(Runnable callback) {
        onResponseEnded.set(callback);
    }

    public void markResponseEnded() {
        if (responseEnded.compareAndSet(false, true)) {
            onResponseEnded.get().run();
        }
    }

    /**
     * Loses to an earlier markInitializationFailed, and the other way round, because both compete
     * for settled.
     */
    public void markInitialized() {
        if (settled.compareAndSet(false, true)) {
            onActivated.get().run();
        }
    }

    /**
     * Claims the single return handoff. Succeeds only while the handoff is still pending, so either
     * this or {@link #tryAbandonBeforeHandoff()} wins, never both.
     */
    public boolean markHandoffStarted() {
        return handoff.compareAndSet(Handoff.PENDING, Handoff.STARTED);
    }

    /**
     * Atomically abandons the handoff only if no start claim won. Returns false when the handoff
     * was already started.
     */
    public boolean tryAbandonBeforeHandoff() {
        return handoff.compareAndSet(Handoff.PENDING, Handoff.ABANDONED);
    }

    /**
     * asyncProcessingStarted tells the failure callback whether async response handling had
     * already begun when the failure was caught.
     */
    public void markInitializationFailed(Throwable cause, boolean asyncProcessingStarted) {
        if (settled.compareAndSet(false, true)) {
            onInitializationFailure.get()
                    .accept(new InitializationFailure(cause, asyncProcessingStarted));
        }
    }

    public record InitializationFailure(Throwable cause, boolean asyncProcessingStarted) {}
}
