/*
 * Thread-safe tally of the token usage of one run, split by phase: calls made, calls that reported
 * no usage, and prompt and completion token totals per phase and overall. Zero, negative and null
 * counts are unreported; a call with neither count reported is a missing-usage call.
 */
package com.calvitra.technicalalignment.llm.advisor;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class PhasedTokenUsage<P extends Enum<P>> {

    private final Map<P, long[]> byPhase = new LinkedHashMap<>();
    private final AtomicInteger llmCalls = new AtomicInteger();
    private final AtomicInteger callsMissingUsage = new AtomicInteger();
    private final AtomicLong promptTotal = new AtomicLong();
    private final AtomicLong completionTotal = new AtomicLong();
    private volatile boolean anyPrompt;
    private volatile boolean anyCompletion;

    /** Credits one call's usage to a phase. */
    public void record(P phase, Integer promptTokens, Integer completionTokens) {
        llmCalls.incrementAndGet();
        boolean prompt = promptTokens != null && promptTokens > 0;
        boolean completion = completionTokens != null && completionTokens > 0;
        if (!prompt && !completion) {
            callsMissingUsage.incrementAndGet();
            return;
        }
        if (prompt) {
            promptTotal.addAndGet(promptTokens);
            anyPrompt = true;
        }
        if (completion) {
            completionTotal.addAndGet(completionTokens);
            anyCompletion = true;
        }
        synchronized (byPhase) {
            long[] totals = byPhase.computeIfAbsent(phase, p -> new long[3]);
            totals[0] += prompt ? promptTokens : 0;
            totals[1] += completion ? completionTokens : 0;
            totals[2]++;
        }
    }

    /** Prompt tokens of all calls; null when no call reported any. */
    public Integer promptTotal() {
        return anyPrompt ? (int) Math.min(Integer.MAX_VALUE, promptTotal.get()) : null;
    }

    /** Completion tokens of all calls; null when no call reported any. */
    public Integer completionTotal() {
        return anyCompletion ? (int) Math.min(Integer.MAX_VALUE, completionTotal.get()) : null;
    }

    public int llmCalls() {
        return llmCalls.get();
    }

    public int callsMissingUsage() {
        return callsMissingUsage.get();
    }

    /** Per phase (lower-case name): promptTokens, completionTokens and calls with usage. */
    public Map<String, Map<String, Long>> byPhase() {
        Map<String, Map<String, Long>> result = new LinkedHashMap<>();
        synchronized (byPhase) {
            byPhase.forEach((phase, totals) -> {
                Map<String, Long> entry = new LinkedHashMap<>();
                entry.put("promptTokens", totals[0]);
                entry.put("completionTokens", totals[1]);
                entry.put("calls", totals[2]);
                result.put(phase.name().toLowerCase(java.util.Locale.ROOT), entry);
            });
        }
        return result;
    }

    /** The per-phase breakdown as one log-friendly string. */
    public String breakdown() {
        return byPhase().toString();
    }
}
