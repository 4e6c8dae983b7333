/*
 * Immutable record summarising a dictionary by id, name and a default flag.
 */
package com.calvitra.mcp.dto;

public record McpDictionarySummary(
        Integer id,
        String name,
        boolean defaultDictionary
) {
}
