/*
 * Adds usage cells into one total with overflow-checked arithmetic, keeping a token count null
 * until some cell reports one.
 */
package com.calvitra.llmusage.report;

import com.calvitra.llmusage.report.dto.LlmUsageSummaryResponseDto;

import java.util.Collection;

/** Additive token and call counters. */
public record LlmUsageTally(
        Long inputTokens,
        Long outputTokens,
        long measuredCalls,
        long unmeasuredCalls) {

    /**
     * NONE is the identity for plus, so of() on an empty collection returns NONE.
     */
    public static final LlmUsageTally NONE = new LlmUsageTally(null, null, 0, 0);

    public static LlmUsageTally of(Collection<LlmUsageCell> cells) {
        return cells.stream().map(LlmUsageCell::tally).reduce(NONE, LlmUsageTally::plus);
    }

    /**
     * Math.addExact throws ArithmeticException on long overflow instead of wrapping.
     */
    public LlmUsageTally plus(LlmUsageTally other) {
        return new LlmUsageTally(
                sumOfReported(inputTokens, other.inputTokens),
                sumOfReported(outputTokens, other.outputTokens),
                Math.addExact(measuredCalls, other.measuredCalls),
                Math.addExact(unmeasuredCalls, other.unmeasuredCalls));
    }

    public long calls() {
        return Math.addExact(measuredCalls, unmeasuredCalls);
    }

    public LlmUsageSummaryResponseDto.TotalsDto toDto() {
        // An empty tally sends zeros rather than the accumulator's nulls.
        if (calls() == 0) {
            return new LlmUsageSummaryResponseDto.TotalsDto(0L, 0L, 0L, 0L);
        }
        // A tally with calls but no reported tokens passes its null token fields through.
        return new LlmUsageSummaryResponseDto.TotalsDto(inputTokens, outputTokens, measuredCalls, unmeasuredCalls);
    }

    /**
     * A null means no count was reported, not zero: null plus 5 is 5, 3 plus 4 is 7, and null plus
     * null stays null.
     */
    private static Long sumOfReported(Long left, Long right) {
        if (left == null) {
            return right;
        }
        if (right == null) {
            return left;
        }
        return Math.addExact(left, right);
    }
}
