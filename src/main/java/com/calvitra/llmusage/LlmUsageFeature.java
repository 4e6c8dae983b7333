/*
 * Names the features under which usage is attributed, each with a string key and a flag for
 * whether the initiator is charged. of maps routed chat features onto them one to one. Lombok
 * generates the constructor and getters from the two fields.
 */
package com.calvitra.llmusage;

import com.calvitra.llmconfig.model.LlmFeature;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Usage-attribution feature names with their {@link #getKey() keys}. Each
 * entry declares whether it is charged to the initiator.
 *
 * <p>The chat features are derived from {@link LlmFeature} through
 * {@link #of(LlmFeature)}.
 */
@Getter
@RequiredArgsConstructor
public enum LlmUsageFeature {
    VISI_CHAT("visi-chat", true),
    VISI_EVERYWHERE("visi-everywhere", true),
    TECHNICAL_ALIGNMENT("technical-alignment", true),
    PROPOSAL_OUTLINE("proposal-outline", true),
    IMAGE_GENERATION("image-generation", true),
    /**
     * CONNECTION_TEST and SYSTEM_HEALTH_CHECK have no arm in of, so they are never returned by it.
     */
    CONNECTION_TEST("connection-test", true),
    /** Not charged to the initiator. */
    SYSTEM_HEALTH_CHECK("system-health-check", false);

    /**
     * This string key, not the constant name, is what each entry carries as its external name.
     */
    private final String key;
    private final boolean chargedToInitiator;

    /**
     * The usage feature a routed feature accounts under. No default arm, so
     * an unmapped routed feature does not compile.
     */
    public static LlmUsageFeature of(LlmFeature feature) {
        // The mapping is an identity by name. For example, LlmFeature.VISI_CHAT gives VISI_CHAT.
        return switch (feature) {
            case VISI_CHAT -> VISI_CHAT;
            case VISI_EVERYWHERE -> VISI_EVERYWHERE;
            case TECHNICAL_ALIGNMENT -> TECHNICAL_ALIGNMENT;
            case PROPOSAL_OUTLINE -> PROPOSAL_OUTLINE;
            case IMAGE_GENERATION -> IMAGE_GENERATION;
        };
    }
}
