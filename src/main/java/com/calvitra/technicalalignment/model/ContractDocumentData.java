/*
 * A contract document included in an analysis: the document and the contract it belongs to;
 * mapped by position from the analysis's contracts snapshot.
 */
package com.calvitra.technicalalignment.model;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class ContractDocumentData {
    private Integer documentId;
    private String documentName;
    private Integer contractId;
    private String contractName;
}
