/*
 * A shred review save in the legacy shape: whether the report is read by paragraph, and per-row
 * review marks (criticality and notes of a paragraph or sentence). The marks are no longer applied
 * (they are template cells now); only their count is logged.
 */
package com.calvitra.nextgen.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ParagraphUpdateRequest {
    private boolean byParagraph;
    private List<ParagraphUpdate> paragraphUpdates;

    /** One legacy review mark. */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ParagraphUpdate {
        private Integer paragraphId;
        private Integer cellId;
        private Integer sentenceIndex;
        private String criticality;
        private String notes;
    }
}
