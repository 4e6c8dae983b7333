/*
 * Each call to enter emits the stage's progress event once right away. It then schedules the same
 * event object on one shared timer, first after KEEP_ALIVE_SECONDS and then every
 * KEEP_ALIVE_SECONDS after that. It returns a Stage whose close cancels that repeat, so the caller
 * must close it, ideally with try-with-resources. Every pending repeat is dropped when the bean is
 * destroyed.
 */
package com.calvitra.visi.graphics.service;

import com.calvitra.sse.transientstream.RequestSession;
import com.calvitra.visi.graphics.model.GraphicStage;
import com.calvitra.visi.sse.VisiChatEvent;

import jakarta.annotation.PreDestroy;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Component;

/**
 * Shows what Visi is doing while a graphic turn works: one event when a stage starts and the
 * same event again every twenty seconds while the stage lasts. The service only names the stage.
 */
@Component
public class GraphicStageProgress {

    static final long KEEP_ALIVE_SECONDS = 20;

    private final ScheduledExecutorService timer;

    public GraphicStageProgress() {
        this(keepAliveTimer());
    }

    /** Lets a test supply its own timer. */
    GraphicStageProgress(ScheduledExecutorService timer) {
        this.timer = timer;
    }

    private static ScheduledExecutorService keepAliveTimer() {
        // One daemon thread serves every stage of every turn. A slow emit therefore delays the
        // other repeats, and the thread never keeps the JVM running.
        ScheduledThreadPoolExecutor timer = new ScheduledThreadPoolExecutor(1, task -> {
            Thread thread = new Thread(task, "visi-graphic-keep-alive");
            thread.setDaemon(true);
            return thread;
        });
        // Cancelled repeats are removed from the queue at once instead of waiting for their next
        // due time.
        timer.setRemoveOnCancelPolicy(true);
        return timer;
    }

    public GraphicTurnObserver.Stage enter(RequestSession<VisiChatEvent> session, GraphicStage stage) {
        VisiChatEvent progress = VisiChatEvent.text("visi-chat-progress-event", stage.message());
        session.emit(progress);
        ScheduledFuture<?> repeat = timer.scheduleAtFixedRate(
                () -> {
                    // Once the session is inactive, the repeat stops sending but stays scheduled
                    // until the stage is closed.
                    if (session.isActive()) {
                        session.emit(progress);
                    }
                },
                KEEP_ALIVE_SECONDS,
                KEEP_ALIVE_SECONDS,
                TimeUnit.SECONDS);
        // cancel(false) lets a repeat that is already emitting finish. A stage that is never
        // closed keeps being scheduled.
        return () -> repeat.cancel(false);
    }

    @PreDestroy
    void shutdown() {
        // Cancels all pending repeats for all turns at once.
        timer.shutdownNow();
    }
}
