/*
 * What the outline streaming service reads from one paragraph's stored statistics: its text,
 * heading (when the paragraph is one), heading level, section number, position in the document and
 * page number.
 */
package com.calvitra.proposaloutline.dto;

public record ParagraphMetadata(String text, String heading, int level, String sectionNumber, int index,
                                Integer pageNumber) {
}
