/*
 * Micrometer instruments of outline generation: run outcomes by trigger and error code, stage
 * latency by stage, outcome and gate mode, requirement verification counts, and the degrade paths
 * that fired (each Degrade constant is one fallback the pipeline can take).
 */
package com.calvitra.proposaloutline.service;

import com.calvitra.proposaloutline.dto.OutlineStage;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;

import java.time.Duration;
import java.util.Locale;

import org.springframework.stereotype.Component;

@Component
public class OutlineMetrics {

    /** The fallbacks the outline pipeline can take instead of failing. */
    public enum Degrade {
        FAILED_BATCH,
        LOSSY_JSON_RECOVERY,
        PARTIAL_DOCUMENT_READ,
        FRAME_SYNTHESIS_FAILED,
        FLAT_STRUCTURE_FALLBACK,
        REQUIREMENTS_BLOCK_CAPPED,
        SKELETON_FALLBACK,
        DEGRADED_VOLUME,
        LEGACY_FALLBACK,
        PROMPT_CONTENT_TRIMMED,
        COVERAGE_REFINEMENT_CAPPED,
        REQUIREMENT_IDS_UNRECONCILED,
        REQUIREMENT_LINKS_ALL_UNRESOLVED
    }

    private final MeterRegistry registry;

    public OutlineMetrics(MeterRegistry registry) {
        this.registry = registry;
    }

    /** One finished run: its outcome, the error code when it failed, and what triggered it. */
    public void recordRun(String outcome, String errorCode, String trigger) {
        Counter.builder("outline.runs")
                .tag("outcome", tagValue(outcome))
                .tag("error_code", tagValue(errorCode))
                .tag("trigger", tagValue(trigger))
                .register(registry)
                .increment();
    }

    /** One stage's latency with its outcome and whether user gates were on. */
    public void recordStage(OutlineStage stage, String outcome, boolean userGates, Duration elapsed) {
        Timer.builder("outline.stage.latency")
                .tag("stage", stage == null ? "none" : stage.name().toLowerCase(Locale.ROOT))
                .tag("outcome", tagValue(outcome))
                .tag("gates", String.valueOf(userGates))
                .register(registry)
                .record(elapsed);
    }

    /** How many extracted requirements reached one verification level. */
    public void recordVerification(String verification, Long count) {
        Counter.builder("outline.requirements.verification")
                .tag("verification", tagValue(verification))
                .register(registry)
                .increment(count == null ? 0 : count);
    }

    /** One degrade path that fired. */
    public void recordDegrade(Degrade kind) {
        Counter.builder("outline.degrades")
                .tag("kind", kind.name().toLowerCase(Locale.ROOT))
                .register(registry)
                .increment();
    }

    private static String tagValue(String value) {
        return value == null || value.isBlank() ? "none" : value;
    }
}
