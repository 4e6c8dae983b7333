/*
 * Command for attaching an uploaded .docx at an outline item.
 */
package com.calvitra.proposaloutline.dto;

import com.calvitra.nextgen.domain.enums.DocumentEditorSourceEnum;
import com.calvitra.proposaloutline.owner.OutlineOwnerType;

import java.util.List;

import lombok.Builder;

/**
 * Inputs for attaching an uploaded document at an outline item, with its owner, title, child
 * items, source, workspace and acting user; the Lombok builder leaves unset fields null, or false
 * for the boolean.
 */
@Builder
public record AttachDocumentCommand(
        OutlineOwnerType ownerType,
        Integer ownerId,
        Integer atOutlineItemId,
        String title,
        List<Integer> childOutlineItemIds,
        boolean headingsIncludeSectionTitle,
        DocumentEditorSourceEnum source,
        Integer workspaceId,
        String username
) {
}
