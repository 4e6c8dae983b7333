/*
 * Result of attaching an uploaded .docx at an outline item: the new document and the items linked to it.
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
public class AttachDocumentResponseDto {
    private Integer documentId;
    private String documentName;
    private List<Integer> linkedItemIds;
}
