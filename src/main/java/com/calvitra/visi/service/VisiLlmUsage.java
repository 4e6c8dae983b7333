/*
 * Static factories that map each Visi call site to an LLM usage attribution, built from the
 * caller's initiator. Chat sub-features all derive from the plain chat attribution and add one
 * sub-feature. Image generation and Visi Everywhere start from their own features instead. The
 * conversation-title sub-feature appears under both chat and Everywhere, so the feature alone
 * tells the two apart.
 */
package com.calvitra.visi.service;

import com.calvitra.llmusage.LlmCallAttribution;
import com.calvitra.llmusage.LlmCallInitiator;
import com.calvitra.llmusage.LlmUsageFeature;
import com.calvitra.llmusage.LlmUsageSubFeature;

/**
 * Factories for the LLM cost attribution of Visi calls.
 *
 * <p>Centralising the mapping from call site to feature and sub-feature keeps the
 * choices in one place. Every attribution is built from an {@link LlmCallInitiator}.
 */
public final class VisiLlmUsage {

    /**
     * A private constructor keeps this a static-only holder.
     */
    private VisiLlmUsage() {
    }

    /**
     * A Visi chat call with no sub-feature.
     */
    public static LlmCallAttribution chat(LlmCallInitiator initiator) {
        // Base for the chat sub-feature factories below, so changing the feature here moves all of
        // them.
        return LlmCallAttribution.of(initiator, LlmUsageFeature.VISI_CHAT);
    }

    /** The planner call. */
    public static LlmCallAttribution planner(LlmCallInitiator initiator) {
        return chat(initiator).withSubFeature(LlmUsageSubFeature.PLANNER);
    }

    /** A graphic call within Visi chat. */
    public static LlmCallAttribution graphic(LlmCallInitiator initiator) {
        return chat(initiator).withSubFeature(LlmUsageSubFeature.GRAPHIC);
    }

    /** An Image Generation call. */
    public static LlmCallAttribution illustration(LlmCallInitiator initiator) {
        // Built directly on the image-generation feature, not from chat(), so it carries no
        // sub-feature.
        return LlmCallAttribution.of(initiator, LlmUsageFeature.IMAGE_GENERATION);
    }

    /** A writing-assistant action. */
    public static LlmCallAttribution writingAssistant(LlmCallInitiator initiator) {
        return chat(initiator).withSubFeature(LlmUsageSubFeature.WRITING_ASSISTANT);
    }

    /** Chat conversation title generation. */
    public static LlmCallAttribution chatTitle(LlmCallInitiator initiator) {
        return chat(initiator).withSubFeature(LlmUsageSubFeature.CONVERSATION_TITLE);
    }

    /** A Visi Everywhere call with no sub-feature. */
    public static LlmCallAttribution everywhere(LlmCallInitiator initiator) {
        return LlmCallAttribution.of(initiator, LlmUsageFeature.VISI_EVERYWHERE);
    }

    /** The Visi Everywhere opening summary. */
    public static LlmCallAttribution everywhereOpeningSummary(LlmCallInitiator initiator) {
        // Derived from everywhere() and not chat(), so its cost is recorded under the Everywhere
        // feature.
        return everywhere(initiator).withSubFeature(LlmUsageSubFeature.OPENING_SUMMARY);
    }

    /** Title generation inside a Visi Everywhere conversation. */
    public static LlmCallAttribution everywhereTitle(LlmCallInitiator initiator) {
        // Shares the conversation-title sub-feature with chatTitle; only the parent feature
        // differs.
        return everywhere(initiator).withSubFeature(LlmUsageSubFeature.CONVERSATION_TITLE);
    }
}
