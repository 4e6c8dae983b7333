package com.calvitra.styleguide.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Body of a term list create or save; a null terms list leaves the terms unchanged on save.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TermListRequest {

    private String name;
    private String description;
    private List<StyleGuideListTerm> terms;
}
