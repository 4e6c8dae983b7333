/*
 * Picks a declarations tree's sentence array, preferring the report array over the analysis array.
 * It then collects each sentence's start when that start is a non-negative whole number of at most
 * nine digits, given either as a number or as digit text.
 */
package com.calvitra.nextgen.service.shredding.review;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class ShredSentenceStarts {

  public static final int FALLBACK_SENTENCE_START = 0;

  private static final String SENTENCE = "sentence";
  private static final int MAX_SENTENCE_START = 999_999_999;

  private ShredSentenceStarts() {
  }

  public static Iterable<JsonNode> sentencesOf(JsonNode declarations) {
    return sentencesOf(
        declarations.path("report").path(SENTENCE),
        declarations.path("analysis").path(SENTENCE));
  }

  /**
   * A report array wins even when it is empty. When neither node is an array, an empty list is
   * returned, so callers can always iterate.
   */
  public static Iterable<JsonNode> sentencesOf(JsonNode reportSentences, JsonNode analysisSentences) {
    if (reportSentences != null && reportSentences.isArray()) {
      return reportSentences;
    }
    if (analysisSentences != null && analysisSentences.isArray()) {
      return analysisSentences;
    }
    return List.of();
  }

  public static Set<Integer> validStarts(JsonNode reportSentences, JsonNode analysisSentences) {
    Set<Integer> starts = new LinkedHashSet<>();
    for (JsonNode sentence : sentencesOf(reportSentences, analysisSentences)) {
      Integer start = usableStart(sentence.get("start"));
      if (start != null) {
        starts.add(start);
      }
    }
    // With no usable start the result is the single fallback 0, so callers never get an empty set.
    // Otherwise duplicates collapse and array order is kept.
    return starts.isEmpty() ? Set.of(FALLBACK_SENTENCE_START) : starts;
  }

  public static Integer usableStart(JsonNode start) {
    if (start == null) {
      return null;
    }
    // canConvertToInt rejects numbers too large for an int before intValue is read. For example,
    // 12 passes, while -3 or 1000000000 gives null.
    if (start.isIntegralNumber() && start.canConvertToInt()
        && start.intValue() >= 0 && start.intValue() <= MAX_SENTENCE_START) {
      return start.intValue();
    }
    // Text must be 1 to 9 digits, so "007" becomes 7, while "-5", "1.0" or a ten-digit string
    // gives null; nine digits always fit in an int.
    if (start.isTextual() && start.asText().matches("\\d{1,9}")) {
      return Integer.parseInt(start.asText());
    }
    return null;
  }
}
