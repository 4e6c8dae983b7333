/*
 * Immutable record holding a document id and flow id together with the entity type and id they
 * belong to.
 */
package com.calvitra.mcp.dto;

import com.calvitra.nextgen.domain.enums.EntityTypeEnum;

public record McpDocumentUploadResult(
        Integer documentId,
        String flowId,
        EntityTypeEnum entityType,
        Integer entityId
) {
}
