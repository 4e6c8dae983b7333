/*
 * Message-only McpException subtype, so callers can catch an invalid context separately.
 */
package com.calvitra.mcp.exception;

public class McpInvalidContextException extends McpException {
    public McpInvalidContextException(String message) {
        super(message);
    }
}
