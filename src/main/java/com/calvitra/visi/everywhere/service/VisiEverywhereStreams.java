/*
 * Opens Visi Everywhere's server-sent event streams through the SSE engine, each bound to a
 * per-user slot keyed by feature name. Chat and summary use distinct features, so the same user
 * holds one chat slot and one summary slot side by side. Every stream cancels its producer on
 * client disconnect and starts its work inline; fresh chat and summary work is then moved onto the
 * Visi executor, while cached summary delivery stays on the dispatching thread.
 */
package com.calvitra.visi.everywhere.service;

import com.calvitra.sse.api.SseFlows;
import com.calvitra.sse.security.SsePrincipal;
import com.calvitra.sse.transientstream.DisconnectPolicy;
import com.calvitra.sse.transientstream.RequestSession;
import com.calvitra.sse.transientstream.SessionSlot;
import com.calvitra.sse.transientstream.TransientSessionRegistry;
import com.calvitra.visi.sse.VisiChatEvent;
import com.calvitra.visi.sse.VisiChatEventCodec;

import java.util.function.Function;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * Opens Visi Everywhere's chat and summary streams, each in its own per-user slot; cancelling
 * reaches only the chat slot. All slot mechanics are the SSE engine's.
 */
@Component
@RequiredArgsConstructor
public class VisiEverywhereStreams {

    /** Slot feature for a caller's chat stream. */
    static final String CHAT_FEATURE = "visi-everywhere-chat";
    /** Slot feature for the opening summary, separate from the chat slot. */
    static final String SUMMARY_FEATURE = "visi-everywhere-summary";

    /**
     * Builds each stream; the codec below serialises the stream's VisiChatEvent values.
     */
    private final SseFlows sseFlows;
    private final VisiChatEventCodec visiChatEventCodec;
    private final TransientSessionRegistry sessionRegistry;
    /**
     * Supplies the Visi executor that prepared chat and summary work is submitted to.
     */
    private final VisiEverywhereAsyncService asyncService;

    /**
     * Opens the caller's chat stream and hands the session to the given preparation, whose work
     * runs on the Visi executor.
     */
    public SseEmitter openChat(final SsePrincipal principal,
                               final Function<RequestSession<VisiChatEvent>, Runnable> prepare) {
        // The slot is derived from the principal's username only, so chat streams of one user
        // share a slot across workspaces.
        return open(principal, chatSlot(principal.username()), onVisiExecutor(prepare));
    }

    /** Opens the caller's summary stream and runs its prepared work on the Visi executor. */
    public SseEmitter openSummary(final SsePrincipal principal,
                                  final Function<RequestSession<VisiChatEvent>, Runnable> prepare) {
        return open(principal, summarySlot(principal.username()), onVisiExecutor(prepare));
    }

    /** Opens the caller's summary stream and runs the given work directly, without the Visi executor. */
    public SseEmitter openCachedSummary(
            final SsePrincipal principal,
            final java.util.function.Consumer<RequestSession<VisiChatEvent>> work) {
        // Used for cached summaries: the work runs on the dispatching thread with no executor
        // hand-off.
        return open(principal, summarySlot(principal.username()), work);
    }

    /** Runs each prepared task on the Visi executor. */
    private java.util.function.Consumer<RequestSession<VisiChatEvent>> onVisiExecutor(
            final Function<RequestSession<VisiChatEvent>, Runnable> prepare) {
        // prepare is applied inline when the stream dispatches, so only the returned Runnable runs
        // on the Visi executor.
        return session -> asyncService.runOnVisiExecutor(prepare.apply(session));
    }

    /** Cancels the caller's chat slot. */
    public void cancelChat(final String username) {
        // The summary slot is not touched; see summarySlot.
        sessionRegistry.cancel(chatSlot(username));
    }

    static SessionSlot chatSlot(final String username) {
        return new SessionSlot(username, CHAT_FEATURE);
    }

    static SessionSlot summarySlot(final String username) {
        return new SessionSlot(username, SUMMARY_FEATURE);
    }

    /** A disconnect cancels the producer; the work is dispatched inline. */
    private SseEmitter open(final SsePrincipal principal, final SessionSlot slot,
                            final java.util.function.Consumer<RequestSession<VisiChatEvent>> run) {
        // Dispatching with Runnable::run executes the given consumer on the opening thread; each
        // fluent step configures the flow before open() returns the emitter.
        return sseFlows.request(VisiChatEvent.class)
                .as(principal)
                .slot(slot)
                .codec(visiChatEventCodec)
                .onDisconnect(DisconnectPolicy.CANCEL_PRODUCER)
                .dispatchWith(Runnable::run)
                .execute(run)
                .open();
    }
}
