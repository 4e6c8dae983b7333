/*
 * A do-nothing session for graphic turns that run without streaming. Every emit, complete and fail
 * reports success without sending anything, and the session always reports itself active. The code
 * that drives a turn can therefore run to the end without checking whether anyone is listening.
 * GraphicTurnObserver.none() builds one of these for each observer it creates.
 */
package com.calvitra.visi.graphics.service;

import com.calvitra.sse.transientstream.CancellationToken;
import com.calvitra.sse.transientstream.RequestSession;
import com.calvitra.visi.sse.VisiChatEvent;

import java.util.UUID;

import reactor.core.Disposable;

/**
 * The session handed to {@link VisiGraphicService} when a turn runs without streaming. It
 * forwards nothing and refuses to stop, so the run finishes.
 */
final class DiscardingRequestSession implements RequestSession<VisiChatEvent> {

    /**
     * A random id made once per instance, so each discarding session has its own identity.
     */
    private final UUID id = UUID.randomUUID();

    @Override
    public UUID id() {
        return id;
    }

    @Override
    public CancellationToken cancellation() {
        // This token never fires, so a turn can only become stopped through its time budget.
        return () -> false;
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public boolean emit(VisiChatEvent payload) {
        return true;
    }

    @Override
    public boolean complete(VisiChatEvent terminalPayload) {
        return true;
    }

    @Override
    public boolean complete() {
        return true;
    }

    @Override
    public boolean fail(VisiChatEvent errorPayload) {
        return true;
    }

    @Override
    public void cancel() {
        // A non-streaming caller decides when it is done, not a disconnect.
    }

    @Override
    public void registerUpstream(Disposable upstream) {
        // Nothing upstream to watch.
    }

    @Override
    public boolean runIfActive(Runnable action) {
        // Runs the action at once on the caller's thread, because this session is never inactive.
        action.run();
        return true;
    }
}
