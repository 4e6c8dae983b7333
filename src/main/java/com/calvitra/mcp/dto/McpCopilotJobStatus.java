/*
 * Immutable record carrying a copilot job's id, status, message and file URL.
 */
package com.calvitra.mcp.dto;

public record McpCopilotJobStatus(
        String jobId,
        String status,
        String message,
        String fileUrl
) {
}
