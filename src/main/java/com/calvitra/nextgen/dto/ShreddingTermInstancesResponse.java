/*
 * SKELETON
 */
package com.calvitra.nextgen.dto;

import java.util.List;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ShreddingTermInstancesResponse {
    private JsonNode> values;
    private Integer paragraphId;
    private Integer cellId;
    private Integer sentenceIndex;
    private String plainText;
    private String text;
    private Integer docId;
    private Integer paragraphIndex;
    private String paraNo;
    private String notes;
    private String legend;
    private String docName;
    private String location;
    private String section;
    private String criticality;
    private List<String> formulaValues;
}
