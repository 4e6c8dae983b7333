/*
 * Builds the usage attribution for a Technical Alignment analysis's LLM calls from fields of the
 * analysis row, always under the Technical Alignment feature.
 */
package com.calvitra.technicalalignment.service;

import com.calvitra.documentstore.db.tables.pojos.TaAnalyses;
import com.calvitra.llmusage.LlmCallAttribution;
import com.calvitra.llmusage.LlmCallInitiator;
import com.calvitra.llmusage.LlmCallSource;
import com.calvitra.llmusage.LlmUsageFeature;

/**
 * Maps a Technical Alignment analysis onto the attribution its LLM calls report, under the
 * Technical Alignment feature.
 */
public final class TechnicalAlignmentAttribution {

    private TechnicalAlignmentAttribution() {
    }

    /**
     * Derives the attribution from the analysis row alone: the initiator is built from the row's
     * workspace, creator and request source.
     */
    public static LlmCallAttribution of(TaAnalyses analysis) {
        // The stored request source must exactly match an LlmCallSource constant name; otherwise
        // valueOf throws IllegalArgumentException, and a null source throws NullPointerException.
        LlmCallInitiator initiator = new LlmCallInitiator(
                analysis.getWorkspaceId(),
                analysis.getCreatedBy(),
                LlmCallSource.valueOf(analysis.getRequestSource()));
        return LlmCallAttribution.of(initiator, LlmUsageFeature.TECHNICAL_ALIGNMENT);
    }
}
