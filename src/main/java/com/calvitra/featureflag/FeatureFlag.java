/*
 * Declares each runtime flag with the external name it is looked up by and the value it takes when
 * no override exists. FeatureFlagService resolves every constant here against stored overrides.
 * fromPublicName maps an external name back to its constant for callers that only have the string.
 */
package com.calvitra.featureflag;

import java.util.Arrays;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The runtime feature flags that can be switched on and off without a redeploy.
 *
 * <p>Each flag has a public name and a default value; {@link FeatureFlagService} resolves
 * a flag to its override when one exists, and to the default otherwise.</p>
 */
@AllArgsConstructor
@Getter
public enum FeatureFlag {

    /** Prompt experimentation. Default is off. */
    PROMPT_EXPERIMENTATION("prompt-experimentation", false),

    /** Structured paragraph query. Default is off. */
    STRUCTURED_PARAGRAPH_QUERY("structured-paragraph-query", false),

    /** User gates for outline-driven generation. Default is off. */
    OUTLINE_USER_GATES("outline-user-gates", false),

    /** Per-feature LLM routing. Default is on. */
    LLM_PER_FEATURE_ROUTING("llm-per-feature-routing", true),

    /** Shredding templates. Default is off. */
    SHREDDING_TEMPLATES("shredding-templates", false),

    /** Visi Everywhere. Default is on. */
    VISI_EVERYWHERE("visi-everywhere", true),

    /** Visi Everywhere summary. Default is on. */
    VISI_EVERYWHERE_SUMMARY("visi-everywhere-summary", true),

    /** Visi writer history. Default is on. */
    VISI_WRITER_HISTORY("visi-writer-history", true),

    /** Office documents as Outline sources. Default is on. */
    OUTLINE_OFFICE_SOURCES("outline-office-sources", true),

    /** The legacy PDF parser. Default is off. */
    PDF_LEGACY_PARSER("pdf-legacy-parser", false);

    /**
     * The flag's external name, e.g. {@link #PROMPT_EXPERIMENTATION} is
     * {@code "prompt-experimentation"}.
     */
    private final String publicName;

    /**
     * The flag's value when no override exists for it.
     */
    private final boolean defaultEnabled;

    /**
     * Resolves a {@link FeatureFlag} from its public name.
     *
     * <p>Returns {@link Optional#empty()} for an unknown name rather than throwing.</p>
     *
     * @param publicName the flag's external name, e.g. {@code "prompt-experimentation"}
     * @return the matching flag, or empty when no flag carries that name
     */
    public static Optional<FeatureFlag> fromPublicName(String publicName) {
        // Scans all constants in declaration order. equals is called on each constant's own name,
        // so a null or unmatched argument gives an empty result rather than an exception. The
        // shown names are all distinct, so at most one constant can match.
        return Arrays.stream(values())
                .filter(flag -> flag.publicName.equals(publicName))
                .findFirst();
    }
}
