/*
 * Gives each sub-feature a fixed key and the set of parent features its usage is attributed to;
 * belongsTo tests that set, and one sub-feature may count toward several parents, as JSON_REPAIR
 * does.
 */
package com.calvitra.llmusage;

import java.util.EnumSet;
import java.util.Set;

import lombok.Getter;

/**
 * A concrete accounting context, attributed to its set of parent features and
 * identified by its key.
 */
@Getter
public enum LlmUsageSubFeature {

    JSON_REPAIR("json-repair",
            EnumSet.of(LlmUsageFeature.TECHNICAL_ALIGNMENT, LlmUsageFeature.PROPOSAL_OUTLINE)),
    PROMPT_EXPERIMENT("prompt-experiment",
            EnumSet.of(LlmUsageFeature.TECHNICAL_ALIGNMENT, LlmUsageFeature.PROPOSAL_OUTLINE)),
    PLANNER("planner", EnumSet.of(LlmUsageFeature.VISI_CHAT)),
    WRITING_ASSISTANT("writing-assistant", EnumSet.of(LlmUsageFeature.VISI_CHAT)),
    GRAPHIC("graphic", EnumSet.of(LlmUsageFeature.VISI_CHAT)),
    CONVERSATION_TITLE("conversation-title",
            EnumSet.of(LlmUsageFeature.VISI_CHAT, LlmUsageFeature.VISI_EVERYWHERE)),
    OPENING_SUMMARY("opening-summary", EnumSet.of(LlmUsageFeature.VISI_EVERYWHERE));

    private final String key;
    private final Set<LlmUsageFeature> parentFeatures;

    LlmUsageSubFeature(String key, Set<LlmUsageFeature> parentFeatures) {
        this.key = key;
        // Set.copyOf stores an unmodifiable copy, so the generated getter never exposes the
        // mutable EnumSet passed in.
        this.parentFeatures = Set.copyOf(parentFeatures);
    }

    public boolean belongsTo(LlmUsageFeature feature) {
        return parentFeatures.contains(feature);
    }
}
