package com.calvitra.proposaloutline.dto;

import com.calvitra.nextgen.domain.enums.DocumentEditorSourceEnum;
import com.calvitra.proposaloutline.owner.OutlineOwnerType;

import lombok.Builder;

/**
 * Command for combining an outline owner's documents into one document.
 */
@Builder
public record CombineDocumentsCommand(
        OutlineOwnerType ownerType,
        Integer ownerId,
        ExistingDocumentAction existingDocumentAction,
        DocumentEditorSourceEnum source,
        WritersNotesMode writersNotesMode,
        Integer workspaceId,
        String username
) {
}
