/*
 * A paragraph of an analysed document with its statistics and readability issues.
 */
package com.calvitra.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ReadabilityParagraph {

    private Long id;

    private Integer index;

    private String stats;

    private Long docId;

    private Integer tableId;

    private Integer tableRowIndex;

    private Integer tableCellIndex;

    private Integer wordCount;

    private List<ReadabilityIssue> issues;
}
