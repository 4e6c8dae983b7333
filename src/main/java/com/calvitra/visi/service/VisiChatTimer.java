/*
 * Measures how long one chat request takes, reading time from an injected nanosecond clock so
 * callers and tests control the time source. A caller starts a timer, brackets phases with
 * begin/end, marks the first streamed token, hands over retrieval results, and then calls finish,
 * which freezes the timer and logs one line built from snapshot. Every recording method first
 * checks isRecording, so nothing is captured after finish or on the shared detached instance.
 * Phase maps, the first-token value, the retrieval result and the finish marker each live in a
 * concurrent map or atomic holder, so different threads can record without locks.
 */
package com.calvitra.visi.service;

import com.calvitra.visi.dto.RagRetrievalResult;
import com.calvitra.visi.dto.RetrievalStats;
import com.calvitra.visi.writer.service.ResolvedChatHistory;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.LongSupplier;

import lombok.extern.slf4j.Slf4j;

/**
 * Times one Visi chat request. Phases are measured with {@link #begin}/{@link #end},
 * the first token with {@link #firstToken()}, and retrieval facts with
 * {@link #recordRetrieval}. {@code totalMillis} runs from creation to the first
 * {@link #finish} call, which also writes one {@code INFO} timing line.
 *
 * <p>{@link #detached()} is a shared no-op timer that records nothing and never logs.
 * All operations are thread-safe and do not throw on mispaired calls
 * ({@link #end} only closes a begun phase; the first {@link #finish} wins).
 */
@Slf4j
public final class VisiChatTimer {

    /** Entry path label for grounded chat. */
    public static final String RAG_PATH = "RAG";

    /** Entry path label for ungrounded chat. */
    public static final String UNGROUNDED_PATH = "UNGROUNDED";

    /**
     * Printed for every absent value in the log line, and used as the fallback username and
     * conversation.
     */
    private static final String NOT_RECORDED = "-";
    /**
     * Sentinel meaning no first token yet; it is only compared by equality and never turned into a
     * duration.
     */
    private static final long UNSET = Long.MIN_VALUE;

    /**
     * Built with attached false and a clock that always returns 0, so isRecording is always false
     * and finish returns before the clock is read again.
     */
    private static final VisiChatTimer DETACHED = new VisiChatTimer(
            NOT_RECORDED,
            NOT_RECORDED,
            NOT_RECORDED,
            () -> 0L,
            false
    );

    private final String username;
    private final String conversation;
    private final String path;
    private final LongSupplier nanoClock;
    private final boolean attached;
    /**
     * Read once at construction from the same clock as every later reading, so each duration is a
     * difference of two readings from one source.
     */
    private final long startNanos;
    /**
     * A repeated begin or end overwrites the earlier reading for that phase, so durations use the
     * latest start and the latest end.
     */
    private final Map<VisiChatPhase, Long> phaseStarts = new ConcurrentHashMap<>();
    private final Map<VisiChatPhase, Long> phaseEnds = new ConcurrentHashMap<>();
    private final AtomicLong firstTokenNanos = new AtomicLong(UNSET);
    private final AtomicReference<RagRetrievalResult> retrieval = new AtomicReference<>();
    // first finish() call wins: terminal outcome and nanos are recorded exactly once,
    // paired in one immutable value so readers can never see a half-set terminal state.
    private final AtomicReference<Finish> finish = new AtomicReference<>();

    private VisiChatTimer(String username, String conversation, String path,
                          LongSupplier nanoClock, boolean attached) {
        this.username = username;
        this.conversation = conversation;
        this.path = path;
        this.nanoClock = nanoClock;
        this.attached = attached;
        this.startNanos = nanoClock.getAsLong();
    }

    /**
     * Starts an attached timer. A null {@code username}, or a {@code history} that is not a
     * writer history, is logged as {@value #NOT_RECORDED}.
     */
    public static VisiChatTimer start(String username, ResolvedChatHistory history,
                                      String path, LongSupplier nanoClock) {
        // The path label is passed through unchanged; only the username and conversation get the
        // fallback.
        return new VisiChatTimer(
                Objects.toString(username, NOT_RECORDED),
                conversationOf(history),
                path,
                nanoClock,
                true
        );
    }

    /** Shared no-op timer; never records or logs. */
    public static VisiChatTimer detached() {
        return DETACHED;
    }

    public void begin(VisiChatPhase phase) {
        if (isRecording()) {
            // Records the phase start; end has no effect for a phase until this has run.
            phaseStarts.put(phase, nanoClock.getAsLong());
        }
    }

    /** Closes {@code phase} only if {@link #begin} ran; no throw on mispaired calls. */
    public void end(VisiChatPhase phase) {
        // An end without a matching begin is dropped, so a phase never gets an end time without a
        // start time.
        if (isRecording() && phaseStarts.containsKey(phase)) {
            phaseEnds.put(phase, nanoClock.getAsLong());
        }
    }

    /** Records the time of the first token; first call wins. */
    public void firstToken() {
        // The plain get skips a clock read once a token is recorded; compareAndSet then settles a
        // race between two threads so only one reading sticks.
        if (isRecording() && firstTokenNanos.get() == UNSET) {
            firstTokenNanos.compareAndSet(UNSET, nanoClock.getAsLong());
        }
    }

    /** Retrieval facts for the terminal line; {@link RetrievalStats#NONE} is ignored. */
    public void recordRetrieval(RagRetrievalResult result) {
        // A null result or one whose stats equal NONE leaves any earlier result in place; a later
        // real result replaces an earlier one.
        if (isRecording() && result != null && !RetrievalStats.NONE.equals(result.stats())) {
            retrieval.set(result);
        }
    }

    /**
     * Records the terminal outcome and writes the {@code INFO} line; only the first call wins.
     * No-op for detached timers. Phases still open are measured up to the finish time.
     */
    public boolean finish(VisiChatOutcome outcome) {
        // The Finish value, including its clock reading, is built before the compareAndSet, so a
        // losing caller reads the clock and discards it. Once finish is set, isRecording turns
        // false and all further recording stops. Only the call that wins returns true and logs.
        if (!attached || !finish.compareAndSet(null, new Finish(outcome, nanoClock.getAsLong()))) {
            return false;
        }
        // The snapshot is taken after finish is set, so the logged outcome and totalMillis are
        // never null.
        logTiming(snapshot());
        return true;
    }

    /**
     * Current state: recorded phase durations, first-token time, retrieval facts and the
     * terminal outcome when set.
     */
    public Snapshot snapshot() {
        // Each holder is read separately, so the view is not one atomic capture; outcome and total
        // come from the same Finish value and always match.
        Finish finished = finish.get();
        RagRetrievalResult result = retrieval.get();
        RetrievalStats stats = result == null ? null : result.stats();
        long firstToken = firstTokenNanos.get();
        // Example: start read at 1,000,000 ns and finish at 251,000,000 ns gives totalMillis 250.
        return new Snapshot(
                finished == null ? null : finished.outcome(),
                finished == null ? null : millisSinceStart(finished.nanos()),
                firstToken == UNSET ? null : millisSinceStart(firstToken),
                phaseDurations(finished, stats),
                stats
        );
    }

    private boolean isRecording() {
        // Attached and not yet finished; the detached timer fails the first test.
        return attached && finish.get() == null;
    }

    /**
     * Only begun phases appear. A phase with an end time uses it; an open phase is closed at the
     * finish reading, or left out when the timer has not finished. Example: RETRIEVE begun at 10
     * ms, never ended, finish at 90 ms gives 80 ms.
     */
    private Map<VisiChatPhase, Long> phaseDurations(Finish finished, RetrievalStats stats) {
        Map<VisiChatPhase, Long> durations = new EnumMap<>(VisiChatPhase.class);
        phaseStarts.forEach((phase, started) -> {
            Long ended = phaseEnds.get(phase);
            if (ended == null && finished != null) {
                // Phases still open at finish are closed at the finish time.
                ended = finished.nanos();
            }
            if (ended != null) {
                durations.put(phase, toMillis(ended - started));
            }
        });
        // When stats exist, PLAN always takes the reported planning time, replacing any measured
        // PLAN span.
        if (stats != null) {
            // Planning time comes from the retrieval stats; RETRIEVE excludes it.
            durations.put(VisiChatPhase.PLAN, stats.planMillis());
            durations.put(VisiChatPhase.RETRIEVE, retrieveMillisExcludingPlan(durations.get(VisiChatPhase.RETRIEVE), stats));
        }
        return Collections.unmodifiableMap(durations);
    }

    /**
     * Example: measured retrieve 500 ms with planMillis 120 gives 380; planMillis 600 clamps to 0;
     * no measured RETRIEVE span gives the reported searchMillis.
     */
    private static long retrieveMillisExcludingPlan(Long measuredRetrieveMillis, RetrievalStats stats) {
        if (measuredRetrieveMillis == null) {
            // No measured retrieve span: fall back to the reported search time.
            return stats.searchMillis();
        }
        return Math.max(0L, measuredRetrieveMillis - stats.planMillis());
    }

    private void logTiming(Snapshot snapshot) {
        // The search counts come from the result itself, while chunk and planner facts come from
        // its stats; each absent piece prints as the dash.
        RagRetrievalResult result = retrieval.get();
        RetrievalStats stats = snapshot.retrieval();
        Map<VisiChatPhase, Long> phases = snapshot.phaseMillis();
        log.info(
                "Visi chat timing: user={} conversation={} path={} outcome={} totalMs={} firstTokenMs={} resolveMs={} clarifyMs={} planMs={} retrieveMs={} generateMs={} subQuestions={} failedSearches={} chunksKept={}/{} plannerFellBack={}",
                username,
                conversation,
                path,
                snapshot.outcome(),
                snapshot.totalMillis(),
                orDash(snapshot.firstTokenMillis()),
                orDash(phases.get(VisiChatPhase.RESOLVE_SOURCES)),
                orDash(phases.get(VisiChatPhase.CLARIFY)),
                orDash(phases.get(VisiChatPhase.PLAN)),
                orDash(phases.get(VisiChatPhase.RETRIEVE)),
                orDash(phases.get(VisiChatPhase.GENERATE)),
                result == null ? NOT_RECORDED : result.totalSearches(),
                result == null ? NOT_RECORDED : result.failedSearches(),
                stats == null ? NOT_RECORDED : stats.keptChunks(),
                stats == null ? NOT_RECORDED : stats.uniqueChunks(),
                stats == null ? NOT_RECORDED : stats.plannerFellBack()
        );
    }

    private long millisSinceStart(long nanos) {
        // Both readings come from nanoClock, so only their difference has meaning.
        return toMillis(nanos - startNanos);
    }

    private static long toMillis(long nanos) {
        // Truncates toward zero: 1,999,999 ns becomes 1 ms.
        return TimeUnit.NANOSECONDS.toMillis(nanos);
    }

    private static Object orDash(Long millis) {
        return millis == null ? NOT_RECORDED : millis;
    }

    private static String conversationOf(ResolvedChatHistory history) {
        // A null history fails instanceof, so it falls through to the dash like any non-writer
        // history.
        if (history instanceof ResolvedChatHistory.Writer writer) {
            return String.valueOf(writer.binding().conversationKey());
        }
        return NOT_RECORDED;
    }

    /**
     * Pairs outcome and finish reading so one compareAndSet records both.
     */
    private record Finish(VisiChatOutcome outcome, long nanos) {
    }

    /**
     * Point-in-time view of the timer: outcome and total time stay {@code null} until
     * {@link #finish} runs; first-token time stays {@code null} until a token is recorded.
     */
    public record Snapshot(
            VisiChatOutcome outcome,
            Long totalMillis,
            Long firstTokenMillis,
            Map<VisiChatPhase, Long> phaseMillis,
            RetrievalStats retrieval
    ) {
    }
}
