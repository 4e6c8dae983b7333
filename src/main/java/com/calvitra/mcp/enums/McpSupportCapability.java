/*
 * Names what a support token allows; its name() is the stored capability value.
 */
package com.calvitra.mcp.enums;

public enum McpSupportCapability {
    UPLOAD,
    DOWNLOAD
}
