package com.calvitra.styleguide.dto;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A style guide as listed and shown: its identity, name, description, language, default flag, last
 * change and the lists it uses. A guide that is not saved yet has no id.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class StyleGuideSummary {

    private UUID id;
    private String name;
    private String description;
    private boolean defaultGuide;
    private DocumentLanguageOption language;
    private String updatedBy;
    private OffsetDateTime updatedOn;
    @Builder.Default
    private List<StyleGuideListUsage> lists = new ArrayList<>();
}
