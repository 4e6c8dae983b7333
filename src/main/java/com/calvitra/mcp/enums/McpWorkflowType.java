/*
 * Which steps a workflow runs: shred, export, or shred then export.
 */
package com.calvitra.mcp.enums;

public enum McpWorkflowType {
    SHRED_ONLY,
    SHRED_THEN_EXPORT,
    EXPORT_ONLY
}
