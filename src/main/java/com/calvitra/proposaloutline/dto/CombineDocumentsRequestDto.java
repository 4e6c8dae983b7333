/*
 * Holds the client-supplied options for combining an owner's documents; bean validation rejects
 * the body only when the existing-document action is missing.
 */
package com.calvitra.proposaloutline.dto;

import com.calvitra.nextgen.domain.enums.DocumentEditorSourceEnum;

import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Request body for combining an outline owner's documents into one document.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CombineDocumentsRequestDto {

    @NotNull(message = "existingDocumentAction is required")
    private ExistingDocumentAction existingDocumentAction;

    /**
     * Source and writers' notes mode carry no constraint, so either may arrive null.
     */
    private DocumentEditorSourceEnum source;

    private WritersNotesMode writersNotesMode;
}
