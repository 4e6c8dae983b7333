/*
 * A shred report opened for review: the report and its rows at paragraph level and at sentence
 * level.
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
    private List<ShreddingTermInstancesResponse> paragraphTermInstances;
    private List<ShreddingTermInstancesResponse> sentenceTermInstances;
}
