/*
 * Immutable record pairing a shred report id with its name.
 */
package com.calvitra.mcp.dto;

public record McpShredSummary(
        Integer reportId,
        String name
) {
}
