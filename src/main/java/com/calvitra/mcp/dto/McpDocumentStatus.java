/*
 * Immutable record pairing a document id with its status string.
 */
package com.calvitra.mcp.dto;

public record McpDocumentStatus(
        Integer documentId,
        String status
) {
}
