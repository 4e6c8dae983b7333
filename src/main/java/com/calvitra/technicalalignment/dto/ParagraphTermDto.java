/*
 * A term found in a hit paragraph: its name and category with their ids, where in the paragraph it starts, the text searched for and the hit's source.
 */
package com.calvitra.technicalalignment.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ParagraphTermDto {
    private String name;
    private String category;
    private String categoryId;
    private String termId;
    private Integer positionInParagraph;
    private String searchedText;
    private String hitSource;
}
