package com.calvitra.styleguide.dto;

import com.calvitra.styleguide.enums.StyleGuideListType;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A term list (acronym-ignore, hyphenation-exception or readability-ignore) as listed: metadata, term
 * count, lock holder, the style guides using it and, when opened, its terms.
 */
@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class TermList {

    private StyleGuideListType type;
    private String id;
    private String name;
    private String description;
    private Integer termCount;
    private boolean defaultList;
    private String createdBy;
    private OffsetDateTime createdOn;
    private String updatedBy;
    private OffsetDateTime updatedOn;
    private String lockedBy;
    private List<TermListGuideRef> usedBy;
    private List<StyleGuideListTerm> terms;
}
