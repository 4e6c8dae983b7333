/*
 * Groups up to three legacy providers. Visi chat and analysis each have an on flag, while Visi
 * Everywhere has none.
 */
package com.calvitra.llmconfig.model;

/**
 * The AI configuration a database holds in its legacy shape.
 *
 * <p>Any provider may be absent; the configuration is empty when all of them are.
 */
public record LegacyAiConfiguration(
        LegacyProvider visiChat,
        boolean visiChatOn,
        LegacyProvider analysis,
        boolean analysisOn,
        LegacyProvider visiEverywhere) {

    /**
     * The four-argument form leaves visiEverywhere null, so for such a configuration isEmpty
     * depends only on the other two providers.
     */
    public LegacyAiConfiguration(LegacyProvider visiChat, boolean visiChatOn,
                                 LegacyProvider analysis, boolean analysisOn) {
        this(visiChat, visiChatOn, analysis, analysisOn, null);
    }

    /**
     * The on flags play no part here, so a configuration that has providers but has both flags
     * false still counts as not empty.
     */
    public boolean isEmpty() {
        return visiChat == null && analysis == null && visiEverywhere == null;
    }
}
