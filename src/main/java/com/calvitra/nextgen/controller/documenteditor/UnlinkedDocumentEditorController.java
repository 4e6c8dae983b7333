/*
 * The document editor of unlinked (add-in) documents, which belong to no record: the add-in's
 * upload of a .docx creates an unlinked entity of the named workspace holding the document, a
 * revision upload saves the next version of the entity's document, and the entity's document is
 * opened by the entity id. Each call is handed to UnlinkedDocumentEditorService.
 */
package com.calvitra.nextgen.controller.documenteditor;

import com.calvitra.nextgen.domain.enums.DocumentEditorSourceEnum;
import com.calvitra.nextgen.dto.DocumentEditor;
import com.calvitra.nextgen.dto.unlinked.UnlinkedDocumentResponse;
import com.calvitra.nextgen.exception.DocumentLockedException;
import com.calvitra.nextgen.exception.DocumentNotFoundException;
import com.calvitra.nextgen.exception.unlinked.UnlinkedEntityNotFoundException;
import com.calvitra.nextgen.service.unlinked.UnlinkedDocumentEditorService;
import com.calvitra.security.VirusScanService;

import java.io.IOException;
import java.sql.SQLException;

import lombok.RequiredArgsConstructor;

import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Routes the three unlinked-document endpoints to UnlinkedDocumentEditorService. Wherever a
 * service call needs a document id, resolveDocumentId first maps the entity id to its document.
 * Uploads scan the file with VirusScanService before converting it to HTML. An
 * UnlinkedEntityNotFoundException from these handlers is turned into a 404 by the local handler.
 * With no context service injected, the uploads take the workspace only from a request parameter.
 */
@RestController
@RequestMapping("/nextgen/document-editors/unlinked")
@RequiredArgsConstructor
public class UnlinkedDocumentEditorController {

    private final UnlinkedDocumentEditorService unlinkedDocumentEditorService;
    private final VirusScanService virusScanService;

    @PostMapping(path = "/addin-upload")
    public ResponseEntity<UnlinkedDocumentResponse> uploadDocumentForAddin(
        @RequestParam final Integer workspaceId,
        @RequestPart("file") final MultipartFile file,
        @RequestParam(value = "title", required = false) String title,
        @RequestParam(value = "source", required = false) DocumentEditorSourceEnum source)
        throws IOException, SQLException, Docx4JException {
        // The scan precedes conversion and the read of the bytes, so a throwing scan stops the
        // request before anything is created.
        virusScanService.scan(file);
        String html = unlinkedDocumentEditorService.convertDocxToHtml(file, workspaceId);
        // Unlike the other editor endpoints, this one returns an UnlinkedDocumentResponse rather
        // than a DocumentEditor. A missing title or source is passed to the service as null.
        return ResponseEntity.ok(unlinkedDocumentEditorService.createUploadedDocument(
            workspaceId, title, html, file.getBytes(), source));
    }

    @PostMapping(path = "/upload-revision")
    public ResponseEntity<DocumentEditor> uploadDocumentRevision(
        @RequestParam final Integer workspaceId,
        @RequestParam final Integer unlinkedEntityId,
        @RequestPart("file") final MultipartFile file,
        @RequestParam(value = "source", required = false) DocumentEditorSourceEnum source,
        @RequestParam(value = "versionId", required = false) String versionId)
        throws IOException, SQLException, Docx4JException, DocumentLockedException, DocumentNotFoundException {
        virusScanService.scan(file);
        // resolveDocumentId is evaluated as an argument, so it runs before convertDocxToHtml. The
        // revision itself is then addressed to the service by entity id, not by document id.
        String html = unlinkedDocumentEditorService.convertDocxToHtml(file, workspaceId,
            unlinkedDocumentEditorService.resolveDocumentId(unlinkedEntityId));
        return ResponseEntity.ok(unlinkedDocumentEditorService.uploadDocumentRevision(
            workspaceId, unlinkedEntityId, html, source, versionId));
    }

    @GetMapping(path = "/{entityId}")
    public ResponseEntity<DocumentEditor> getDocument(@PathVariable final int entityId) throws DocumentNotFoundException {
        // entityId is used twice: as the first argument, and through resolveDocumentId to supply
        // the document id.
        return ResponseEntity.ok(unlinkedDocumentEditorService.getDocumentCommon(
            entityId, unlinkedDocumentEditorService.resolveDocumentId(entityId)));
    }

    /**
     * Covers exceptions raised in this controller's handlers. The exception message becomes the
     * body of a 404 response.
     */
    @ExceptionHandler(UnlinkedEntityNotFoundException.class)
    public ResponseEntity<String> handleUnlinkedEntityNotFound(UnlinkedEntityNotFoundException e) {
        return ResponseEntity.status(HttpStatus.NOT_FOUND).body(e.getMessage());
    }
}
