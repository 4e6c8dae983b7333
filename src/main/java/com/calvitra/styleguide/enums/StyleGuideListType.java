/*
 * Names the four kinds of list a style guide holds, each with a display label.
 */
package com.calvitra.styleguide.enums;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/** The kinds of list a style guide carries. */
@Getter
@RequiredArgsConstructor
public enum StyleGuideListType {

    WATCHWORD("Watchword List"),
    READABILITY_IGNORE("Readability Ignore List"),
    HYPHENATION_EXCEPTION("Hyphenation Exception List"),
    ACRONYM_IGNORE("Acronym Ignore List");

    private final String label;
}
