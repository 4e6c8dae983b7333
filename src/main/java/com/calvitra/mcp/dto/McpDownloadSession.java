/*
 * Immutable record binding a username and workspace to a report's file path, file name, content
 * type and expiry instant.
 */
package com.calvitra.mcp.dto;

import java.time.Instant;

public record McpDownloadSession(
        String username,
        Integer workspaceId,
        Integer reportId,
        String filePath,
        String fileName,
        String contentType,
        Instant expiresAt
) {
}
