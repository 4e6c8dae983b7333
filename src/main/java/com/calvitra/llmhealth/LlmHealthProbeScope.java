/*
 * Lists the targets a health probe can cover, each marked with whether it is probed live. The
 * FEATURE_ constants pair one-to-one with LlmFeature through of, and the remaining constants name
 * targets outside the feature list.
 */
package com.calvitra.llmhealth;

import com.calvitra.llmconfig.model.LlmFeature;

/**
 * What a health probe reaches.
 */
public enum LlmHealthProbeScope {

    FEATURE_VISI_CHAT,

    FEATURE_TECHNICAL_ALIGNMENT,

    FEATURE_PROPOSAL_OUTLINE,

    FEATURE_VISI_EVERYWHERE,

    /** The one scope that is not probed live. */
    FEATURE_IMAGE_GENERATION(false),

    CONFIGURED_ANALYSIS,

    SYSTEM_CHAT,

    VISI_EVERYWHERE,

    LEGACY_FRAMEWORK;

    /**
     * Set only through the constructors; it is true for every constant except
     * FEATURE_IMAGE_GENERATION.
     */
    private final boolean probesLive;

    /** Most scopes probe live. */
    LlmHealthProbeScope() {
        this(true);
    }

    LlmHealthProbeScope(boolean probesLive) {
        this.probesLive = probesLive;
    }

    /** Whether this scope is probed live. */
    public boolean probesLive() {
        return probesLive;
    }

    /**
     * The scope a per-feature probe audits under — derived, so it cannot drift from
     * {@link LlmFeature}.
     */
    public static LlmHealthProbeScope of(LlmFeature feature) {
        // The switch expression has no default branch, so a new LlmFeature constant without a case
        // here fails compilation instead of being mapped silently.
        return switch (feature) {
            case VISI_CHAT -> FEATURE_VISI_CHAT;
            case TECHNICAL_ALIGNMENT -> FEATURE_TECHNICAL_ALIGNMENT;
            case PROPOSAL_OUTLINE -> FEATURE_PROPOSAL_OUTLINE;
            case VISI_EVERYWHERE -> FEATURE_VISI_EVERYWHERE;
            case IMAGE_GENERATION -> FEATURE_IMAGE_GENERATION;
        };
    }
}
