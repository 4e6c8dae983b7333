/*
 * Holds one call's token counts, where null means the provider did not report that count. It
 * classifies a reading by completeness and overlays a later reading onto an earlier one.
 */
package com.calvitra.llmusage;

/** Provider-independent token counts for one model call. */
public record NormalizedUsage(
        Long inputTokens,
        Long outputTokens,
        Long cacheReadInputTokens,
        Long cacheWriteInputTokens
) {

    /**
     * All counts are absent, so measurement gives UNMEASURED and reportsAnything gives false.
     */
    public static final NormalizedUsage UNREPORTED =
            new NormalizedUsage(null, null, null, null);

    /**
     * Negative counts are rejected with IllegalArgumentException; null passes, since it means
     * unreported.
     */
    public NormalizedUsage {
        requireNonNegative(inputTokens, "inputTokens");
        requireNonNegative(outputTokens, "outputTokens");
        requireNonNegative(cacheReadInputTokens, "cacheReadInputTokens");
        requireNonNegative(cacheWriteInputTokens, "cacheWriteInputTokens");
    }

    public UsageMeasurement measurement() {
        // Only input and output decide the class; cache counts never do. Example: input 10 with
        // output null gives PARTIAL, and cache counts alone still give UNMEASURED.
        if (inputTokens != null && outputTokens != null) {
            return UsageMeasurement.MEASURED;
        }
        if (inputTokens == null && outputTokens == null) {
            return UsageMeasurement.UNMEASURED;
        }
        return UsageMeasurement.PARTIAL;
    }

    /** Both required token counts were reported for the call. */
    public boolean isMeasuredCall() {
        return measurement() == UsageMeasurement.MEASURED;
    }

    /** True when the response reported any token count, even a partial set. */
    public boolean reportsAnything() {
        return inputTokens != null || outputTokens != null
                || cacheReadInputTokens != null || cacheWriteInputTokens != null;
    }

    /** Overlays a later reading on this one: every component the later reading reports wins. */
    public NormalizedUsage overlaidWith(NormalizedUsage later) {
        // A later null never erases an earlier value. Example: (100, null, 20, null) overlaid with
        // (null, 5, null, null) gives (100, 5, 20, null).
        return new NormalizedUsage(
                later.inputTokens != null ? later.inputTokens : inputTokens,
                later.outputTokens != null ? later.outputTokens : outputTokens,
                later.cacheReadInputTokens != null
                        ? later.cacheReadInputTokens : cacheReadInputTokens,
                later.cacheWriteInputTokens != null
                        ? later.cacheWriteInputTokens : cacheWriteInputTokens);
    }

    private static void requireNonNegative(Long value, String name) {
        if (value != null && value < 0) {
            throw new IllegalArgumentException(name + " must not be negative: " + value);
        }
    }
}
