package com.calvitra.mcp.exception;

/** Base of the exceptions MCP tools raise for a request they cannot serve. */
public class McpException extends RuntimeException {

    public McpException(String message) {
        super(message);
    }

    public McpException(String message, Throwable cause) {
        super(message, cause);
    }
}
