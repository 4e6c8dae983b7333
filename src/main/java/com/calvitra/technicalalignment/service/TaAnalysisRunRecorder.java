/*
 * Collects per-analysis run statistics in memory and turns them into one persisted run row when
 * the analysis ends. begin opens an entry, keyed by analysis id, in a bounded in-flight registry
 * whose entries have a time limit. Token sinks and the count recorders change that entry only
 * through the registry. finish then closes it, logs a token summary and inserts the row. The phase
 * captured by each sink decides which bucket its tokens land in, and only the first finish for an
 * id writes a row.
 */
package com.calvitra.technicalalignment.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.common.service.InFlightRunRegistry;
import com.calvitra.documentstore.db.tables.pojos.TaAnalysisRun;
import com.calvitra.technicalalignment.llm.advisor.PhasedTokenUsage;
import com.calvitra.technicalalignment.llm.advisor.TokenUsageSink;
import com.calvitra.technicalalignment.repository.TaAnalysisRunRepository;

import java.time.Clock;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jooq.JSONB;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Accumulates the observability data for a Technical Alignment analysis while it runs, then
 * materialises it as one {@code ta_analysis_runs} row. The run is opened with {@link #begin},
 * document and term counts are reported through {@link #recordDocumentCount} /
 * {@link #recordTermsExtracted}, LLM calls report token usage through {@link #tokenSink}, and
 * {@link #finish} writes the row.
 */
@Slf4j
@Component
public class TaAnalysisRunRecorder {

    private static final String SUBJECT = "TA analysis";

    /** One accumulation slot per LLM-call phase inside a Technical Alignment run. */
    public enum TokenPhase {
        GENRE_CLASSIFY,
        RECONCILE,
        EXTRACT
    }

    /** The terminal outcome written to {@code ta_analysis_runs.outcome}. */
    public enum Outcome {
        COMPLETED,
        FAILED,
        CANCELLED
    }

    private final Clock clock;
    /**
     * Holds one Run per open analysis id; its size cap and entry lifetime come from the maxEntries
     * and ttlMinutes constructor arguments.
     */
    private final InFlightRunRegistry<Integer, Run> registry;

    /**
     * These two dependencies are field-injected lazily rather than through the constructor, and
     * the package-private setters below let same-package code supply them when the recorder is
     * built without Spring.
     */
    @Autowired
    @Lazy
    private TaAnalysisRunRepository runRepository;

    @Autowired
    @Lazy
    private ObjectMapper objectMapper;

    @Autowired
    public TaAnalysisRunRecorder(
            @Value("${technicalalignment.run-record.max-entries:100}") int maxEntries,
            @Value("${technicalalignment.run-record.ttl-minutes:180}") long ttlMinutes) {
        // Spring entry point: the caps default to 100 entries and 180 minutes, and the UTC system
        // clock gives both row timestamps a UTC offset.
        this(maxEntries, ttlMinutes, Clock.systemUTC());
    }

    /**
     * Takes the clock explicitly so start and finish times can be controlled; the same clock feeds
     * the registry and toRow.
     */
    TaAnalysisRunRecorder(int maxEntries, long ttlMinutes, Clock clock) {
        this.clock = clock;
        this.registry = new InFlightRunRegistry<>(SUBJECT, maxEntries, ttlMinutes, clock);
    }

    void setRunRepository(TaAnalysisRunRepository runRepository) {
        this.runRepository = runRepository;
    }

    void setObjectMapper(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    /** Opens the run record for an analysis. */
    public void begin(Integer analysisId, Integer workspaceId) {
        registry.open(analysisId, startedAt -> new Run(workspaceId, startedAt));
    }

    /**
     * Returns the callback to thread through the LLM calls of one phase. It carries the phase, so
     * a call attributes its tokens to the phase that made it.
     */
    public TokenUsageSink tokenSink(Integer analysisId, TokenPhase phase) {
        // Nothing is recorded when the sink is created; each later callback mutates the run for
        // analysisId and adds its counts under the captured phase.
        return (promptTokens, completionTokens) -> registry.mutate(
                analysisId, run -> run.usage.record(phase, promptTokens, completionTokens));
    }

    public void recordDocumentCount(Integer analysisId, int documents) {
        // Overwrites rather than adds, so the last reported count is the one written.
        registry.mutate(analysisId, run -> run.documentsCount = documents);
    }

    public void recordTermsExtracted(Integer analysisId, int terms) {
        registry.mutate(analysisId, run -> run.termsExtracted = terms);
    }

    /**
     * Drops the registry entry, logs the token summary and writes the terminal
     * {@code ta_analysis_runs} row, all inside the registry's guard.
     */
    public void finish(Integer analysisId, Outcome outcome) {
        // Closing the entry and inserting the row share one guard call, and close drops the entry,
        // so a repeated finish for the same id finds nothing and writes no second row.
        registry.guard(() -> {
            Run run = registry.close(analysisId);
            // No open entry, for example because begin was never called for this id or finish
            // already ran; no summary is logged and no row is written.
            if (run == null) {
                log.debug("No in-flight run record for analysis {} - skipping {} row", analysisId, outcome);
                return;
            }
            // The summary swallows its own failures, so logging cannot stop the insert; a failure
            // from create itself propagates out of finish.
            logTokenSummary(analysisId, run, outcome);
            runRepository.create(toRow(analysisId, run, outcome));
        });
    }

    /**
     * Emits this attempt's token totals as one INFO line, plus a warning when some calls reported
     * no usage. A failure here is logged and swallowed so it cannot break {@link #finish}.
     */
    private void logTokenSummary(Integer analysisId, Run run, Outcome outcome) {
        try {
            int calls = run.usage.llmCalls();
            if (calls == 0) {
                return; // no LLM calls, nothing to summarise
            }
            // Totals may be null, so the log reads them as zero; for example, a null prompt total
            // with 500 completion tokens logs a total of 500.
            long prompt = orZero(run.usage.promptTotal());
            long completion = orZero(run.usage.completionTotal());
            log.info("TA analysis tokens: analysisId={} outcome={} attemptPromptTokens={}"
                            + " attemptCompletionTokens={} attemptTotalTokens={} llmCalls={} byPhase={}",
                    analysisId, outcome, prompt, completion, prompt + completion, calls,
                    run.usage.breakdown());
            // Calls without usage metadata add nothing to any total, so a positive count means the
            // logged totals are low.
            int missing = run.usage.callsMissingUsage();
            if (missing > 0) {
                log.warn("TA analysis tokens are an UNDER-COUNT for analysisId={}: {} of {} LLM calls"
                                + " returned no usage metadata, so their tokens are in no total",
                        analysisId, missing, calls);
            }
        } catch (Exception e) {
            log.warn("Could not log the token summary for analysisId={}: {}", analysisId, e.getMessage());
        }
    }

    private long orZero(Integer value) {
        return value == null ? 0 : value;
    }

    private TaAnalysisRun toRow(Integer analysisId, Run run, Outcome outcome) {
        TaAnalysisRun row = new TaAnalysisRun();
        row.setTaAnalysesId(analysisId);
        row.setWorkspaceId(run.workspaceId);
        // The start instant was supplied to the factory in begin; it and the finish time are both
        // rendered in the clock's zone.
        row.setStartedAt(OffsetDateTime.ofInstant(run.startedAt, clock.getZone()));
        row.setFinishedAt(OffsetDateTime.now(clock));
        row.setOutcome(outcome.name());
        // Totals are stored as returned, possibly null, unlike the zero-defaulted values in the
        // log.
        row.setPromptTokens(run.usage.promptTotal());
        row.setCompletionTokens(run.usage.completionTotal());
        row.setLlmCalls(run.usage.llmCalls());
        row.setCallsMissingUsage(run.usage.callsMissingUsage());
        row.setTokensByPhase(tokensByPhaseJson(run));
        row.setDocumentsCount(run.documentsCount);
        row.setTermsExtracted(run.termsExtracted);
        return row;
    }

    /**
     * Yields null rather than an empty object when no phase recorded usage, and also when
     * serialisation fails, so the row is still written without a breakdown.
     */
    private JSONB tokensByPhaseJson(Run run) {
        Map<String, Map<String, Long>> byPhase = run.usage.byPhase();
        if (byPhase.isEmpty()) {
            return null;
        }
        try {
            return JSONB.valueOf(objectMapper.writeValueAsString(byPhase));
        } catch (Exception e) {
            log.warn("Could not serialize token phase breakdown: {}", e.getMessage());
            return null;
        }
    }

    /** Mutable per-analysis state, touched only through {@link #registry}. */
    private static final class Run {
        private final Integer workspaceId;
        private final Instant startedAt;
        private final PhasedTokenUsage<TokenPhase> usage = new PhasedTokenUsage<>();
        /**
         * Volatile so that a count written by whichever thread reports it is visible to the thread
         * that later builds the row; both counts stay null if never reported.
         */
        private volatile Integer documentsCount;
        private volatile Integer termsExtracted;

        private Run(Integer workspaceId, Instant startedAt) {
            this.workspaceId = workspaceId;
            this.startedAt = startedAt;
        }
    }
}
