/*
 * Puts a time limit on each Visi Everywhere turn's server-sent stream. arm schedules an expiry on
 * a single daemon timer thread and returns a Deadline whose state starts OPEN. Whichever of
 * settle, abandon or the timer first moves the state out of OPEN wins, and settling or abandoning
 * cancels the pending timer. On expiry, writing the error event and the completion is handed to a
 * small writer pool, so the timer thread never blocks on a stream. When that pool is full, the
 * report is retried on the timer every second, and after the last attempt the session is
 * cancelled.
 */
package com.calvitra.visi.everywhere.service;

import com.calvitra.sse.transientstream.RequestSession;
import com.calvitra.visi.dto.VisiChatErrorPayload;
import com.calvitra.visi.exception.VisiChatErrorCode;
import com.calvitra.visi.sse.VisiChatEvent;

import jakarta.annotation.PreDestroy;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Gives every Visi Everywhere turn a bounded lifetime: when a turn's deadline passes before it
 * settles, its stream gets an error event and is completed.
 */
@Component
@Slf4j
class VisiTurnDeadlines {

    private static final int WRITERS = 4;

    /**
     * The count includes the first try, so 30 attempts with a one-second retry give up roughly 29
     * seconds after expiry.
     */
    private int reportAttempts = 30;

    private static final long REPORT_RETRY_SECONDS = 1;

    private final ScheduledExecutorService timers;
    private final ExecutorService writers;

    VisiTurnDeadlines() {
        this(singleTimer(), writerPool());
    }

    VisiTurnDeadlines(ScheduledExecutorService timers, ExecutorService writers) {
        this.timers = timers;
        this.writers = writers;
    }

    @SuppressWarnings("NullAway")
    private static ScheduledExecutorService singleTimer() {
        var timer = new ScheduledThreadPoolExecutor(1, daemonThreads("visi-turn-deadline"));
        // Cancelled timers leave the queue at once, so turns that settle quickly do not leave
        // cancelled tasks waiting out their full delay.
        timer.setRemoveOnCancelPolicy(true);
        return timer;
    }

    /** Up to {@code WRITERS} daemon threads and no queue, so work beyond that is rejected. */
    @SuppressWarnings("NullAway")
    static ExecutorService writerPool() {
        // With no queue and at most four threads, a fifth close arriving while four are running is
        // rejected at once. Idle threads exit after 30 seconds.
        return new ThreadPoolExecutor(
                0, WRITERS, 30L, TimeUnit.SECONDS, new SynchronousQueue<>(), daemonThreads("visi-turn-deadline-writer"));
    }

    Deadline arm(
            RequestSession<VisiChatEvent> session,
            long seconds,
            VisiChatErrorCode code,
            String turn,
            String pageId) {
        var deadline = new Deadline(session);
        deadline.timer.set(
                timers.schedule(() -> expire(deadline, seconds, code, turn, pageId), seconds, TimeUnit.SECONDS));
        return deadline;
    }

    private void expire(
            Deadline deadline, long seconds, VisiChatErrorCode code, String turn, String pageId) {
        // Only the move out of OPEN claims the expiry, so a turn already answered or abandoned is
        // left alone even if its cancel came too late to stop this run.
        if (!deadline.state.compareAndSet(State.OPEN, State.EXPIRED)) {
            return;
        }
        // A stream that is already gone has nobody left to write to and is not reported as abandoned.
        if (!deadline.session.isActive()) {
            log.debug("Visi Everywhere {} for page '{}' had already ended when its deadline passed", turn, pageId);
            return;
        }

        log.warn(
                "Visi Everywhere {} for page '{}' took longer than {}s, so it was abandoned",
                turn,
                pageId,
                seconds);
        report(deadline, code, turn, pageId, 1);
    }

    private void report(
            Deadline deadline, VisiChatErrorCode code, String turn, String pageId, int attempt) {
        // This is checked again on every retry, because the stream may have ended while the
        // writers were busy.
        if (!deadline.session.isActive()) {
            return;
        }
        try {
            writers.execute(
                    () -> deadline.close(VisiChatEvent.data("visi-chat-error-event", VisiChatErrorPayload.from(code))));
        } catch (RejectedExecutionException e) {
            if (attempt < reportAttempts && retryLater(deadline, code, turn, pageId, attempt)) {
                return;
            }
            // The writers stayed busy or no retry could be scheduled, so the stream is cancelled
            // instead of being left open.
            log.warn(
                    "Visi Everywhere could not report the {} timeout for page '{}', so its stream is being closed",
                    turn,
                    pageId);
            // Cancelling happens on the calling timer thread rather than a writer, so the stream
            // ends even when no writer is free.
            deadline.session.cancel();
        }
    }

    private boolean retryLater(
            Deadline deadline, VisiChatErrorCode code, String turn, String pageId, int attempt) {
        try {
            timers.schedule(
                    () -> report(deadline, code, turn, pageId, attempt + 1), REPORT_RETRY_SECONDS, TimeUnit.SECONDS);
            return true;
        } catch (RejectedExecutionException shuttingDown) {
            return false;
        }
    }

    /** Stops both pools without waiting; their threads are daemons and do not keep the JVM alive. */
    @PreDestroy
    void stop() {
        timers.shutdownNow();
        writers.shutdownNow();
    }

    private static ThreadFactory daemonThreads(String name) {
        return work -> {
            var thread = new Thread(work, name);
            thread.setDaemon(true);
            return thread;
        };
    }

    private enum State {
        OPEN,
        ANSWERED,
        EXPIRED,
        ABANDONED
    }

    /**
     * One turn's outcome. Writes are synchronised so an event cannot be emitted after the error and
     * completion written once the deadline has expired.
     */
    static final class Deadline {

        private final RequestSession<VisiChatEvent> session;
        private final AtomicReference<State> state = new AtomicReference<>(State.OPEN);
        private final AtomicReference<ScheduledFuture<?>> timer = new AtomicReference<>();

        private Deadline(RequestSession<VisiChatEvent> session) {
            this.session = session;
        }

        boolean settle() {
            // Also returns true when an earlier settle already won, so repeated calls agree. It is
            // false only when the turn expired or was abandoned first.
            return end(State.ANSWERED) || state.get() == State.ANSWERED;
        }

        void abandon() {
            end(State.ABANDONED);
        }

        boolean expired() {
            return state.get() == State.EXPIRED;
        }

        /**
         * This method shares the lock with close, and the state becomes EXPIRED before close is
         * queued. So an emit either finishes before the error is written or sees EXPIRED and drops
         * its event.
         */
        synchronized boolean emit(VisiChatEvent event) {
            return !expired() && session.emit(event);
        }

        private synchronized void close(VisiChatEvent error) {
            session.emit(error);
            session.complete(VisiChatEvent.complete());
        }

        private boolean end(State outcome) {
            if (!state.compareAndSet(State.OPEN, outcome)) {
                return false;
            }
            var pending = timer.get();
            if (pending != null) {
                // Passing false lets an expiry that is already running carry on; its compareAndSet
                // then fails because the state is no longer OPEN.
                pending.cancel(false);
            }
            return true;
        }
    }
}
