/*
 * SKELETON
 */
package com.calvitra.nextgen.dto;

import java.util.List;
import org.jooq.JSONB;

import java.util.List;
import org.jooq.JSONB;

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
    private String JsonNode;
    private JsonNode> values;
    private Integer docId;
    private String docName;
    private Integer paragraphIndex;
    private Integer sentenceIndex;
    private Integer sentenceId;
    private String legend;
    private String location;
    private String ref;
    private String section;
    private String text;
    private JSONB categories;
    private String description;
    private String paraNo;
    private String plainText;
    private String[] terms;
    private List<String> sectionTerms;
    private Integer paragraphId;
    private Integer cellId;
    private List<String> linkedParagraphs;
    private String docType;
    private String criticality;
    private String notes;
    private Integer tableId;
    private Integer tableRowIndex;
    private Integer tableColumnIndex;
    private String tableColumnSpan;
    private Integer tableColumnCount;
    private List<String> formulaValues;
}
