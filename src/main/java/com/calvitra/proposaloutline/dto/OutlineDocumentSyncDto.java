/*
 * Optional envelope of an outline save coming from a document: the document whose headings the saved outline reflects.
 */
package com.calvitra.proposaloutline.dto;

import jakarta.validation.constraints.Positive;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OutlineDocumentSyncDto {

    /** The document the save came from; new sections between its sections join it. */
    @Positive
    private Integer documentId;
}
