/*
 * One term hit inside a paragraph: the paragraph, its index, where in the paragraph the term
 * starts, the text searched for, the hit's source, the term with its category and frequency, the
 * document name, the paragraph text and page, and the category and term ids (hashes, filled after
 * mapping). Rows are mapped by position, in the column order of the paragraph-hit queries.
 */
package com.calvitra.technicalalignment.model;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class ParagraphHitData {
    private Integer paragraphId;
    private Integer paragraphIndex;
    private Integer positionInParagraph;
    private String searchedText;
    private String hitSource;
    private String term;
    private String category;
    private Integer frequencyCount;
    private String documentName;
    private String paragraphText;
    private Integer pageNumber;
    private String categoryId;
    private String termId;
}
