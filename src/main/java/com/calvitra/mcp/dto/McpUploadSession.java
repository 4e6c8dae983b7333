/*
 * Immutable record tracking one chunked upload: the user and workspace that own the file upload
 * id, the file's name and hash, the expected chunk count and the session's expiry.
 */
package com.calvitra.mcp.dto;

import java.time.Instant;

public record McpUploadSession(
        Long fileUploadId,
        String username,
        Integer workspaceId,
        String fileName,
        String fileHash,
        int expectedTotalChunks,
        Instant expiresAt
) {

    /**
     * Passes every argument straight to the canonical constructor, with no validation or defaults.
     */
    public static McpUploadSession newSession(
            Long fileUploadId,
            String username,
            Integer workspaceId,
            String fileName,
            String fileHash,
            int expectedTotalChunks,
            Instant expiresAt
    ) {
        return new McpUploadSession(
                fileUploadId,
                username,
                workspaceId,
                fileName,
                fileHash,
                expectedTotalChunks,
                expiresAt
        );
    }
}
