/*
 * Immutable record returning an upload token and URL with the file upload id, chunk count and
 * maximum chunk size in bytes.
 */
package com.calvitra.mcp.dto;

public record McpUploadTokenResult(
        String uploadToken,
        String uploadUrl,
        Long fileUploadId,
        Integer totalChunks,
        Long maxChunkSizeBytes
) {
}
