/*
 * Data of the doc adverb: issue type, ignored, legend class, background color, highlight class,
 * annotated doc comment author, hint, start, end, text.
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
public class DocAdverbDto {
    private String issueType;
    private Boolean ignored;
    private String legendClass;
    private String backgroundColor;
    private String highlightClass;
    private String annotatedDocCommentAuthor;
    private String hint;
    private String start;
    private String end;
    private String text;
}
