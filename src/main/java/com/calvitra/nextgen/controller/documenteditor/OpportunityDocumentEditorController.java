/*
 * The document editor of opportunity documents, as the contract editor serves contracts: upload
 * of a .docx (from the web client, or from the add-in naming its workspace), open, source change,
 * new content, add-in revision, lock and unlock, editing presence, availability and Word export,
 * each handed to OpportunityDocumentEditorService.
 */
package com.calvitra.nextgen.controller.documenteditor;

import com.calvitra.common.ContextManagerService;
import com.calvitra.nextgen.domain.EditingPresenceRequest;
import com.calvitra.nextgen.domain.UpdateOpportunityDocumentContentRequest;
import com.calvitra.nextgen.domain.enums.DocumentEditorSourceEnum;
import com.calvitra.nextgen.dto.DocumentEditor;
import com.calvitra.nextgen.exception.DocumentLockedException;
import com.calvitra.nextgen.exception.DocumentNotFoundException;
import com.calvitra.nextgen.exception.LockedException;
import com.calvitra.nextgen.service.documenteditor.OpportunityDocumentEditorService;
import com.calvitra.security.VirusScanService;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.sql.SQLException;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Maps HTTP calls under the opportunity editor path onto OpportunityDocumentEditorService, with
 * one service call per endpoint except the uploads. The uploads first pass the file to
 * VirusScanService, then have the service turn the .docx into HTML, and only then create the
 * document or revision from that HTML. The web upload takes its workspace from the request context
 * held by ContextManagerService. Every add-in, editing-presence and availability endpoint instead
 * names the workspace in a request parameter. The controller holds no state beyond its three
 * injected services.
 */
@RestController
@RequestMapping("/nextgen/document-editors/opportunity")
@RequiredArgsConstructor
public class OpportunityDocumentEditorController {

    private final OpportunityDocumentEditorService opportunityDocumentEditorService;
    private final VirusScanService virusScanService;
    /**
     * Read only by the web upload, to take the caller's workspace id from the current context.
     */
    private final ContextManagerService contextManagerService;

    @GetMapping(path = "/{id}")
    public ResponseEntity<DocumentEditor> getDocument(@PathVariable("id") final int docId,
                                                      @RequestParam Integer opportunityId) throws DocumentNotFoundException {
        // The path id is the document and opportunityId is a required query parameter, but the
        // service takes the opportunity first and the document second, the reverse of their order
        // in the URL.
        return ResponseEntity.ok(opportunityDocumentEditorService.getDocumentCommon(opportunityId, docId));
    }

    @PutMapping(path = "/{id}/source")
    public ResponseEntity<DocumentEditor> updateDocumentSource(@PathVariable("id") final int documentId,
                                                               @RequestParam Integer opportunityId,
                                                               @RequestParam DocumentEditorSourceEnum source)
        throws DocumentLockedException, DocumentNotFoundException {
        // source is required, so a missing value or a name that is not a DocumentEditorSourceEnum
        // constant fails Spring binding before the service runs. The declared
        // DocumentLockedException and DocumentNotFoundException come from the service and are not
        // caught here.
        return ResponseEntity.ok(opportunityDocumentEditorService.updateDocumentSourceCommon(opportunityId, documentId, source));
    }

    @PostMapping(path = "/upload")
    public ResponseEntity<DocumentEditor> uploadDocument(@RequestParam final Integer opportunityId,
                                                         @RequestPart("file") final MultipartFile file,
                                                         @RequestParam(value = "title", required = false) String title,
                                                         @RequestParam(value = "source", required = false) DocumentEditorSourceEnum source)
        throws IOException, SQLException, Docx4JException {
        // The scan runs before anything reads the upload. If it throws, no conversion runs,
        // getBytes is never called and nothing is created.
        virusScanService.scan(file);
        // This is the one-argument conversion; the add-in variants also pass the workspace, and
        // for revisions the document id.
        String html = opportunityDocumentEditorService.convertDocxToHtml(file);
        // title and source are optional and reach the service as null when absent. The raw .docx
        // bytes are passed alongside the converted HTML.
        return ResponseEntity.ok(opportunityDocumentEditorService.createUploadedDocument(
            contextManagerService.getContext().getWorkspaceId(), opportunityId, title, html, file.getBytes(), source));
    }

    /**
     * Same scan, convert and create sequence as the web upload. The workspace comes from a request
     * parameter rather than the context, so the add-in can name it directly.
     */
    @PostMapping(path = "/addin-upload")
    public ResponseEntity<DocumentEditor> uploadDocumentForAddin(@RequestParam final Integer workspaceId,
                                                                 @RequestParam final Integer opportunityId,
                                                                 @RequestPart("file") final MultipartFile file,
                                                                 @RequestParam(value = "title", required = false) String title,
                                                                 @RequestParam(value = "source", required = false) DocumentEditorSourceEnum source)
        throws IOException, SQLException, Docx4JException {
        virusScanService.scan(file);
        // The same workspaceId is given to both conversion and creation, so both steps work
        // against one workspace.
        String html = opportunityDocumentEditorService.convertDocxToHtml(file, workspaceId);
        return ResponseEntity.ok(opportunityDocumentEditorService.createUploadedDocument(workspaceId, opportunityId, title, html, file.getBytes(), source));
    }

    /**
     * The new content arrives as a JSON body rather than a file, so no virus scan or .docx
     * conversion runs on this path.
     */
    @PostMapping(path = "/create-revision")
    public ResponseEntity<DocumentEditor> updateDocumentContent(@RequestBody final UpdateOpportunityDocumentContentRequest request)
        throws SQLException, DocumentLockedException, IOException, Docx4JException, DocumentNotFoundException {
        return ResponseEntity.ok(opportunityDocumentEditorService.updateDocumentContent(request));
    }

    /**
     * Lock and unlock call the same service method and differ only in the boolean flag. Both are
     * GETs and take the document id alone, with no opportunity id.
     */
    @GetMapping(path = "/document/lock")
    public ResponseEntity<String> lockDocument(@RequestParam Integer docId) throws SQLException, LockedException {
        opportunityDocumentEditorService.lockDocument(docId, true);
        // Answers an empty 200 on success; any failure reaches the client only as an exception
        // thrown by lockDocument.
        return ResponseEntity.ok().build();
    }

    @GetMapping(path = "/document/unlock")
    public ResponseEntity<String> unlockDocument(@RequestParam Integer docId) throws SQLException, LockedException {
        opportunityDocumentEditorService.lockDocument(docId, false);
        return ResponseEntity.ok().build();
    }

    /**
     * title and html are required parameters. documentId, entityId and templateId are optional and
     * reach the service as null when omitted. The raw servlet response is passed to the service
     * along with the HTML.
     */
    @PostMapping(path = "/export")
    public ResponseEntity<String> exportToDocx(@RequestParam String title, @RequestParam String html,
                                               @RequestParam(required = false) Integer documentId,
                                               @RequestParam(required = false) Integer entityId,
                                               @RequestParam(required = false) Integer templateId,
                                               HttpServletResponse response) {
        opportunityDocumentEditorService.exportHtmlToDocx(title, html, documentId, entityId, templateId, response);
        return ResponseEntity.ok("Export Successful");
    }

    /**
     * source and versionId are both optional; versionId is handed to the service as an unchanged
     * string.
     */
    @PostMapping(path = "/addin-upload-revision")
    public ResponseEntity<DocumentEditor> uploadDocumentRevisionForAddin(
        @RequestParam final Integer workspaceId,
        @RequestParam final Integer opportunityId,
        @RequestParam final Integer documentId,
        @RequestPart("file") final MultipartFile file,
        @RequestParam(value = "source", required = false) DocumentEditorSourceEnum source,
        @RequestParam(value = "versionId", required = false) String versionId)
        throws IOException, SQLException, Docx4JException, DocumentLockedException, DocumentNotFoundException {
        virusScanService.scan(file);
        // This conversion also receives documentId, which the new-document uploads do not have.
        String html = opportunityDocumentEditorService.convertDocxToHtml(file, workspaceId, documentId);
        // The revision targets the existing documentId within opportunityId. Lookup or lock
        // failures come back from the service as DocumentNotFoundException or
        // DocumentLockedException.
        return ResponseEntity.ok(opportunityDocumentEditorService.uploadDocumentRevision(workspaceId, opportunityId, documentId, html, source, versionId));
    }

    /**
     * The instance id comes from the JSON body here, but from a query parameter on the matching
     * DELETE.
     */
    @PostMapping(path = "/{docId}/editing-presence")
    public ResponseEntity<Void> recordEditingPresence(@RequestParam final Integer workspaceId,
                                                      @RequestParam final Integer opportunityId,
                                                      @PathVariable final Integer docId,
                                                      @RequestBody final EditingPresenceRequest request)
        throws SQLException, DocumentNotFoundException {
        opportunityDocumentEditorService.recordEditingPresence(workspaceId, opportunityId, docId, request.instanceId());
        // Answers 200 with an empty body once the service call returns.
        return ResponseEntity.ok().build();
    }

    /**
     * Spring converts the instanceId query string to a UUID, so a malformed value fails binding
     * before the service runs.
     */
    @DeleteMapping(path = "/{docId}/editing-presence")
    public ResponseEntity<Void> releaseEditingPresence(@RequestParam final Integer workspaceId,
                                                       @RequestParam final Integer opportunityId,
                                                       @PathVariable final Integer docId,
                                                       @RequestParam final UUID instanceId)
        throws SQLException, DocumentNotFoundException {
        opportunityDocumentEditorService.releaseEditingPresence(workspaceId, opportunityId, docId, instanceId);
        // Release answers 204 No Content while record answers 200; neither has a body.
        return ResponseEntity.noContent().build();
    }

    @GetMapping(path = "/{docId}/availability")
    public ResponseEntity<Void> checkAvailability(@RequestParam final Integer workspaceId,
                                                  @RequestParam final Integer opportunityId,
                                                  @PathVariable final Integer docId)
        throws SQLException, DocumentNotFoundException {
        // The endpoint answers 200 with no body only when this call returns normally. Any refusal
        // reaches the client as an exception from the service.
        opportunityDocumentEditorService.assertDocumentAvailable(workspaceId, opportunityId, docId);
        return ResponseEntity.ok().build();
    }
}
