/*
 * Read-only pair of a workspace's id and name.
 */
package com.calvitra.mcp.dto;

public record McpWorkspaceSummary(Integer id, String name) { }
