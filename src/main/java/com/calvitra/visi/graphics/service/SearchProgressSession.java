/*
 * Wraps a turn's live session so it can be handed to code that would otherwise end it. The id,
 * cancellation, emits, upstream registration and runIfActive all go straight to the turn.
 * complete, fail and cancel leave the turn open and only report whether it is still active. This
 * way the turn's owner alone decides when and how the stream finishes.
 */
package com.calvitra.visi.graphics.service;

import com.calvitra.sse.transientstream.CancellationToken;
import com.calvitra.sse.transientstream.RequestSession;
import com.calvitra.visi.sse.VisiChatEvent;

import java.util.UUID;

import reactor.core.Disposable;

/** Passes events to the turn's live session while ignoring attempts to complete, fail or cancel it. */
final class SearchProgressSession implements RequestSession<VisiChatEvent> {
    private final RequestSession<VisiChatEvent> turn;
    SearchProgressSession(RequestSession<VisiChatEvent> turn) { this.turn = turn; }
    @Override public UUID id() { return turn.id(); }
    @Override public CancellationToken cancellation() { return turn.cancellation(); }
    @Override public boolean isActive() { return turn.isActive(); }
    @Override public boolean emit(VisiChatEvent event) { return turn.emit(event); }
    /**
     * Returns the turn's active state, as though the finishing call had worked, without ending the
     * turn.
     */
    @Override public boolean complete(VisiChatEvent terminalPayload) { return turn.isActive(); }
    @Override public boolean complete() { return turn.isActive(); }
    @Override public boolean fail(VisiChatEvent errorPayload) { return turn.isActive(); }
    @Override public void cancel() {}
    @Override public void registerUpstream(Disposable upstream) { turn.registerUpstream(upstream); }
    @Override public boolean runIfActive(Runnable action) { return turn.runIfActive(action); }
}
