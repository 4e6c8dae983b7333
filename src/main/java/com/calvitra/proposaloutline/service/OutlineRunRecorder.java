/*
 * Accumulates metrics for each outline-generation segment in memory and writes them as one
 * outline_run row when the segment ends. begin mints a Segment with a random id and opens a Run in
 * the registry under that id. The record methods and token sinks then mutate that Run through
 * withRun. finish closes the record, logs the token totals and persists the row built by toRow.
 * The expected order is begin, any number of record calls, then finish. When finish finds no
 * record for the id, it logs at debug level and writes no row.
 */
package com.calvitra.proposaloutline.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.common.service.InFlightRunRegistry;
import com.calvitra.documentstore.db.tables.pojos.OutlineRun;
import com.calvitra.llmusage.LlmCallAttribution;
import com.calvitra.llmusage.LlmCallInitiator;
import com.calvitra.llmusage.LlmUsageFeature;
import com.calvitra.proposaloutline.dto.OutlineStage;
import com.calvitra.proposaloutline.repository.OutlineRunRepository;
import com.calvitra.technicalalignment.llm.advisor.TokenUsageSink;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.jooq.JSONB;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Per-run observability for outline generation. Each start-to-finish segment is one
 * {@code proposal.outline_run} row; callers bracket it with {@link #begin} and
 * {@link #finish}, and stage/extraction/degrade/token recording in between is
 * best-effort.
 *
 * <p>In-flight state lives in memory, keyed by the segment id {@link #begin} mints.
 */
@Component
@Slf4j
public class OutlineRunRecorder {

  private static final String SUBJECT = "Outline";
  /**
   * The clock is shared with the registry and read again in toRow for finishedAt and totalMs. A
   * fixed clock can be supplied through the package-private constructor.
   */
  private final Clock clock;

  /**
   * Holds the open Run for each segment id, bounded by the maxEntries and ttlMinutes settings.
   */
  private final InFlightRunRegistry<UUID, Run> registry;

  // Field-injected and @Lazy: resolved only when a run is recorded.
  @Autowired @Lazy private OutlineRunRepository runRepository;
  @Autowired @Lazy private ObjectMapper objectMapper;

  /** What started the attempt. */
  public enum Trigger {
    GENERATE, REGENERATE, RETRY, RESUME, RECLASSIFY, GATE_CONFIRM
  }

  /** How the segment ended. */
  public enum Outcome {
    COMPLETED, FAILED, PARKED
  }

  /** Which generator prompt carried the sections - structure generation or expansion. */
  public enum PromptPhase {
    STRUCTURE, EXPANSION
  }

  /** The pipeline sub-phase a call's tokens are attributed to. */
  public enum TokenPhase {
    CLASSIFY,
    FRAME,
    CLARIFY,
    GATE,
    STRUCTURE,
    EXTRACT,
    RELEVANCE,
    GENERATE,
    REFINE
  }

  /**
   * The defaults allow at most 100 in-flight records with a 180-minute TTL, on the system UTC
   * clock.
   */
  @Autowired
  public OutlineRunRecorder(
          @Value("${proposal.outline.run-record.max-entries:100}") int maxEntries,
          @Value("${proposal.outline.run-record.ttl-minutes:180}") long ttlMinutes) {
    this(maxEntries, ttlMinutes, Clock.systemUTC());
  }

  /**
   * Package-private, so code in the same package can pass its own clock.
   */
  OutlineRunRecorder(int maxEntries, long ttlMinutes, Clock clock) {
    this.clock = clock;
    this.registry = new InFlightRunRegistry<>(SUBJECT, maxEntries, ttlMinutes, clock);
  }

  /**
   * Open a segment: mint its id, start its clock, and snapshot the parent attempt's
   * identity - {@code attemptRunId} threads every segment of one attempt. The segment's
   * attribution is the initiator onto the proposal outline feature.
   */
  public Segment begin(Integer outlineId, Integer workspaceId, Trigger trigger,
                       UUID attemptRunId, LlmCallInitiator initiator) {
    // The segment id is random, so two begins for the same outline open two independent records.
    Segment segment = Segment.unrecorded(outlineId, initiator);
    // The registry supplies the start instant to this factory. The factory snapshots the attempt
    // id, workspace and trigger onto the new Run.
    registry.open(segment.id(),
            startedAt -> new Run(attemptRunId, workspaceId, trigger, startedAt));
    return segment;
  }

  /**
   * The in-memory handle for one segment - its id and the attribution the pipeline tags
   * its LLM calls with. {@link #finish} closes the segment once it ends.
   */
  public record Segment(UUID id, Integer outlineId, LlmCallAttribution attribution) {

    public Segment {
      // Only attribution is checked. The id and outlineId may still be null when the canonical
      // constructor is called directly.
      Objects.requireNonNull(attribution, "attribution");
    }

    /** A segment with a fresh id that has no in-flight record of its own. */
    public static Segment unrecorded(Integer outlineId, LlmCallInitiator initiator) {
      return new Segment(UUID.randomUUID(), outlineId,
              LlmCallAttribution.of(initiator, LlmUsageFeature.PROPOSAL_OUTLINE));
    }
  }

  public void recordStage(Segment segment, OutlineStage stage, Duration duration) {
    // A stage recorded twice keeps the later duration. The millis are narrowed to int with a plain
    // cast.
    withRun(segment, run -> run.stageMillis.put(stage, (int) duration.toMillis()));
  }

  public void recordExtraction(
          Segment segment, Map<String, Long> verificationCounts, int totalBatches,
          int failedBatches) {
    withRun(segment, run -> {
      // putAll merges rather than replaces: names absent from this map keep their earlier counts,
      // and matching names are overwritten. ConcurrentHashMap rejects null keys and values.
      run.verificationCounts.putAll(verificationCounts);
      run.totalBatches = totalBatches;
      run.failedBatches = failedBatches;
    });
  }

  /**
   * For all three fields, the last call wins.
   */
  public void recordOutlineShape(Segment segment, int nodes, int maxDepth, double coverageRatio) {
    withRun(segment, run -> {
      run.outlineNodes = nodes;
      run.outlineMaxDepth = maxDepth;
      run.coverageRatio = coverageRatio;
    });
  }

  public void recordDocumentCount(Segment segment, int documentsCount) {
    withRun(segment, run -> run.documentsCount = documentsCount);
  }

  public void recordReuse(Segment segment, int reusedDocuments) {
    withRun(segment, run -> run.reusedDocuments = reusedDocuments);
  }

  /**
   * Capture the full organised section set the run generated over - name and character
   * count per section - the ceiling the reach ratios are measured against. Replaces any
   * prior inventory.
   */
  public void recordSourceInventory(Segment segment, Map<String, String> organizedSections) {
    // A null map is ignored, so any earlier inventory is kept. An empty map clears the inventory,
    // which later makes the source-reach column null.
    if (organizedSections == null) {
      return;
    }
    withRun(segment, run -> {
      run.sourceSectionChars.clear();
      organizedSections.forEach((name, content) ->
              run.sourceSectionChars.put(name, content == null ? 0 : content.length()));
    });
  }

  /**
   * The sections a generate call's prompt actually carried. The union across a run's
   * calls is the prompt-level reach; {@link PromptPhase#STRUCTURE} is additionally
   * tallied on its own.
   */
  public void recordPromptedSections(
          Segment segment, PromptPhase phase, Collection<String> sectionNames) {
    // A null phase or null or empty names leave the run untouched.
    if (phase == null || sectionNames == null || sectionNames.isEmpty()) {
      return;
    }
    withRun(segment, run -> {
      // These are sets, so a section carried by several prompts counts once toward reach.
      run.promptedSections.addAll(sectionNames);
      if (phase == PromptPhase.STRUCTURE) {
        run.structurePromptedSections.addAll(sectionNames);
      }
    });
  }

  /**
   * A {@link TokenUsageSink} bound to this segment: each call's tokens flow into
   * {@link #recordTokens} under {@code phase}.
   */
  public TokenUsageSink tokenSink(Segment segment, TokenPhase phase) {
    // The sink captures the segment and phase. Every invocation goes through recordTokens, so the
    // same null-phase and missing-usage rules apply.
    return (promptTokens, completionTokens) ->
            recordTokens(segment, phase, promptTokens, completionTokens);
  }

  /**
   * Credit one LLM call's usage to {@code phase}. No-op for a null phase. A call that
   * reports no usage is counted as a call but tallied as missing usage rather than
   * added to any total.
   */
  public void recordTokens(
          Segment segment, TokenPhase phase, Integer promptTokens, Integer completionTokens) {
    if (phase == null) {
      return;
    }
    withRun(segment, run -> {
      // Every call is counted whether or not it reports usage, so llmCalls minus callsMissingUsage
      // is the number of calls that contributed tokens.
      run.llmCalls.incrementAndGet();
      // Zero and negative values count as unreported. For example, (0, 120) adds 120 completion
      // tokens only, while (null, 0) is tallied as a missing-usage call.
      boolean promptReported = promptTokens != null && promptTokens > 0;
      boolean completionReported = completionTokens != null && completionTokens > 0;
      // No usage reported: the call belongs in no total, only in the missing-usage tally.
      if (!promptReported && !completionReported) {
        run.callsMissingUsage.incrementAndGet();
        return;
      }
      if (promptReported) {
        // computeIfAbsent on a ConcurrentHashMap creates exactly one adder per phase, even when
        // calls arrive concurrently.
        run.promptTokens.computeIfAbsent(phase, p -> new LongAdder()).add(promptTokens);
      }
      if (completionReported) {
        run.completionTokens.computeIfAbsent(phase, p -> new LongAdder()).add(completionTokens);
      }
    });
  }

  /**
   * Tally one degrade path ({@link OutlineMetrics.Degrade}) that fired in this
   * segment, persisted in the row's {@code degrades} column.
   */
  public void recordDegrade(Segment segment, OutlineMetrics.Degrade kind) {
    // Each degrade kind gets one counter, created on first use, and repeated firings in the
    // segment add to it.
    withRun(segment, run ->
            run.degrades.computeIfAbsent(kind, k -> new AtomicInteger()).incrementAndGet());
  }

  /**
   * Write the segment's row and close its in-memory record. A segment with no in-flight
   * record logs and skips the row.
   */
  public void finish(
          Segment segment, Outcome outcome, OutlineStage failedStage, String errorCode) {
    // A null segment is a no-op.
    if (segment == null) {
      return;
    }
    Integer outlineId = segment.outlineId();
    // The whole teardown runs guarded, the row write included.
    registry.guard(() -> {
      // If close returns no record, nothing is logged above debug level and no row is written.
      Run run = registry.close(segment.id());
      if (run == null) {
        log.debug(
                "No in-flight record {} for outlineId={} — skipping {} row",
                segment.id(), outlineId, outcome);
        return;
      }
      if (run == null) {
        log.debug("No in-flight run record for outlineId={} — skipping {} row", outlineId, outcome);
        return;
      }
      // The token summary is logged before the insert, and its failures are caught inside
      // logTokenSummary, so they cannot stop the row write.
      logTokenSummary(outlineId, run, outcome);
      // finishedAt and totalMs are read from the clock inside toRow, so they reflect the time of
      // writing.
      runRepository.create(toRow(outlineId, run, outcome, failedStage, errorCode));
    });
  }

  private void logTokenSummary(Integer outlineId, Run run, Outcome outcome) {
    try {
      logTokens(outlineId, run, outcome);
    } catch (Exception e) {
      log.warn("Could not log the token summary for outlineId={}: {}", outlineId, e.getMessage());
    }
  }

  /**
   * The run's spend as one line: prompt / completion / total, call count, and the
   * per-phase breakdown.
   */
  private void logTokens(Integer outlineId, Run run, Outcome outcome) {
    int calls = run.llmCalls.get();
    // A run with no recorded calls logs nothing rather than a line of zeros.
    if (calls == 0) {
      return; // no LLM call was recorded
    }
    long prompt = total(run.promptTokens);
    long completion = total(run.completionTokens);
    log.info("Outline run tokens: outlineId={} outcome={} attemptPromptTokens={} "
                    + "attemptCompletionTokens={} attemptTotalTokens={} llmCalls={} byPhase={}",
            outlineId, outcome, prompt, completion, prompt + completion, calls,
            phaseBreakdown(run));
    // Calls without usage are kept out of every total, so this warning marks the logged totals as
    // low.
    int missing = run.callsMissingUsage.get();
    if (missing > 0) {
      log.warn("Outline run tokens are an UNDER-COUNT for outlineId={}: {} of {} LLM calls "
              + "returned no usage metadata, so their tokens are in no total",
              outlineId, missing, calls);
    }
  }

  /**
   * Every phase that recorded usage, highest first - tokens split {@code prompt/completion}
   * per phase. A phase can show completion without prompt, so the union of both maps,
   * not just the prompt side.
   */
  private String phaseBreakdown(Run run) {
    // Taking the union of both key sets means a phase with only completion tokens still appears,
    // shown as 0/N.
    Set<TokenPhase> phases = new LinkedHashSet<>(run.promptTokens.keySet());
    phases.addAll(run.completionTokens.keySet());
    return phases.stream()
            .sorted(Comparator.comparingLong((TokenPhase phase) -> sum(run, phase)).reversed())
            .map(phase -> "%s=%d/%d".formatted(phase, value(run.promptTokens, phase),
                    value(run.completionTokens, phase)))
            .collect(Collectors.joining(" "));
  }

  private long sum(Run run, TokenPhase phase) {
    return value(run.promptTokens, phase) + value(run.completionTokens, phase);
  }

  private long value(Map<TokenPhase, LongAdder> counts, TokenPhase phase) {
    LongAdder adder = counts.get(phase);
    // A phase missing from one map reads as 0, so the breakdown and sums never need null checks.
    return adder == null ? 0 : adder.sum();
  }

  private long total(Map<TokenPhase, LongAdder> counts) {
    return counts.values().stream().mapToLong(LongAdder::sum).sum();
  }

  /** Null when no phase reported usage - "unknown", never a total of 0. */
  private Integer tokenColumn(Map<TokenPhase, LongAdder> counts) {
    // An empty map means no call reported tokens in this direction, so the column is null rather
    // than 0.
    if (counts.isEmpty()) {
      return null;
    }
    // The total is clamped to Integer.MAX_VALUE, so a larger long total is stored as that maximum
    // instead of wrapping.
    return (int) Math.min(total(counts), Integer.MAX_VALUE);
  }

  private OutlineRun toRow(Integer outlineId, Run run, Outcome outcome,
                           OutlineStage failedStage, String errorCode) {
    OutlineRun row = new OutlineRun();
    row.setProposalOutlineId(outlineId);
    row.setWorkspaceId(run.workspaceId);
    row.setRunTrigger(run.trigger.name());
    // The start instant is rendered in the clock's zone, matching finishedAt, which uses the same
    // clock.
    row.setStartedAt(OffsetDateTime.ofInstant(run.startedAt, clock.getZone()));
    row.setFinishedAt(OffsetDateTime.now(clock));
    row.setOutcome(outcome.name());
    row.setFailedStage(failedStage == null ? null : failedStage.name());
    row.setErrorCode(errorCode);
    // Only CLASSIFY, EXTRACT and GENERATE have columns. A stage never recorded leaves its column
    // null.
    row.setClassifyMs(run.stageMillis.get(OutlineStage.CLASSIFY));
    row.setExtractMs(run.stageMillis.get(OutlineStage.EXTRACT));
    row.setGenerateMs(run.stageMillis.get(OutlineStage.GENERATE));
    // Measured from startedAt to the current time on the clock, independent of the per-stage
    // durations, and narrowed to int.
    row.setTotalMs((int) Duration.between(run.startedAt, Instant.now(clock)).toMillis());
    row.setDocumentsCount(run.documentsCount);
    row.setReusedDocuments(run.reusedDocuments);
    row.setTotalBatches(run.totalBatches);
    row.setFailedBatches(run.failedBatches);
    row.setRequirementsTotal(totalRequirements(run));
    // Looked up by these exact names; a name never recorded leaves its column null.
    // totalRequirements sums every recorded name, including any others.
    row.setRequirementsVerified(verification(run, "VERIFIED"));
    row.setRequirementsFuzzy(verification(run, "FUZZY_MATCH"));
    row.setRequirementsUnverified(verification(run, "UNVERIFIED"));
    row.setOutlineNodes(run.outlineNodes);
    row.setOutlineMaxDepth(run.outlineMaxDepth);
    row.setCoverageRatio(run.coverageRatio == null
            ? null : BigDecimal.valueOf(run.coverageRatio).setScale(4, RoundingMode.HALF_UP));
    row.setDegrades(degradesJson(run));
    row.setSourceReach(sourceReachJson(run));
    row.setPromptTokens(tokenColumn(run.promptTokens));
    row.setCompletionTokens(tokenColumn(run.completionTokens));
    return row;
  }

  /**
   * {@code {sectionsTotal, sectionsReached, charsTotal, charsReached,
   * structureSectionsReached, structureCharsReached}} - the run's ceiling plus how
   * much of it the generate prompts actually carried, overall and at the structure
   * prompt alone. Null before any inventory was recorded, so an unmeasured run is not
   * a 0%-reach run.
   */
  private JSONB sourceReachJson(Run run) {
    if (run.sourceSectionChars.isEmpty()) {
      return null;
    }
    try {
      Map<String, Object> reach = new LinkedHashMap<>();
      reach.put("sectionsTotal", run.sourceSectionChars.size());
      // Only inventory sections count; prompted names outside the inventory are ignored. For
      // example, inventory {A:100, B:300, C:600} with prompted {A, C, X} gives sectionsReached 2
      // and charsReached 700 out of charsTotal 1000.
      reach.put("sectionsReached", countReached(run, run.promptedSections));
      reach.put("charsTotal", run.sourceSectionChars.values().stream()
              .mapToLong(Integer::longValue).sum());
      reach.put("charsReached", charsReached(run, run.promptedSections));
      reach.put("structureSectionsReached", countReached(run, run.structurePromptedSections));
      reach.put("structureCharsReached", charsReached(run, run.structurePromptedSections));
      return JSONB.valueOf(objectMapper.writeValueAsString(reach));
    } catch (Exception e) {
      log.warn("Could not serialize source reach: {}", e.getMessage());
      return null;
    }
  }

  private int countReached(Run run, Set<String> reached) {
    return (int) run.sourceSectionChars.keySet().stream().filter(reached::contains).count();
  }

  private long charsReached(Run run, Set<String> reached) {
    return run.sourceSectionChars.entrySet().stream()
            .filter(entry -> reached.contains(entry.getKey()))
            .mapToLong(entry -> entry.getValue())
            .sum();
  }

  /** Null when no verification counts were recorded - "unknown", never a total of 0. */
  private Integer totalRequirements(Run run) {
    if (run.verificationCounts.isEmpty()) {
      return null;
    }
    // Every recorded name is summed, so {VERIFIED: 12, FUZZY_MATCH: 3, UNVERIFIED: 5} gives 20.
    return run.verificationCounts.values().stream().mapToInt(Long::intValue).sum();
  }

  private Integer verification(Run run, String name) {
    Long value = run.verificationCounts.get(name);
    return value == null ? null : value.intValue();
  }

  /** {@code {degradePath: count}} - null when nothing degraded. */
  private JSONB degradesJson(Run run) {
    if (run.degrades.isEmpty()) {
      return null;
    }
    try {
      Map<String, Integer> counts = new LinkedHashMap<>();
      // Keys are the enum names, and each counter's value is read at the moment the row is built.
      run.degrades.forEach((kind, count) -> counts.put(kind.name(), count.get()));
      return JSONB.valueOf(objectMapper.writeValueAsString(counts));
    } catch (Exception e) {
      log.warn("Could not serialize degrade counts: {}", e.getMessage());
      return null;
    }
  }

  /**
   * Every record method funnels through here. A null segment is ignored, and otherwise the
   * mutation is handed to the registry under the segment id.
   */
  private void withRun(Segment segment, Consumer<Run> mutation) {
    if (segment == null) {
      return;
    }
    registry.mutate(segment.id(), mutation);
  }

  /** The accumulating record for one segment; its collections are concurrent because
   * several threads may record into the same segment. */
  private static final class Run {
    /**
     * These four fields are fixed at begin. Every other field is filled in by the record calls
     * that follow.
     */
    private final UUID attemptRunId;
    private final Integer workspaceId;
    private final Trigger trigger;
    private final Instant startedAt;

    private final Map<OutlineStage, Integer> stageMillis = new ConcurrentHashMap<>();
    private final Map<String, Long> verificationCounts = new ConcurrentHashMap<>();
    private final Map<OutlineMetrics.Degrade, AtomicInteger> degrades = new ConcurrentHashMap<>();

    private final Map<String, Integer> sourceSectionChars = new ConcurrentHashMap<>();
    // All prompt-carried sections, structure and expansion prompts alike.
    private final Set<String> promptedSections = ConcurrentHashMap.newKeySet();
    private final Set<String> structurePromptedSections = ConcurrentHashMap.newKeySet();

    // Summed independently per direction: a call that reports only one of the two
    // must not leave the other frozen at zero.
    private final Map<TokenPhase, LongAdder> promptTokens = new ConcurrentHashMap<>();
    private final Map<TokenPhase, LongAdder> completionTokens = new ConcurrentHashMap<>();
    private final AtomicInteger llmCalls = new AtomicInteger();
    private final AtomicInteger callsMissingUsage = new AtomicInteger();

    /**
     * Declared volatile so a value set on one recording thread is visible to the thread that
     * builds the row. Null means never recorded, and toRow writes it as null.
     */
    private volatile Integer documentsCount;
    private volatile Integer reusedDocuments;
    private volatile Integer totalBatches;
    private volatile Integer failedBatches;
    private volatile Integer outlineNodes;
    private volatile Integer outlineMaxDepth;
    private volatile Double coverageRatio;

    private Run(UUID attemptRunId, Integer workspaceId, Trigger trigger, Instant startedAt) {
      this.attemptRunId = attemptRunId;
      this.workspaceId = workspaceId;
      this.trigger = trigger;
      this.startedAt = startedAt;
    }
  }
}
