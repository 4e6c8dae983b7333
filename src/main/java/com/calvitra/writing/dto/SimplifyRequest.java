/*
 * Carries a simplify request from the JSON body to the writing service, which passes it whole to
 * the async prompt builder.
 */
package com.calvitra.writing.dto;

import java.util.List;

/**
 * Request body for single-simplify streaming.
 *
 * @param text               The selected text to simplify. Required.
 * @param issueType          Optional issue type used to choose the system prompt and temperature.
 * @param issueText          Optional selection-specific issue text.
 * @param previousSuggestions Previous single-simplify suggestions to avoid repeating. Optional (defaults to empty list).
 * @param targetKey          Optional target key used to scope the streaming session slot.
 * @param paragraphText      Optional surrounding paragraph context.
 * @param maxSentenceWords   Optional sentence-length budget.
 */
public record SimplifyRequest(
    String text,
    String issueType,
    String issueText,
    List<String> previousSuggestions,
    String targetKey,
    String paragraphText,
    Integer maxSentenceWords
) {

  public SimplifyRequest {
    // Only previousSuggestions gets a default, an empty immutable list. The other optional fields
    // stay null when absent, so consumers must handle null for them.
    previousSuggestions = previousSuggestions != null ? previousSuggestions : List.of();
  }
}
