/*
 * Immutable record grouping a batch upload's flow id and entity type and id with one
 * McpInitializedFileUpload entry per file.
 */
package com.calvitra.mcp.dto;

import com.calvitra.nextgen.domain.enums.EntityTypeEnum;

import java.util.List;

public record McpInitBatchUploadResult(
        String flowId,
        EntityTypeEnum entityType,
        Integer entityId,
        List<McpInitializedFileUpload> files
) {
}
