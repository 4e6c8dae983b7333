package com.calvitra.sse.transientstream;

import com.calvitra.sse.codec.EventCodec;
import com.calvitra.sse.security.SsePrincipal;

import java.util.function.Consumer;

import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * Fluent builder for the request SSE lifecycle; {@link #open()} opens the
 * stream.
 */
public interface SseRequestBuilder<E> {

    /** Authenticated identity the stream acts as. */
    SseRequestBuilder<E> as(SsePrincipal principal);

    /** Slot the session occupies. */
    SseRequestBuilder<E> slot(SessionSlot slot);

    /** Typed-event codec used for every event this stream writes. */
    SseRequestBuilder<E> codec(EventCodec<E> codec);

    /** Disconnect behavior. */
    SseRequestBuilder<E> onDisconnect(DisconnectPolicy policy);

    /** How the session's work is dispatched when it runs. */
    SseRequestBuilder<E> dispatchWith(Consumer<Runnable> dispatcher);

    /** The producer body run for the session. */
    SseRequestBuilder<E> execute(Consumer<RequestSession<E>> body);

    /** Opens the SSE response and returns its emitter. */
    SseEmitter open();
}
