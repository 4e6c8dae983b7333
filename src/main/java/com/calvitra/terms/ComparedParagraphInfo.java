package com.calvitra.terms;

import com.calvitra.nextgen.domain.enums.AmendmentReportCriticality;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One row of a document comparison: the old and new paragraph (either may be missing), where each
 * is, how it changed, and what a reviewer set on the row (criticality and notes). Stored as JSON
 * in the compare results.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class ComparedParagraphInfo {
    private CompareContent oldContent;
    private CompareContent newContent;
    private String oldLocation;
    private String newLocation;
    private RowStatus status;
    private AmendmentReportCriticality criticality;
    private String notes;
}
