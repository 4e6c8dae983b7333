/*
 * Lists the two client source kinds: STANDARD and COPILOT.
 */
package com.calvitra.mcp.enums;

public enum McpClientSource {
    STANDARD,
    COPILOT
}
