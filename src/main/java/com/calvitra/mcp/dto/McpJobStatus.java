package com.calvitra.mcp.dto;

public record McpJobStatus(
        String jobId,
        String status,
        Integer reportId,
        String message,
        McpDownloadFile file
) {
}
