/*
 * Carries the rephrase input from the JSON body to the writing service.
 */
package com.calvitra.writing.dto;

import java.util.List;

/**
 * Request body for streaming rephrase.
 *
 * @param text                The text to rephrase. Required.
 * @param previousSuggestions Previous rephrase suggestions to avoid repeating. Optional (defaults to empty list).
 * @param targetKey           Optional target key used to scope the streaming session slot.
 */
public record RephraseRequest(String text, List<String> previousSuggestions, String targetKey) {

  public RephraseRequest {
    // A missing previousSuggestions becomes an empty immutable list, so later prompt building
    // never sees null for it.
    previousSuggestions = previousSuggestions != null ? previousSuggestions : List.of();
  }
}
