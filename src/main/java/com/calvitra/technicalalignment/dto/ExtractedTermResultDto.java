/*
 * A term a prompt experiment accepted: the term, its category, its synonyms, the document it came from and the batch it was found in.
 */
package com.calvitra.technicalalignment.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ExtractedTermResultDto {
    private String term;
    private String category;
    @Builder.Default
    private List<String> synonyms = new ArrayList<>();
    private String sourceDocumentName;
    private Integer batchNumber;
}
