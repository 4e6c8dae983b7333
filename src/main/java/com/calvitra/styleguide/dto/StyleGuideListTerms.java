/*
 * Carries one list and its terms to the style guide editor as a Lombok bean with a builder.
 */
package com.calvitra.styleguide.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.calvitra.styleguide.enums.StyleGuideListType;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One list with all its terms, as shown in the style guide editor.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class StyleGuideListTerms {

    private StyleGuideListType type;
    private String id;
    private String name;
    private String description;
    private OffsetDateTime updatedOn;
    /**
     * Pins the JSON name isDefault; Jackson would otherwise name the property after the Lombok
     * getter isDefault(), giving default.
     */
    @JsonProperty("isDefault")
    private boolean isDefault;
    /**
     * Keeps the empty-list start when the builder is used, which would otherwise leave terms null
     * unless set.
     */
    @Builder.Default
    private List<StyleGuideListTerm> terms = new ArrayList<>();
}
