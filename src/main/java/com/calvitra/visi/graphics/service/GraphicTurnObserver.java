/*
 * Lets the graphic service decide, while it works, whether to keep going, and show progress as it
 * does. An implementation supplies stage, remaining and session. outOfTime and stopped are derived
 * from those three. A turn counts as stopped when its session's cancellation token fires or its
 * remaining time reaches zero.
 */
package com.calvitra.visi.graphics.service;

import com.calvitra.sse.transientstream.RequestSession;
import com.calvitra.visi.graphics.model.GraphicStage;
import com.calvitra.visi.sse.VisiChatEvent;

import java.time.Duration;

/**
 * What {@link VisiGraphicService} shows while it works: the stage it is in and how much of the
 * turn's budget is left. Streaming supplies a live view; {@link #none()} shows nothing.
 */
public interface GraphicTurnObserver {

    /**
     * none() returns this fixed fifteen minutes on every call, so outOfTime is never true for it.
     */
    Duration UNBOUNDED = Duration.ofMinutes(15);

    Stage stage(GraphicStage stage);

    Duration remaining();

    RequestSession<VisiChatEvent> session();

    default boolean outOfTime() {
        Duration left = remaining();
        // Zero counts as out of time, so reaching the deadline exactly stops the turn.
        return left.isZero() || left.isNegative();
    }

    default boolean stopped() {
        return session().cancellation().isCancelled() || outOfTime();
    }

    static GraphicTurnObserver none() {
        // Each call to none() makes its own discarding session with its own random id.
        RequestSession<VisiChatEvent> discarding = new DiscardingRequestSession();
        return new GraphicTurnObserver() {
            @Override
            public Stage stage(GraphicStage stage) {
                return () -> {};
            }

            @Override
            public Duration remaining() {
                return UNBOUNDED;
            }

            @Override
            public RequestSession<VisiChatEvent> session() {
                return discarding;
            }
        };
    }

    /** A stage held open while work runs. Closing it stops whatever the stage was showing. */
    interface Stage extends AutoCloseable {

        @Override
        void close();
    }
}
