/*
 * Reads a provider's finish reason: whether the answer stopped because it hit the output-token
 * limit ("length" for OpenAI-style providers, "max_tokens" for Anthropic/Bedrock style, in any
 * case).
 */
package com.calvitra.technicalalignment.llm;

import java.util.Locale;
import java.util.Set;

public final class FinishReasons {

    private static final Set<String> TRUNCATED = Set.of("length", "max_tokens", "max_token", "model_length");

    private FinishReasons() {
    }

    /** True when the finish reason says the answer was cut off at the token limit. */
    public static boolean isTruncated(String finishReason) {
        return finishReason != null && TRUNCATED.contains(finishReason.trim().toLowerCase(Locale.ROOT));
    }
}
