/*
 * Immutable pairing of a token identifier with its token string value.
 */
package com.calvitra.mcp.enums;

public record McpSupportToken(String tokenId, String token) {}
