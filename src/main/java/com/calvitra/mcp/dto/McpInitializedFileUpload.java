/*
 * Immutable record pairing a file upload id with the file's name, hash, size and chunk count.
 */
package com.calvitra.mcp.dto;

public record McpInitializedFileUpload(
        Long fileUploadId,
        String fileName,
        String fileHash,
        Long fileSize,
        Integer totalChunks
) {
}
