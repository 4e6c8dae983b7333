/*
 * One paragraph of a scanned document version: its id, index and counter, word count and its
 * statistics and issues.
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
public class DocParagraphItemDto {
    private Integer id;
    private int paragraphIndex;
    private int paragraphCounter;
    private int wordCount;
    private DocParagraphStatsDto paragraphStats;
}
