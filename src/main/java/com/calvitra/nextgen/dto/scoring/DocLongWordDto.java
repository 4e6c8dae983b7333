/*
 * Data of the doc long word: issue type, ignored, legend class, background color, highlight class,
 * annotated doc comment author, hint, text, start, end.
 */
package com.calvitra.nextgen.dto.scoring;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DocLongWordDto {
    private String issueType;
    private Boolean ignored;
    private String legendClass;
    private String backgroundColor;
    private String highlightClass;
    private String annotatedDocCommentAuthor;
    private String hint;
    private String text;
    private String start;
    private String end;
}
