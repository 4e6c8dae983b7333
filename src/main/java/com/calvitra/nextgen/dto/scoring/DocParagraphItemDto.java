/*
 * Data of the doc paragraph item: paragraph index, id, paragraph counter, word count, paragraph
 * stats.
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
    private Integer paragraphIndex;
    private Integer id;
    private String paragraphCounter;
    private Integer wordCount;
    private List<String> paragraphStats;
}
