/*
 * A compare report review saved in one go: the reviewer's marks on compared paragraphs (or rows),
 * each addressed by its sheet index and paragraph index.
 */
package com.calvitra.nextgen.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class CompareReportReview {
    private List<ParagraphReview> paragraphs;

    /** The marks on one compared paragraph. */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ParagraphReview {
        private int sheetIndex;
        private int paragraphIndex;
        private String criticality;
        private String notes;
    }
}
