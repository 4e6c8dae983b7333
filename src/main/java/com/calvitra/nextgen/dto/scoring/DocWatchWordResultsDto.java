/*
 * The watchword results of a scanned document: total hits, the watchword entries found and the
 * statistics without them.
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
    private int totalOccurrences;
    private List<DocDictionaryEntryDto> dictionaryEntries;
    private DocScanStatsDto statsWithoutWatchWords;
}
