/*
 * Serves the direct chunk upload that get_upload_token hands out (McpSupportTokenService
 * .chunkUploadUrl). Its security chain has already validated the Bearer token as an upload support
 * token (McpResourceServerConfig); here the token's server-stored upload session is looked up by
 * the token id and matched against the token's claims, and the chunk goes to the same queue upload
 * as upload_document_chunk, under the session's file, hash, user and workspace. A chunk index already received is not stored twice; once every chunk has arrived the
 * token's session is removed.
 */
package com.calvitra.mcp.controller;

import com.calvitra.mcp.config.ConditionalOnMcpEnabled;
import com.calvitra.mcp.dto.McpUploadSession;
import com.calvitra.mcp.exception.McpInvalidContextException;
import com.calvitra.mcp.repository.McpSupportTokenRepository;
import com.calvitra.mcp.service.McpSupportTokenService;
import com.calvitra.queue.domain.SaveChunkParameters;
import com.calvitra.queue.domain.enums.FileUploadProcessTypeEnum;
import com.calvitra.queue.domain.mapping.FileDTOMapper;
import com.calvitra.queue.service.DocumentQueueUploadManager;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@Slf4j
@RestController
@RequiredArgsConstructor
@ConditionalOnMcpEnabled
public class McpSupportUploadController {

    private final McpSupportTokenService mcpSupportTokenService;
    private final McpSupportTokenRepository mcpSupportTokenRepository;
    private final DocumentQueueUploadManager documentQueueUploadManager;

    @PostMapping(McpSupportTokenService.CHUNK_UPLOAD_PATH)
    public ResponseEntity<String> uploadChunk(
            @AuthenticationPrincipal Jwt jwt,
            @RequestParam("file") MultipartFile chunk,
            @RequestParam("chunkIndex") int chunkIndex) {
        try {
            String tokenId = jwt.getId();
            McpUploadSession session = mcpSupportTokenRepository.findUploadSupportToken(tokenId)
                    .orElseThrow(() -> new McpInvalidContextException("The upload session has expired or is complete"));
            mcpSupportTokenService.validateTokenMatchesSession(jwt, session);
            if (chunkIndex < 0 || chunkIndex >= session.expectedTotalChunks()) {
                return ResponseEntity.badRequest().body("chunkIndex must be between 0 and " + (session.expectedTotalChunks() - 1));
            }

            // A retried chunk is acknowledged without being stored again.
            if (!mcpSupportTokenRepository.hasReceivedChunk(tokenId, chunkIndex)) {
                documentQueueUploadManager.uploadChunk(SaveChunkParameters.builder()
                        .fileUploadId(session.fileUploadId())
                        .chunk(FileDTOMapper.toFileDTO(chunk, session.fileHash()))
                        .fileName(session.fileName())
                        .chunkIndex(chunkIndex)
                        .folderId(null)
                        .username(session.username())
                        .fileUploadProcessType(FileUploadProcessTypeEnum.QUEUE)
                        .workspaceId(session.workspaceId())
                        .fileHash(session.fileHash())
                        .isNextgen(true)
                        .build());
                mcpSupportTokenRepository.insertReceivedChunk(tokenId, chunkIndex);
            }
            if (mcpSupportTokenRepository.isUploadComplete(tokenId)) {
                mcpSupportTokenRepository.deleteSupportToken(tokenId);
            }
            return ResponseEntity.ok("Chunk " + chunkIndex + " uploaded");
        } catch (McpInvalidContextException e) {
            log.warn("Refused MCP chunk upload: {}", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(e.getMessage());
        }
    }
}
