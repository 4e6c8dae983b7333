package com.calvitra.styleguide.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One term of a list. Readability-ignore and hyphenation terms carry only the term; acronym-ignore
 * terms add the regex flag; watchword categories carry their id, name (as term) and nested terms,
 * and each watchword term its description, suggestions, case sensitivity and language. Fields a
 * list type does not use are left null and not written.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class StyleGuideListTerm {

    private String id;
    private String term;
    private String description;
    private List<String> changeTo;
    private Boolean caseSensitive;
    private String language;
    private Boolean regex;
    private List<StyleGuideListTerm> terms;
}
