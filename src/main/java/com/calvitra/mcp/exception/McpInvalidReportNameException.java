/*
 * McpException subtype whose only constructor takes both a message and the underlying cause.
 */
package com.calvitra.mcp.exception;

public class McpInvalidReportNameException extends McpException {
    public McpInvalidReportNameException(String message, Throwable cause) {
        super(message, cause);
    }
}
