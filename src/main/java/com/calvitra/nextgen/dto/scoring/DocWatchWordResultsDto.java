/*
 * Data of the doc watch word results: dictionary entries, total occurrences, stats without watch
 * words.
 */
package com.calvitra.nextgen.dto.scoring;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DocWatchWordResultsDto {
    private List<DocDictionaryEntryDto> dictionaryEntries;
    private Integer totalOccurrences;
    private List<String> statsWithoutWatchWords;
}
