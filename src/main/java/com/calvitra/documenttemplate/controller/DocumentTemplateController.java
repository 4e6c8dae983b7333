/*
 * Uploads of the Word (.docx) templates that document exports are written into. A client first
 * registers its files (POST /upload/initialize): SharePoint files are downloaded and stored there
 * and then, local files get a pending upload each, whose id the client sends with every chunk
 * (POST /upload/chunk); the template is stored once its last chunk arrives. Both hand the call to
 * TemplateFileUploaderService for the caller's workspace.
 */
package com.calvitra.documenttemplate.controller;

import com.calvitra.collection.service.ConnectorService;
import com.calvitra.common.ContextManagerService;
import com.calvitra.documentstore.db.tables.pojos.FileUpload;
import com.calvitra.documenttemplate.service.TemplateFileUploaderService;
import com.calvitra.queue.domain.FileUploadDTO;
import com.calvitra.queue.domain.SaveChunkParameters;
import com.calvitra.queue.domain.enums.FileUploadProcessTypeEnum;
import com.calvitra.queue.domain.mapping.FileDTOMapper;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/api/document-templates")
@RequiredArgsConstructor
public class DocumentTemplateController {

    private final TemplateFileUploaderService templateFileUploaderService;
    private final ContextManagerService contextManagerService;
    private final ConnectorService connectorService;

    @PostMapping("/upload/initialize")
    public ResponseEntity<List<FileUpload>> initializeUpload(@RequestBody List<FileUploadDTO> files,
                                                             HttpServletRequest servletRequest) {
        return ResponseEntity.ok(templateFileUploaderService.initializeUpload(files,
                connectorService.getAuthorizationTokens(servletRequest.getSession()),
                contextManagerService.getContext().getWorkspaceId(),
                contextManagerService.getContext().getUsername()));
    }

    @PostMapping("/upload/chunk")
    public ResponseEntity<String> uploadChunk(@RequestParam("file") MultipartFile chunk,
                                              @RequestParam("fileName") String fileName,
                                              @RequestParam("chunkIndex") int chunkIndex,
                                              @RequestParam("fileUploadId") Long fileUploadId,
                                              @RequestParam(value = "fileHash", required = false) String fileHash) {
        templateFileUploaderService.saveChunk(SaveChunkParameters.builder()
                .fileUploadId(fileUploadId)
                .chunk(FileDTOMapper.toFileDTO(chunk))
                .fileName(fileName)
                .chunkIndex(chunkIndex)
                .username(contextManagerService.getContext().getUsername())
                .fileUploadProcessType(FileUploadProcessTypeEnum.QUEUE)
                .workspaceId(contextManagerService.getContext().getWorkspaceId())
                .fileHash(fileHash)
                .build());
        return ResponseEntity.ok().body("Chunk uploaded with success");
    }
}
