/*
 * One row of a shred report: a paragraph (or sentence) of the shredded document where dictionary
 * terms were found, with its place (document, paragraph/sentence, location, reference, section,
 * table cell), its text, the terms, categories and descriptions found, the terms of its section and
 * the paragraphs linked to it, and the reviewer's work on it (criticality, notes, column values and
 * the formula results computed from them).
 */
package com.calvitra.nextgen.dto;

import com.calvitra.shredformula.calc.FormulaResultDto;
import com.calvitra.nextgen.domain.enums.AmendmentReportCriticality;
import com.calvitra.utils.FileTypeUtils;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ShreddingTermInstancesResponse {
    private Integer docId;
    private String docName;
    private String paragraphIndex;
    private Integer sentenceIndex;
    private String sentenceId;
    private Set<String> legend;
    private String location;
    private String ref;
    private String section;
    private String text;
    private Set<String> categories;
    private Set<String> description;
    private Integer paraNo;
    private String plainText;
    private Set<String> terms;
    private List<String> sectionTerms;
    private Integer paragraphId;
    private Integer cellId;
    private Set<Integer> linkedParagraphs;
    private FileTypeUtils.DocType docType;
    private AmendmentReportCriticality criticality;
    private String notes;
    private Integer tableId;
    private Integer tableRowIndex;
    private Integer tableColumnIndex;
    private Integer tableColumnSpan;
    private Integer tableColumnCount;
    private Map<Integer, JsonNode> values;
    private Map<Integer, FormulaResultDto> formulaValues;
}
