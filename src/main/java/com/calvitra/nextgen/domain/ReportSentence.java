/*
 * One sentence of a paragraph report: where it starts and ends in the paragraph text, and the
 * criticality and notes a reviewer gave it.
 */
package com.calvitra.nextgen.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ReportSentence {
    private int start;
    private int end;
    private String criticality;
    private String notes;
}
