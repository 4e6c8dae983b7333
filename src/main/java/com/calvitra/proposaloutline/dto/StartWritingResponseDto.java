/*
 * Result of sending outline sections to the document editor: the document created (or reused), its name and the items now linked to it.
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
public class StartWritingResponseDto {
    private Integer documentId;
    private String documentName;
    private List<Integer> linkedItemIds;
    private boolean created;
}
