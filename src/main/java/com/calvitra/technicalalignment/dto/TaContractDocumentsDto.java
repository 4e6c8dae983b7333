/*
 * A contract document in an analysis's contracts snapshot: its nextgen document id and name.
 */
package com.calvitra.technicalalignment.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TaContractDocumentsDto {
    private Integer documentId;
    private String documentName;
}
