/*
 * Adds a call's input and output token counts to two Micrometer counters, each tagged with the
 * feature or repair sub-feature key the call is charged to.
 */
package com.calvitra.llmusage;

import io.micrometer.core.instrument.MeterRegistry;

/**
 * Micrometer token counters, one per direction, tagged by feature.
 */
public final class LlmTokenMeters {

    /**
     * Counter names; the same name with a different feature tag value is a separate meter in the
     * registry.
     */
    public static final String INPUT_TOKENS = "llm.tokens.input";
    public static final String OUTPUT_TOKENS = "llm.tokens.output";

    public static final String FEATURE_TAG = "feature";

    private LlmTokenMeters() {
    }

    public static void record(MeterRegistry registry, String featureTag, Long inputTokens, Long outputTokens) {
        // Only positive counts are recorded; unknown or zero counts touch no counter.
        if (inputTokens != null && inputTokens > 0) {
            registry.counter(INPUT_TOKENS, FEATURE_TAG, featureTag).increment(inputTokens);
        }
        if (outputTokens != null && outputTokens > 0) {
            registry.counter(OUTPUT_TOKENS, FEATURE_TAG, featureTag).increment(outputTokens);
        }
    }

    /**
     * The tag a call's tokens are charged under: the JSON repair sub-feature's key
     * for repair calls, otherwise the feature's key.
     */
    public static String featureTag(LlmCallAttribution attribution) {
        // Only JSON_REPAIR overrides the tag; any other sub-feature is counted under its parent
        // feature's key.
        return attribution.subFeature() == LlmUsageSubFeature.JSON_REPAIR
                ? LlmUsageSubFeature.JSON_REPAIR.getKey()
                : attribution.feature().getKey();
    }
}
