/*
 * Message-only McpException subtype, so callers can catch denied access apart from other MCP
 * errors.
 */
package com.calvitra.mcp.exception;

public class McpAccessDeniedException extends McpException {
    public McpAccessDeniedException(String message) {
        super(message);
    }
}
