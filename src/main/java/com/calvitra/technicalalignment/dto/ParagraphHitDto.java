/*
 * Carries one matched paragraph: its document, its position, the terms found in it and its text.
 * Lombok supplies the accessors, the builder and both constructors.
 */
package com.calvitra.technicalalignment.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ParagraphHitDto {
    private String documentName;
    private Integer documentId;
    private Integer paragraph;
    private Integer page;
    private List<ParagraphTermDto> terms;
    private String text;

    /**
     * Left out of JSON when null, so paragraphs outside a table serialize without a tableRow key.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private TableRow tableRow;

    /**
     * Describes the table row the paragraph belongs to, with each cell giving its column index,
     * span and paragraph strings.
     */
    public record TableRow(int tableId,
                           int tableRowIndex,
                           int tableColumnCount,
                           List<TableCell> cells) {
    }

    public record TableCell(int tableColumnIndex,
                            int tableColumnSpan,
                            List<String> paragraphs) {
    }
}
