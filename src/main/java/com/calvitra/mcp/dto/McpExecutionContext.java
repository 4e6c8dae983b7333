/*
 * Immutable record of the username, workspace id and dictionary id a call runs under; both ids are
 * primitive ints, so they can never be null.
 */
package com.calvitra.mcp.dto;

public record McpExecutionContext(
        String username,
        int workspaceId,
        int dictionaryId
) {
}
