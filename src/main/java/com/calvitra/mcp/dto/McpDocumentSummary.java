/*
 * Immutable record summarising a document by its id, name, origin entity type and origin id.
 */
package com.calvitra.mcp.dto;

import com.calvitra.nextgen.domain.enums.EntityTypeEnum;

public record McpDocumentSummary(
        Integer id,
        String name,
        EntityTypeEnum origin,
        Integer originId
) {
}
