/*
 * A contract in an analysis's contracts snapshot (stored as JSON on the analysis): id, name and its documents.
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
public class TaContractDto {
    private Integer contractId;
    private String contractName;
    @Builder.Default
    private List<TaContractDocumentsDto> documents = new ArrayList<>();
}
