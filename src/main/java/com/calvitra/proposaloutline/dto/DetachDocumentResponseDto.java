/*
 * Result of detaching a document: the document, the items that were linked to it, whether it was deleted and its new name when renamed.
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
public class DetachDocumentResponseDto {
    private Integer documentId;
    private List<Integer> detachedItemIds;
    private boolean documentDeleted;
    private String newDocumentName;
}
