/*
 * Serves the short-lived report download links that get_job_status hands out
 * (McpSupportTokenService.createDownloadUrl): the link's token is validated as a download support
 * token, its server-stored session is redeemed once, the session owner is checked against the
 * token, and the generated report file is sent under its download name.
 */
package com.calvitra.mcp.controller;

import com.calvitra.mcp.config.ConditionalOnMcpEnabled;
import com.calvitra.mcp.enums.McpSupportCapability;
import com.calvitra.mcp.exception.McpInvalidContextException;
import com.calvitra.mcp.repository.McpSupportTokenRepository;
import com.calvitra.mcp.service.McpSupportTokenService;

import java.io.File;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequiredArgsConstructor
@ConditionalOnMcpEnabled
public class McpSupportDownloadController {

    private final McpSupportTokenService mcpSupportTokenService;
    private final McpSupportTokenRepository mcpSupportTokenRepository;

    @GetMapping("/mcp/support/report-download")
    public ResponseEntity<Resource> downloadReport(@RequestParam("token") String token) {
        try {
            var claims = mcpSupportTokenService.validate(token, McpSupportCapability.DOWNLOAD);
            // The session is deleted as it is read, so a link works once.
            var session = mcpSupportTokenRepository.redeemDownloadSupportToken(claims.getJWTID()).orElse(null);
            if (session == null) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND).build();
            }
            mcpSupportTokenService.validateDownloadTokenMatchesSession(claims, session);
            File file = new File(session.filePath());
            if (!file.isFile()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND).build();
            }
            return ResponseEntity.ok()
                    .contentType(MediaType.parseMediaType(session.contentType()))
                    .header(HttpHeaders.CONTENT_DISPOSITION,
                            ContentDisposition.attachment().filename(session.fileName()).build().toString())
                    .body(new FileSystemResource(file));
        } catch (McpInvalidContextException e) {
            log.warn("Refused MCP report download: {}", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
        }
    }
}
