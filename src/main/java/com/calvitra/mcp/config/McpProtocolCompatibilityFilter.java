/*
 * Intercepts a POST to exactly /mcp whose Mcp-Method header is server/discover and writes a
 * JSON-RPC 2.0 reply itself. The reply echoes the request id and lists one supported version, an
 * empty tools capability, and the server name and version under _meta. Every other request skips
 * the filter untouched.
 */
package com.calvitra.mcp.config;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Answers MCP {@code server/discover} POST requests on {@code /mcp} directly,
 * advertising the supported protocol version, server info and capabilities.
 */
@lombok.RequiredArgsConstructor
@Slf4j
public class McpProtocolCompatibilityFilter extends OncePerRequestFilter {
    private static final String MCP_METHOD_HEADER = "Mcp-Method";
    private static final String SERVER_DISCOVER = "server/discover";
    private static final String SUPPORTED_PROTOCOL_VERSION = "2025-11-25";

    private final ObjectMapper objectMapper;

    @Override
    protected boolean shouldNotFilter(HttpServletRequest request) {
        // All three conditions must hold for the filter to run. The URI comparison is exact, so a
        // trailing slash or a sub-path such as /mcp/x is not handled here, and a missing header
        // also skips.
        return !"/mcp".equals(request.getRequestURI())
                    || !"POST".equalsIgnoreCase(request.getMethod())
                    || !SERVER_DISCOVER.equals(request.getHeader(MCP_METHOD_HEADER));
    }

    @Override
    protected void doFilterInternal(
                HttpServletRequest request,
                HttpServletResponse response,
                FilterChain filterChain) throws ServletException, IOException {
        // The body is parsed only to read the id, which a JSON-RPC reply must echo; other request
        // fields are ignored.
        JsonNode requestJson = objectMapper.readTree(request.getInputStream());
        JsonNode id = requestJson.get("id");

        log.info("Handling MCP {} compatibility request; advertising protocol {}",
                    SERVER_DISCOVER, SUPPORTED_PROTOCOL_VERSION);

        ObjectNode serverInfo = objectMapper.createObjectNode();
        serverInfo.put("name", "calvitra");
        serverInfo.put("version", "1.0.0");

        ObjectNode meta = objectMapper.createObjectNode();
        meta.set("io.modelcontextprotocol/serverInfo", serverInfo);

        ObjectNode capabilities = objectMapper.createObjectNode();
        capabilities.set("tools", objectMapper.createObjectNode());

        ObjectNode result = objectMapper.createObjectNode();
        result.put("resultType", "complete");
        result.putArray("supportedVersions").add(SUPPORTED_PROTOCOL_VERSION);
        result.set("capabilities", capabilities);
        result.set("_meta", meta);
        // 300000 milliseconds, five minutes, is the ttlMs value sent back with the result.
        result.put("ttlMs", 300000);
        result.put("cacheScope", "private");

        ObjectNode jsonRpcResponse = objectMapper.createObjectNode();
        jsonRpcResponse.put("jsonrpc", "2.0");
        // A request without an id gets an explicit null id rather than no id field.
        if (id != null) {
            jsonRpcResponse.set("id", id);
        } else {
            jsonRpcResponse.putNull("id");
        }
        jsonRpcResponse.set("result", result);

        // filterChain is never invoked, so the response written here is the whole answer and no
        // later filter or servlet sees the request.
        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        objectMapper.writeValue(response.getOutputStream(), jsonRpcResponse);
    }
}
