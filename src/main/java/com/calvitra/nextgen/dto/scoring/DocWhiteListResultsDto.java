/*
 * Groups a document's white-list scan results as a Lombok bean with generated accessors, builder
 * and constructors.
 */
package com.calvitra.nextgen.dto.scoring;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class DocWhiteListResultsDto {

    private int totalOccurrences;
    private DocScanStatsDto statsWithoutWhiteList;
    /**
     * The values are typed Object, so readers must cast them.
     */
    private Map<String, Object> wordsFound;
    private Map<String, Map<String, Integer>> wordsFoundByList;

}
