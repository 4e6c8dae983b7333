/*
 * Lombok data holder describing a style guide: its name, language, default flags and named lists,
 * plus issue types to hide.
 */
package com.calvitra.nextgen.dto.scoring;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.calvitra.styleguide.enums.DocumentLanguage;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DocStyleGuideDto {

    private String name;

    /**
     * Jackson maps this flag to the JSON key isDefault instead of the field name.
     */
    @JsonProperty("isDefault")
    private boolean defaultGuide;

    /**
     * Serialized under isWorkspaceDefaultFallback for the same reason.
     */
    @JsonProperty("isWorkspaceDefaultFallback")
    private boolean workspaceDefaultFallback;

    private DocumentLanguage language;

    private List<String> watchwordListNames;
    private List<String> readabilityIgnoreListNames;
    private List<String> hyphenationExceptionListNames;
    /**
     * Boolean flags default to false, and the name lists to null, when the builder or no-argument
     * constructor leaves them unset.
     */
    private boolean readabilityIgnoreListEnabled;
    private boolean hyphenationExceptionListEnabled;
    private List<String> hiddenIssueTypes;
}
