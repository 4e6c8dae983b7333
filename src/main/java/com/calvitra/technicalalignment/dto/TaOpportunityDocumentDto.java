/*
 * A requirement document of an analysis owner: its nextgen document id and name.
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
public class TaOpportunityDocumentDto {
    private Integer documentId;
    private String documentName;
}
