/*
 * Exposes shredding templates over HTTP under /api/shredding-templates. Every handler first reads
 * the workspace id from the request context, plus the username for writes. It then delegates to
 * ShreddingTemplateService for listing, reading, editing, import, export and duplication, or to
 * ShreddingTemplateLockService for locking. The controller itself only chooses status codes and
 * headers. An import takes two service calls: the uploaded file is parsed first, then the parsed
 * content is imported.
 */
package com.calvitra.shreddingtemplate.controller;

import com.calvitra.common.ContextManagerService;
import com.calvitra.shreddingtemplate.dto.CreateShreddingTemplateRequest;
import com.calvitra.shreddingtemplate.dto.ShreddingTemplateFile;
import com.calvitra.shreddingtemplate.dto.ShreddingTemplateResponse;
import com.calvitra.shreddingtemplate.dto.UpdateShreddingTemplateRequest;
import com.calvitra.shreddingtemplate.exception.ShreddingTemplateLockedException;
import com.calvitra.shreddingtemplate.exception.ShreddingTemplateNotFoundException;
import com.calvitra.shreddingtemplate.exception.ShreddingTemplateValidationException;
import com.calvitra.shreddingtemplate.service.ShreddingTemplateLockService;
import com.calvitra.shreddingtemplate.service.ShreddingTemplateService;

import jakarta.validation.Valid;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import lombok.AllArgsConstructor;

import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * REST endpoints for managing, importing and exporting shredding templates of the current workspace.
 */
@RestController
@AllArgsConstructor
@RequestMapping(path = "/api/shredding-templates")
public class ShreddingTemplateController {
    /**
     * Handles listing, creation, update, deletion, duplication, and the reading and writing of the
     * template file format.
     */
    private final ShreddingTemplateService shreddingTemplateService;

    /**
     * Used only by the lock and unlock endpoints.
     */
    private final ShreddingTemplateLockService shreddingTemplateLockService;
    /**
     * Source of the workspace id and username; neither is ever taken from the path or the body.
     */
    private final ContextManagerService contextManagerService;

    @GetMapping
    public ResponseEntity<List<ShreddingTemplateResponse>> getShreddingTemplates() {
        // The workspace id from the context is the only argument passed to the service for
        // listing.
        int workspaceId = this.contextManagerService.getContext().getWorkspaceId();
        return ResponseEntity.ok(this.shreddingTemplateService.getTemplates(workspaceId));
    }

    /**
     * The body is checked with bean validation before the service runs, and the created template
     * comes back with status 201.
     */
    @PostMapping
    public ResponseEntity<ShreddingTemplateResponse> createShreddingTemplate(@RequestBody @Valid CreateShreddingTemplateRequest request)
            throws ShreddingTemplateValidationException, ShreddingTemplateNotFoundException {
        int workspaceId = this.contextManagerService.getContext().getWorkspaceId();
        String username = this.contextManagerService.getContext().getUsername();
        return ResponseEntity.status(HttpStatus.CREATED).body(this.shreddingTemplateService.createTemplate(workspaceId, username, request));
    }

    @GetMapping("/{id}")
    public ResponseEntity<ShreddingTemplateResponse> getShreddingTemplate(@PathVariable int id)
            throws ShreddingTemplateNotFoundException {
        // The path id is passed together with the context workspace, so the service looks the
        // template up within that workspace.
        int workspaceId = this.contextManagerService.getContext().getWorkspaceId();
        return ResponseEntity.ok(this.shreddingTemplateService.getTemplate(id, workspaceId));
    }

    @PostMapping(path = "/import", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    public ResponseEntity<ShreddingTemplateResponse> importShreddingTemplate(
            @RequestPart("importedFile") MultipartFile importedFile)
            throws ShreddingTemplateValidationException, ShreddingTemplateNotFoundException, IOException {
        int workspaceId = this.contextManagerService.getContext().getWorkspaceId();
        String username = this.contextManagerService.getContext().getUsername();
        // The multipart part must be named importedFile. Parsing is a separate call that can fail
        // with IOException, and importTemplate receives only the parsed file.
        ShreddingTemplateFile file = this.shreddingTemplateService.readTemplateFile(importedFile);
        return ResponseEntity.status(HttpStatus.CREATED)
                .body(this.shreddingTemplateService.importTemplate(workspaceId, username, file));
    }

    @GetMapping("/{id}/export")
    public ResponseEntity<ShreddingTemplateFile> exportShreddingTemplate(@PathVariable int id)
        throws ShreddingTemplateNotFoundException {
        int workspaceId = this.contextManagerService.getContext().getWorkspaceId();
        ShreddingTemplateFile file = this.shreddingTemplateService.exportTemplate(id, workspaceId);
        // The download name comes from the exported file and is encoded as UTF-8 in an attachment
        // disposition, so clients save the JSON body as a file.
        ContentDisposition disposition = ContentDisposition.attachment()
                .filename(file.fileName(), StandardCharsets.UTF_8).build();
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, disposition.toString())
                .contentType(MediaType.APPLICATION_JSON).body(file);
    }

    /**
     * ShreddingTemplateLockedException is declared, so an update can be refused because of the
     * template's lock state. On success it answers 200 with the updated template.
     */
    @PutMapping("/{id}")
    public ResponseEntity<ShreddingTemplateResponse> updateShreddingTemplate(
            @PathVariable int id, @RequestBody UpdateShreddingTemplateRequest request)
            throws ShreddingTemplateNotFoundException, ShreddingTemplateValidationException,
            ShreddingTemplateLockedException {
        int workspaceId = this.contextManagerService.getContext().getWorkspaceId();
        String username = this.contextManagerService.getContext().getUsername();
        return ResponseEntity.ok(
                this.shreddingTemplateService.updateTemplate(id, workspaceId, username, request));
    }

    /**
     * Deletion answers 204 with no body and, like update, may be refused with
     * ShreddingTemplateLockedException.
     */
    @DeleteMapping("/{id}")
    public ResponseEntity<Void> deleteShreddingTemplate(@PathVariable int id)
            throws ShreddingTemplateNotFoundException, ShreddingTemplateValidationException,
            ShreddingTemplateLockedException {
        int workspaceId = this.contextManagerService.getContext().getWorkspaceId();
        String username = this.contextManagerService.getContext().getUsername();
        this.shreddingTemplateService.deleteTemplate(id, workspaceId, username);
        return ResponseEntity.noContent().build();
    }

    @PostMapping("/{id}/duplicate")
    public ResponseEntity<ShreddingTemplateResponse> duplicateShreddingTemplate(@PathVariable int id)
            throws ShreddingTemplateNotFoundException, ShreddingTemplateValidationException {
        int workspaceId = this.contextManagerService.getContext().getWorkspaceId();
        String username = this.contextManagerService.getContext().getUsername();
        // The duplicate is a new template, hence status 201 rather than 200.
        return ResponseEntity.status(HttpStatus.CREATED).body(
                this.shreddingTemplateService.duplicateTemplate(id, workspaceId, username));
    }

    @PostMapping("/{id}/lock")
    public ResponseEntity<ShreddingTemplateResponse> lockShreddingTemplate(@PathVariable int id)
            throws ShreddingTemplateNotFoundException, ShreddingTemplateLockedException {
        int workspaceId = this.contextManagerService.getContext().getWorkspaceId();
        String username = this.contextManagerService.getContext().getUsername();
        // Locking returns the template, so the client receives its state once the lock call has
        // succeeded.
        return ResponseEntity.ok(this.shreddingTemplateLockService.lock(id, workspaceId, username));
    }

    @PostMapping("/{id}/unlock")
    public ResponseEntity<Void> unlockShreddingTemplate(@PathVariable int id) {
        int workspaceId = this.contextManagerService.getContext().getWorkspaceId();
        String username = this.contextManagerService.getContext().getUsername();
        this.shreddingTemplateLockService.unlock(id, workspaceId, username);
        return ResponseEntity.ok().build();
    }
}
