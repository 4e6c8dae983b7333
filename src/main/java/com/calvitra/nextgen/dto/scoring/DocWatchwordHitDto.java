/*
 * Holds one watchword match in a scored document as a Lombok bean, with accessors, equals,
 * hashCode, toString, a builder and both constructors generated.
 */
package com.calvitra.nextgen.dto.scoring;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class DocWatchwordHitDto {

    /**
     * If the builder never sets this flag, it stays false, and the int fields stay zero.
     */
    private boolean ignored;
    private String issueType;
    private String legendClass;
    private String backgroundColor;
    private String highlightClass;
    private String annotatedDocCommentAuthor;
    private String hint;
    private String text;
    private String pattern;
    private String description;
    private List<String> changeTo;
    private List<String> group;
    private int occurrences;
    private int start;
    private int end;
    private String listId;
    private String listName;
}
