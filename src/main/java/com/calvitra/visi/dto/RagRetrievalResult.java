/*
 * Bundles the chunks retrieved for one Visi request with counts of searches run and failed, plus
 * telemetry. The three-argument constructor and empty() both fill in RetrievalStats.NONE.
 */
package com.calvitra.visi.dto;

import com.calvitra.rag.entity.RagDocumentChunk;

import java.util.List;

/**
 * Outcome of retrieving grounding context for a single Visi request.
 *
 * <p>{@link #isPartial()} signals that at least one of the searches failed.
 */
public record RagRetrievalResult(
    List<RagDocumentChunk> chunks,
    int totalSearches,
    int failedSearches,
    RetrievalStats stats) {

  /** Constructor for callers that have no retrieval stats to report. */
  public RagRetrievalResult(List<RagDocumentChunk> chunks, int totalSearches, int failedSearches) {
    this(chunks, totalSearches, failedSearches, RetrievalStats.NONE);
  }

  /**
   * Partial whenever any search failed, even if chunks came back: 1 failure out of 4 searches is
   * partial.
   */
  public boolean isPartial() {
    return failedSearches > 0;
  }

  /**
   * Zero searches and zero failures, so an empty result is never partial.
   */
  public static RagRetrievalResult empty() {
    return new RagRetrievalResult(List.of(), 0, 0, RetrievalStats.NONE);
  }
}
