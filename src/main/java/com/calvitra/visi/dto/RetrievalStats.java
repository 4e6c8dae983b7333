package com.calvitra.visi.dto;

/**
 * Per-request retrieval telemetry.
 *
 * @param planMillis time spent on retrieval planning
 * @param searchMillis time spent on searching
 * @param uniqueChunks distinct chunks found
 * @param keptChunks chunks kept
 * @param plannerFellBack {@code true} when planning fell back
 */
public record RetrievalStats(
    long planMillis,
    long searchMillis,
    int uniqueChunks,
    int keptChunks,
    boolean plannerFellBack) {

  /** Zero-activity stats. */
  public static final RetrievalStats NONE = new RetrievalStats(0L, 0L, 0, 0, false);
}
