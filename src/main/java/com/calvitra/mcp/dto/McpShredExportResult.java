/*
 * Immutable record linking a document and its entity to the resulting report id and download file.
 */
package com.calvitra.mcp.dto;

import com.calvitra.nextgen.domain.enums.EntityTypeEnum;

public record McpShredExportResult(
        Integer documentId,
        EntityTypeEnum entityType,
        Integer entityId,
        Integer reportId,
        McpDownloadFile file
) {
}
