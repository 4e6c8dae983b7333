/*
 * Immutable record holding a downloadable file's URL and content type.
 */
package com.calvitra.mcp.dto;

public record McpDownloadFile(
        String url,
        String contentType
) {
}
