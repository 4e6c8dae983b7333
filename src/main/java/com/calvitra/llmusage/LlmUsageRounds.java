/*
 * Keeps a process-wide registry of LLM usage rounds keyed by UUID, shared by all threads through
 * concurrent maps. A round enters with register. It then leaves at once through release, or
 * through retire, which moves it into a retired map. A task on a single daemon deadline thread
 * removes it from there after the late window. find resolves a request's round header against the
 * open map first and the retired map second. Every lost or failed accounting step ends in
 * recordLoss, which counts it per reason and logs a rate-limited warning, and guard routes
 * exceptions from accounting work there instead of to the caller.
 */
package com.calvitra.llmusage;

import io.micrometer.core.instrument.Metrics;

import java.time.Duration;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import lombok.extern.slf4j.Slf4j;

/** The in-flight registry for LLM request rounds and their accounting loss signals. */
@Slf4j
public final class LlmUsageRounds {

    public static final String ROUND_HEADER = "X-VT-Llm-Usage-Round";

    /**
     * Counter name for accounting losses; each increment carries one of the reason values below
     * under the reason tag.
     */
    static final String ACCOUNTING_LOSS = "llm.usage.accounting.loss";
    static final String NOT_SENT = "llm.usage.attempts.not-sent";
    static final String REASON_TAG = "reason";
    static final String UNKNOWN_ROUND = "unknown-round";
    static final String LATE_ATTEMPT = "late-attempt";
    static final String CLOSING_DEADLINE = "closing-deadline";
    static final String RESPONSE_WITHOUT_ATTEMPT = "response-without-attempt";
    static final String NO_ATTEMPT_SEEN = "no-attempt-seen";
    static final String LATE_CALLBACK = "late-callback";
    static final String AMBIGUOUS_RESPONSE = "ambiguous-response";
    static final String ACCOUNTING_FAILURE = "accounting-failure";

    /** At most one warning log line per reason per interval, however fast accounting fails. */
    private static final long WARNING_INTERVAL_MILLIS = 60_000;

    /**
     * Per reason, the time of the last warning; a new entry starts at zero, so the first loss of
     * any reason always logs.
     */
    private static final Map<String, AtomicLong> LAST_WARNING = new ConcurrentHashMap<>();
    private static final Map<UUID, LlmUsageRound> OPEN = new ConcurrentHashMap<>();
    /**
     * Rounds that find can still resolve during their late window; a retiring round sits briefly
     * in both maps.
     */
    private static final Map<UUID, LlmUsageRound> RETIRED = new ConcurrentHashMap<>();
    private static final Duration DEADLINE_THREAD_IDLE = Duration.ofMinutes(1);
    private static final ScheduledThreadPoolExecutor DEADLINES =
            deadlineExecutor(DEADLINE_THREAD_IDLE);

    private LlmUsageRounds() {}

    static ScheduledThreadPoolExecutor deadlineExecutor(Duration idleBeforeStopping) {
        // A single core thread runs every deadline; it is a daemon so pending deadlines never keep
        // the JVM alive.
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, work -> {
            Thread thread = new Thread(work, "llm-usage-round-deadline");
            thread.setDaemon(true);
            return thread;
        });
        // Cancelled futures leave the queue at once, so scheduledDeadlines counts only live tasks,
        // and core timeout lets the idle thread stop after idleBeforeStopping and be started again
        // for the next task.
        executor.setRemoveOnCancelPolicy(true);
        executor.setKeepAliveTime(idleBeforeStopping.toMillis(), TimeUnit.MILLISECONDS);
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    static int scheduledDeadlines() {
        return DEADLINES.getQueue().size();
    }

    /** Resolves the round a request carries in its {@value #ROUND_HEADER} header. */
    public static LlmUsageRound find(String roundHeader) {
        // A request without the header yields null without recording a loss; only an id that
        // cannot be resolved counts.
        if (roundHeader == null) {
            return null;
        }
        try {
            UUID roundId = UUID.fromString(roundHeader.trim());
            LlmUsageRound round = OPEN.get(roundId);
            // Falling back to the retired map lets a response that arrives after its round closed,
            // within the late window, still find it.
            if (round == null) {
                round = RETIRED.get(roundId);
            }
            if (round == null) {
                recordLoss(UNKNOWN_ROUND);
            }
            return round;
        } catch (IllegalArgumentException malformed) {
            recordLoss(UNKNOWN_ROUND);
            return null;
        }
    }

    static void register(LlmUsageRound round) {
        OPEN.put(round.roundId(), round);
    }

    /** Drops a round without a late-reference window. */
    static void release(LlmUsageRound round) {
        // The two-argument remove drops the entry only while the id still maps to this same
        // instance, so a newer round registered under that id stays.
        OPEN.remove(round.roundId(), round);
    }

    /** Moves a round from OPEN to RETIRED for the late window, then drops it entirely. */
    static void retire(LlmUsageRound round, Duration lateWindow) {
        // Adding to RETIRED before removing from OPEN means a concurrent find always sees the
        // round in at least one map.
        RETIRED.put(round.roundId(), round);
        OPEN.remove(round.roundId(), round);
        // The delayed removal is conditional on the same instance too, so a round retired again
        // under the same id is not dropped early.
        schedule(() -> RETIRED.remove(round.roundId(), round), lateWindow);
    }

    static int retiredRounds() {
        return RETIRED.size();
    }

    static int openRounds() {
        return OPEN.size();
    }

    static ScheduledFuture<?> schedule(Runnable work, Duration delay) {
        // Delays are truncated to whole milliseconds, so a delay under one millisecond runs at
        // once.
        return DEADLINES.schedule(work, delay.toMillis(), TimeUnit.MILLISECONDS);
    }

    /** Runs an accounting action, isolating any failure — accounting must never break a caller. */
    public static void guard(Runnable accounting) {
        try {
            // Only RuntimeException is absorbed and counted; an Error still reaches the caller.
            accounting.run();
        } catch (RuntimeException failure) {
            recordLoss(ACCOUNTING_FAILURE);
            log.debug("LLM usage accounting failed", failure);
        }
    }

    static void recordLoss(String reason) {
        Metrics.counter(ACCOUNTING_LOSS, REASON_TAG, reason).increment();
        // The counter always increments; only the log line is throttled. Example: with the stored
        // time at zero, a loss at time T logs and stores T, a loss at T+30s is silent, and one at
        // T+61s logs again. If two threads pass the interval check together, compareAndSet lets
        // only one of them log.
        AtomicLong last = LAST_WARNING.computeIfAbsent(reason, unused -> new AtomicLong());
        long now = System.currentTimeMillis();
        long previous = last.get();
        if (now - previous >= WARNING_INTERVAL_MILLIS && last.compareAndSet(previous, now)) {
            log.warn("LLM usage accounting is incomplete ({}); see the {} metric",
                    reason, ACCOUNTING_LOSS);
        }
    }

    static void recordNotSent() {
        Metrics.counter(NOT_SENT).increment();
    }

}
