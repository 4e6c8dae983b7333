/*
 * Finds the most recent progress of a Matrix Shred run. It loads the run row, picks one event's
 * wire data and reads phase and percent from that JSON. A terminal event wins; otherwise a single
 * event is fetched near the journal's tail. A missing run, an empty journal or unreadable data all
 * collapse to an empty result instead of an exception.
 */
package com.calvitra.matrixshred.sse;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.matrixshred.entity.MatrixShredPhase;
import com.calvitra.sse.durable.SseEventRow;
import com.calvitra.sse.durable.SseRunRow;
import com.calvitra.sse.durable.SseRunService;

import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * The latest progress point of a Matrix Shred run.
 *
 * <p>Read from the run's terminal event when it has one, otherwise from the tail of the run's
 * journal - {@code lastSequence - 1}, {@code limit 1} - rather than by reading the history.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class MatrixShredLatestProgress {

  private final SseRunService runService;
  private final ObjectMapper objectMapper;

  /** The run's latest progress, or empty when the run has no readable event. */
  public Optional<ProgressPoint> of(UUID runId) {
    return runService.load(runId)
      .flatMap(this::latestWireData)
      .flatMap(this::parse);
  }

  private Optional<String> latestWireData(SseRunRow run) {
    if (run.terminalWireData() != null) return Optional.of(run.terminalWireData());
    // A lastSequence of zero or less means nothing was journalled, so no query is made; for
    // lastSequence 5 the call asks for at most one event starting from position 4.
    if (run.lastSequence() <= 0) return Optional.empty();
    return runService.events(run.runId(), run.lastSequence() - 1, 1).stream().findFirst().map(SseEventRow::wireData);
  }

  /**
   * Reads the phase and percent of a {@link MatrixShredSseEvent} JSON without depending on its
   * class shape. Data that cannot be read yields empty.
   */
  private Optional<ProgressPoint> parse(String wireData) {
    try {
      JsonNode event = objectMapper.readTree(wireData);
      JsonNode phase = event.get("phase");
      JsonNode percent = event.get("percent");
      if (phase == null || percent == null) return Optional.empty();
      // valueOf throws for a phase name the enum lacks, which the catch below turns into empty;
      // asInt reads "50" as 50 and unreadable values as 0 rather than failing.
      return Optional.of(new ProgressPoint(MatrixShredPhase.valueOf(phase.asText()), percent.asInt()));
    } catch (Exception malformed) {
      log.warn("Matrix Shred event data could not be read as progress: {}", malformed.getMessage());
      return Optional.empty();
    }
  }

  /** A phase and the percentage reached in it. */
  public record ProgressPoint(MatrixShredPhase phase, int percent) {}
}
