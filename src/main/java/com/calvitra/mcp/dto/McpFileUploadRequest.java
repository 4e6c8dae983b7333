/*
 * Immutable record describing one file to upload by name, hash, size and chunk count.
 */
package com.calvitra.mcp.dto;

public record McpFileUploadRequest(
        String fileName,
        String fileHash,
        Long fileSize,
        Integer totalChunks
) {
}
