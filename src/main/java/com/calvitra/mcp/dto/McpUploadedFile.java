/*
 * Immutable record for a file passed inline to a tool, holding its name, MIME type and base64
 * content; the ToolParam description tells the calling model what form the content must take.
 */
package com.calvitra.mcp.dto;

import org.springframework.ai.tool.annotation.ToolParam;

public record McpUploadedFile(
        String fileName,
        String mimeType,
        @ToolParam(description = "Base64-encoded file bytes only. Do not send raw file contents, extracted text, a data URI, or markdown.")
        String base64Data
) {
}
