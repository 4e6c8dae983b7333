/*
 * Value of the shred report with term instances: report, paragraph term instances, sentence term
 * instances.
 */
package com.calvitra.nextgen.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ShredReportWithTermInstances {
    private ShredReport report;
    private List<String> paragraphTermInstances;
    private List<String> sentenceTermInstances;
}
