/*
 * Holds one parsed paragraph's text with its heading, visibility, page, numbering and table-cell
 * position. All fields are fixed at build time except index, which has a setter.
 */
package com.calvitra.analysis.parser.model;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Builder(toBuilder = true)
@Getter
public class ParsedParagraph {

    private final String text;
    @Setter
    private int index;
    private final int headingLevel;
    private final String headingTitle;
    private final boolean isHidden;
    /**
     * The builder leaves pageNo at -1 unless a page is set; the table fields are boxed, so they
     * can be null.
     */
    @Builder.Default
    private final int pageNo = -1;
    private final String numbering;
    private final Integer tableId;
    private final Integer tableRowIndex;
    private final Integer tableCellIndex;
    private final Integer tableCellSpan;
}
