/*
 * Result of combining an outline into one document: the document and the items linked to it, plus the earlier documents released.
 */
package com.calvitra.proposaloutline.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CombineDocumentsResponseDto {
    private Integer documentId;
    private String documentName;
    private List<Integer> linkedItemIds;
    private List<Integer> deletedDocumentIds;
    private List<Integer> keptDocumentIds;
}
