/*
 * Workflow stages, from waiting for a document through shredding and exporting, to COMPLETE or
 * FAILED.
 */
package com.calvitra.mcp.enums;

public enum McpWorkflowState {
    WAITING_FOR_DOCUMENT,
    STARTING_SHRED,
    SHREDDING,
    STARTING_EXPORT,
    EXPORTING,
    COMPLETE,
    FAILED
}
