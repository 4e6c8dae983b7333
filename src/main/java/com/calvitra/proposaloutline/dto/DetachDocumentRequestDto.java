/*
 * Options for detaching a document from the outline items linked to it: which items to keep (unlinked) or delete, whether to delete the document, and a new name for a kept document.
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
public class DetachDocumentRequestDto {
    private Integer documentId;
    private List<Integer> outlineItemIdsToKeep;
    private List<Integer> outlineItemIdsToDelete;
    private boolean deleteDocument;
    private String newDocumentName;
}
