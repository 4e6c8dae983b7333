/*
 * Carries the editable fields of a style guide as a Lombok bean that Jackson can bind. Both the
 * builder and the no-argument constructor start lists and checks as empty maps, not null.
 */
package com.calvitra.styleguide.dto;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.calvitra.settings.dto.ReadabilityThresholdSettings;
import com.calvitra.styleguide.enums.StyleGuideListType;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Request body for updating a style guide.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class StyleGuideUpdateRequest {

    private String name;
    private String description;
    private String language;
    private ReadabilityThresholdSettings thresholds;

    /**
     * Lets a JSON body give a single string where a list is expected and reads it as a one-element
     * list.
     */
    @JsonFormat(with = JsonFormat.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
    @Builder.Default
    private Map<StyleGuideListType, List<String>> lists = defaultLists();
    @Builder.Default
    private Map<String, Boolean> checks = new LinkedHashMap<>();

    /**
     * An EnumMap keeps its keys in StyleGuideListType declaration order and rejects a null key.
     */
    private static Map<StyleGuideListType, List<String>> defaultLists() {
        return new EnumMap<>(StyleGuideListType.class);
    }
}
