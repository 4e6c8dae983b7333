/*
 * Turns stage timeline rows into flat text records sized against a budget. toRow formats the stage
 * history, then gives the title whatever budget is left after subtitle, stage name and history, so
 * the title is the only text that can be shortened. sizeOf lets a caller estimate a row's cost
 * from the same texts before building it. Missing dates become empty strings, which the JSON
 * annotations then omit.
 */
package com.calvitra.visi.everywhere.tools;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.calvitra.nextgen.kanbanstages.dto.StageTimelinePeriod;
import com.calvitra.nextgen.kanbanstages.dto.StageTimelineRow;
import com.calvitra.visi.everywhere.dto.VisiTextBudget;
import com.calvitra.visi.everywhere.dto.VisiToolText;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/** Builds compact timeline rows. */
public final class VisiTimelineRows {

  /** The size charged for a row on top of its text. */
  static final int ROW_ALLOWANCE = 96;

  /**
   * The UTC zone is needed because an Instant has no calendar date of its own; without a zone,
   * formatting would throw.
   */
  private static final DateTimeFormatter DATE = DateTimeFormatter.ISO_LOCAL_DATE.withZone(ZoneOffset.UTC);

  /** A timeline row as text, dates as calendar dates. See {@link VisiToolText}. */
  public record TimelineRow(
      String title,
      @JsonInclude(JsonInclude.Include.NON_DEFAULT) boolean titleTruncated,
      @JsonInclude(JsonInclude.Include.NON_EMPTY) String subtitle,
      @JsonInclude(JsonInclude.Include.NON_EMPTY) String currentStage,
      @JsonInclude(JsonInclude.Include.NON_EMPTY) String startDate,
      @JsonInclude(JsonInclude.Include.NON_EMPTY) String deadline,
      @JsonInclude(JsonInclude.Include.NON_DEFAULT) boolean closed,
      @JsonInclude(JsonInclude.Include.NON_EMPTY) String stageHistory) {}

  private VisiTimelineRows() {}

  static TimelineRow toRow(StageTimelineRow row, int budget) {
    // Built once and reused, so the history charged against the budget is exactly the history
    // stored in the row.
    String history = stageHistory(row.periods());
    // The title gets what the budget leaves after the other texts.
    VisiToolText title = VisiToolText.whole(row.title(), VisiTextBudget.remainingAfter(
        budget, row.subtitle(), row.currentStageName(), history));
    return new TimelineRow(
        title.text(),
        title.truncated(),
        StringUtils.trimToEmpty(row.subtitle()),
        StringUtils.trimToEmpty(row.currentStageName()),
        asDate(row.anchorDate()),
        asDate(row.deadline()),
        row.closed(),
        history);
  }

  /** What a row will be charged, known before the row is built: the built one may hold less. */
  static long sizeOf(StageTimelineRow row) {
    return VisiTextBudget.sizeOf(row.title(), row.subtitle(), row.currentStageName(),
        stageHistory(row.periods())) + ROW_ALLOWANCE;
  }

  static String stageHistory(List<StageTimelinePeriod> periods) {
    // A null period list gives an empty history, which NON_EMPTY then drops from the JSON.
    return (periods == null ? List.<StageTimelinePeriod>of() : periods)
        .stream().map(VisiTimelineRows::period).collect(Collectors.joining("; "));
  }

  private static String period(StageTimelinePeriod period) {
    String stage = StringUtils.trimToEmpty(period.stageName());
    // An open period reads as the stage, "since" and its start date; a closed one reads as the
    // stage, the start date, "to" and the end date; periods are joined with "; ".
    return period.open()
        ? stage + " since " + asDate(period.from())
        : stage + " " + asDate(period.from()) + " to " + asDate(period.to());
  }

  private static String asDate(Instant value) {
    return value == null ? "" : DATE.format(value);
  }
}
