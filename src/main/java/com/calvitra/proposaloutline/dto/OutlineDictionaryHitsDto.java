/*
 * Nested read-only records describing a dictionary legend, its categories and coloured terms, and
 * the term hits found in each paragraph.
 */
package com.calvitra.proposaloutline.dto;

import java.util.List;

/**
 * Dictionary hit highlighting for the outline's paragraphs: hits per
 * paragraph index, with start/end offsets into the paragraph text.
 * {@code dictionary} is null when there is no dictionary.
 */
public record OutlineDictionaryHitsDto(Legend dictionary, List<ParagraphHits> paragraphs) {

    /**
     * Shared constant for when no dictionary applies: a null legend and an immutable empty
     * paragraph list.
     */
    public static final OutlineDictionaryHitsDto NO_DICTIONARY =
            new OutlineDictionaryHitsDto(null, List.of());

    /** The dictionary with its categories and terms. */
    public record Legend(Integer id, String name, List<Category> categories) {}

    public record Category(String name, String colour, List<Term> terms) {}

    public record Term(String id, String name, String colour) {}

    /**
     * index is the position of the paragraph these hits belong to.
     */
    public record ParagraphHits(int index, List<Hit> hits) {}

    /**
     * start and end are character offsets into that paragraph's text.
     */
    public record Hit(String termId, int start, int end) {}
}
