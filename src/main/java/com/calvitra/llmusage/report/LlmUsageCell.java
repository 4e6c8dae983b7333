/*
 * Holds the additive usage totals for one user, feature and provider.
 */
package com.calvitra.llmusage.report;

/**
 * One aggregation cell: usage for one user, feature, and provider over the report's range.
 *
 * <p>A cell is additive, so cells can be rolled up to any facet without re-reading the rows.
 * The token fields are nullable, which keeps "no tokens reported" distinguishable from a
 * measured zero.
 */
public record LlmUsageCell(
        String userName,
        String feature,
        String provider,
        Long inputTokens,
        Long outputTokens,
        long measuredCalls,
        long unmeasuredCalls) {

    /**
     * Drops the user, feature and provider and keeps null token counts as null. This is why
     * tallies from different cells can be merged under any key.
     */
    public LlmUsageTally tally() {
        return new LlmUsageTally(inputTokens, outputTokens, measuredCalls, unmeasuredCalls);
    }
}
