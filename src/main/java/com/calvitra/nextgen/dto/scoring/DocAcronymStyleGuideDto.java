package com.calvitra.nextgen.dto.scoring;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Style guide information shown with the document's acronyms.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DocAcronymStyleGuideDto {
    /** Display name of the style guide. */
    private String name;

    /**
     * True when this style guide is the default one; serialized as
     * {@code isDefault}.
     */
    @JsonProperty("isDefault")
    private boolean defaultGuide;

    /**
     * True when the style guide is the workspace default used as a fallback;
     * serialized as {@code isWorkspaceDefaultFallback}.
     */
    @JsonProperty("isWorkspaceDefaultFallback")
    private boolean workspaceDefaultFallback;

    /** Names of the acronym ignore-lists in scope for this style guide. */
    private List<String> acronymIgnoreListNames;

    /** Full records of the acronym ignore-lists in scope for this style guide. */
    private List<DocAcronymIgnoreListDto> acronymIgnoreLists;

    /** True when the acronym ignore-list is enabled for this style guide. */
    private boolean acronymIgnoreListEnabled;

    /** Number of ignored values for this style guide. */
    private int ignoredCount;
}
