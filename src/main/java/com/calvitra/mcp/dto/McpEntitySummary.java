/*
 * Immutable record pairing an entity id with its name.
 */
package com.calvitra.mcp.dto;

public record McpEntitySummary(
        Integer id,
        String name
) {
}
