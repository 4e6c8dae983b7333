/*
 * Immutable record identifying an analysis target by entity type, id and name.
 */
package com.calvitra.mcp.dto;

import com.calvitra.nextgen.domain.enums.EntityTypeEnum;

public record McpAnalysisTarget(
        EntityTypeEnum type,
        Integer entityId,
        String name
) {
}
