/*
 * Builds the human-readable names shown for provider configurations and makes them unique against
 * a caller-supplied test of names already in use. of maps a framework id to its label and appends
 * the model; unique then trims, truncates and numbers a base name so the result never exceeds
 * MAX_NAME_LENGTH. The class holds no state beyond an immutable label map.
 */
package com.calvitra.llmconfig.service;

import com.calvitra.systemaisettings.model.AiFramework;

import java.util.Map;
import java.util.function.Predicate;

/**
 * The derived, read-only display name of a provider configuration: the runtime framework,
 * then the model, in brackets — {@code "OpenAI (gpt-4o)"}.
 */
public final class ProviderDisplayName {

    /** The maximum length of a display name. */
    static final int MAX_NAME_LENGTH = 255;

    /** The display labels, not the enum constants — {@code BEDROCK} presents as "Amazon Bedrock". */
    private static final Map<String, String> FRAMEWORK_LABELS = Map.of(
            AiFramework.AZURE_OPENAI.name(), "Azure OpenAI",
            AiFramework.OPENAI.name(), "OpenAI",
            AiFramework.OLLAMA.name(), "Ollama",
            AiFramework.BEDROCK.name(), "Amazon Bedrock",
            AiFramework.LITELLM.name(), "LiteLLM");

    private ProviderDisplayName() {
    }

    /**
     * The derivation itself. The label falls back to the raw framework id for a framework
     * without a known label.
     *
     * @return {@code "<label> (<model>)"}, or {@code "<label>"} when the model is blank, or
     *         {@code null} when no framework is given
     */
    public static String of(String framework, String model) {
        if (framework == null) {
            return null;
        }
        // Lookup is by exact enum name, so "OPENAI" becomes "OpenAI" but "openai" is returned
        // unchanged.
        String label = FRAMEWORK_LABELS.getOrDefault(framework, framework);
        // A null or blank model drops the brackets entirely, giving "OpenAI" rather than "OpenAI
        // ()".
        return (model == null || model.isBlank()) ? label : label + " (" + model + ")";
    }

    /**
     * Makes a name unique by appending " (2)", " (3)", … until it is no longer taken,
     * truncating the base so the result stays within {@link #MAX_NAME_LENGTH}.
     *
     * @param taken whether {@code candidate} is already in use
     */
    public static String unique(String base, Predicate<String> taken) {
        String trimmed = base.trim();
        // The unsuffixed name is tried first, which is why numbering starts at 2.
        String candidate = truncate(trimmed, MAX_NAME_LENGTH);
        int suffix = 2;
        while (taken.test(candidate)) {
            String tail = " (" + suffix + ")";
            // The base is cut again on each round because the tail grows. A 255-character base
            // keeps 251 characters before " (2)" but only 250 before " (10)". The loop ends only
            // when taken returns false for some candidate.
            candidate = truncate(trimmed, MAX_NAME_LENGTH - tail.length()) + tail;
            suffix++;
        }
        return candidate;
    }

    private static String truncate(String value, int maxLength) {
        // Trimming after the cut can leave the result shorter than maxLength when the cut lands
        // just after spaces.
        return value.length() <= maxLength ? value : value.substring(0, maxLength).trim();
    }
}
