/*
 * One hidden verb (a verb turned into a noun) in a paragraph as the editor marks it: the issue
 * styling and hint, its position, the noun and the text.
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
public class DocHiddenVerbDto {
    private String issueType;
    private boolean ignored;
    private String legendClass;
    private String backgroundColor;
    private String highlightClass;
    private String annotatedDocCommentAuthor;
    private String hint;
    private int start;
    private int end;
    private String noun;
    private String text;
}
