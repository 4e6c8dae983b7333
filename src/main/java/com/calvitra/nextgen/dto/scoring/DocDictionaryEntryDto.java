/*
 * Holds one dictionary pattern with its group, suggested replacements, matching options,
 * occurrence count and source list; Lombok generates the accessors, a builder and both
 * constructors.
 */
package com.calvitra.nextgen.dto.scoring;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One pattern surfaced on the docEditor Dictionaries panel.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DocDictionaryEntryDto {
    private String pattern;
    private String group;
    private String groupDescription;
    /**
     * Being a list, this can hold several replacement suggestions for one pattern.
     */
    private List<String> changeTo;
    private String description;

    /** Number of occurrences in the document. */
    private int occurrences;

    private boolean caseSensitive;
    private String language;

    /** List the entry came from. */
    private String listId;
    private String listName;
}
