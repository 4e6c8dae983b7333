/*
 * One aggregated hit row of a technical-alignment analysis: the document (and contract) a term
 * was found in, the term, its category and frequency, where the hit came from, the document name,
 * the category id (a hash of the category name, filled after mapping), the hit count and the
 * contract name. Rows are mapped by position, in the column order of the hit queries.
 */
package com.calvitra.technicalalignment.model;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class HitData {
    private Integer contractDocumentId;
    private Integer contractId;
    private String term;
    private String category;
    private Integer frequencyCount;
    private String origin;
    private String documentName;
    private String categoryId;
    private Long hits;
    private String contractName;
}
