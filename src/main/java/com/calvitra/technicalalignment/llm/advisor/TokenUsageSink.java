/*
 * Receives the token usage of one LLM call: prompt and completion tokens, either null when the
 * provider reported none. Run recorders hand one out per phase so each call's tokens land under the
 * phase that made it.
 */
package com.calvitra.technicalalignment.llm.advisor;

@FunctionalInterface
public interface TokenUsageSink {

    /** A sink that drops every reading. */
    TokenUsageSink NOOP = (promptTokens, completionTokens) -> { };

    void accept(Integer promptTokens, Integer completionTokens);
}
