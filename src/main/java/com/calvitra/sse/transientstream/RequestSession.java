/*
 * Gives a stream handler its side of one session: typed writes, the ways to end it, producer
 * subscription registration and actions guarded by session state. Boolean results report whether
 * the write or transition took effect, and the cancellation token is what a long-running producer
 * polls.
 */
package com.calvitra.sse.transientstream;

import java.util.UUID;

import reactor.core.Disposable;

/**
 * Handler-facing handle for one transient-stream request episode.
 */
public interface RequestSession<E> {

    /** Stable request/episode identity. */
    UUID id();

    /** Producer-facing cancellation token; stop emitting once it reports cancelled. */
    CancellationToken cancellation();

    /** True while the session is still active. */
    boolean isActive();

    /** Emits one typed event through the configured codec. */
    boolean emit(E event);

    /** Emits one terminal event and completes the SSE channel. */
    boolean complete(E terminalEvent);

    /** Completes the SSE channel without sending another event. */
    boolean complete();

    /** Emits one error event. */
    boolean fail(E errorEvent);

    /** Cancels the request session. */
    void cancel();

    /** Registers producer cleanup for this session and disposes it at once if the session is already cancelled. */
    void registerUpstream(Disposable subscription);

    /** Runs {@code action} only while the session is active, holding that state until it returns. */
    boolean runIfActive(Runnable action);

    /**
     * Runs {@code action} only while the session is not cancelled, holding that
     * state until it returns. Defaults to {@link #runIfActive}.
     */
    default boolean runUnlessCancelled(Runnable action) {
        // Without an override, not cancelled means active.
        return runIfActive(action);
    }
}
