/*
 * The shape of a generated outline: how many nodes it has, how deep it goes, what share of the
 * requirements its sections cover, whether a fallback produced it, and how long generation took.
 */
package com.calvitra.proposaloutline.dto;

public record OutlineRunMetrics(int totalNodes, int maxDepth, Double coverageRatio, boolean fallbackUsed,
                                long durationMs) {
}
