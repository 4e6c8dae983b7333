/*
 * Lists the contexts a prompt category can appear in, each with a readable label exposed through
 * the Lombok getter getDisplayName().
 */
package com.calvitra.prompts.dto;

import lombok.Getter;

@Getter
public enum DisplayContext {
    MISC_ANALYSIS_WRITING_EDITING("Misc Analysis - Writing & Editing"),
    TRACKED_OPPORTUNITY_RESEARCH("Tracked Opportunity - Research"),
    PROPOSALS_WRITING_EDITING("Proposals - Writing & Editing"),
    CONTRACTS_WRITING_EDITING("Contracts - Writing & Editing");

    /**
     * Label text only, never the enum name, so callers needing a stable key should use name().
     */
    private final String displayName;

    DisplayContext(String displayName) {
        this.displayName = displayName;
    }
}
