/*
 * One passive-voice sentence in a paragraph as the editor marks it: the issue styling and hint,
 * its position, the verb and the passive piece.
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
public class DocPassiveDto {
    private String issueType;
    private boolean ignored;
    private String legendClass;
    private String backgroundColor;
    private String highlightClass;
    private String annotatedDocCommentAuthor;
    private String hint;
    private int start;
    private int end;
    private String verb;
    private String passivePiece;
}
