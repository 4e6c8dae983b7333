/*
 * The document editor of proposal documents, as the contract editor serves contracts: upload
 * of a .docx (from the web client, or from the add-in naming its workspace), open, source change,
 * new content, add-in revision, lock and unlock, editing presence, availability and Word export,
 * each handed to ProposalDocumentEditorService. Every proposal document is a proposal-writing document, so the
 * proposal-writing uploads are the uploads.
 */
package com.calvitra.nextgen.controller.documenteditor;

import com.calvitra.common.ContextManagerService;
import com.calvitra.nextgen.domain.EditingPresenceRequest;
import com.calvitra.nextgen.domain.UpdateProposalDocumentContentRequest;
import com.calvitra.nextgen.domain.enums.DocumentEditorSourceEnum;
import com.calvitra.nextgen.dto.DocumentEditor;
import com.calvitra.nextgen.exception.DocumentLockedException;
import com.calvitra.nextgen.exception.DocumentNotFoundException;
import com.calvitra.nextgen.exception.LockedException;
import com.calvitra.nextgen.service.documenteditor.ProposalDocumentEditorService;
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
 * Maps HTTP calls under the proposal editor path onto ProposalDocumentEditorService, with one
 * service call per endpoint except the uploads. The uploads run VirusScanService on the file, then
 * have the service convert the .docx to HTML, and only after that create the document or revision.
 * The web upload reads the workspace from the current context via ContextManagerService. The
 * add-in, presence and availability endpoints take the workspace as a request parameter instead.
 * Apart from the injected services, the controller keeps no state.
 */
@RestController
@RequestMapping("/nextgen/document-editors/proposal")
@RequiredArgsConstructor
public class ProposalDocumentEditorController {

    private final ProposalDocumentEditorService proposalDocumentEditorService;
    private final VirusScanService virusScanService;
    /**
     * Used only by the web upload, to obtain the workspace id of the current request context.
     */
    private final ContextManagerService contextManagerService;

    @GetMapping(path = "/{id}")
    public ResponseEntity<DocumentEditor> getDocument(@PathVariable("id") final int docId,
                                                      @RequestParam Integer proposalId) throws DocumentNotFoundException {
        // The URL carries the document id in the path and proposalId as a required query
        // parameter. The service receives them the other way round: proposal first, then document.
        return ResponseEntity.ok(proposalDocumentEditorService.getDocumentCommon(proposalId, docId));
    }

    @PutMapping(path = "/{id}/source")
    public ResponseEntity<DocumentEditor> updateDocumentSource(@PathVariable("id") final int documentId,
                                                               @RequestParam Integer proposalId,
                                                               @RequestParam DocumentEditorSourceEnum source)
        throws DocumentLockedException, DocumentNotFoundException {
        // Because source is required, a missing value or one that does not name a
        // DocumentEditorSourceEnum constant is rejected during binding, before the service runs.
        // The declared DocumentLockedException and DocumentNotFoundException propagate from the
        // service uncaught.
        return ResponseEntity.ok(proposalDocumentEditorService.updateDocumentSourceCommon(proposalId, documentId, source));
    }

    /**
     * Both paths are bound to this one handler, so a request on either runs the same scan,
     * conversion and creation.
     */
    @PostMapping(path = {"/upload", "/proposal-writing/upload"})
    public ResponseEntity<DocumentEditor> uploadDocument(@RequestParam final Integer proposalId,
                                                         @RequestPart("file") final MultipartFile file,
                                                         @RequestParam(value = "title", required = false) String title,
                                                         @RequestParam(value = "source", required = false) DocumentEditorSourceEnum source)
        throws IOException, SQLException, Docx4JException {
        // Scanning comes first. If scan throws, the file is never converted, its bytes are never
        // read, and no document is created.
        virusScanService.scan(file);
        // This is the single-argument conversion; the add-in endpoints add the workspace, and the
        // revision endpoint also adds the document id.
        String html = proposalDocumentEditorService.convertDocxToHtml(file);
        // Absent title and source are passed on as null. The original .docx bytes travel with the
        // HTML to the service.
        return ResponseEntity.ok(proposalDocumentEditorService.createUploadedDocument(
            contextManagerService.getContext().getWorkspaceId(), proposalId, title, html, file.getBytes(), source));
    }

    /**
     * Both add-in paths share this handler. It follows the web upload's sequence, but the
     * workspace is a request parameter rather than the context's.
     */
    @PostMapping(path = {"/addin-upload", "/addin-proposal-writing-upload"})
    public ResponseEntity<DocumentEditor> uploadDocumentForAddin(@RequestParam final Integer workspaceId,
                                                                 @RequestParam final Integer proposalId,
                                                                 @RequestPart("file") final MultipartFile file,
                                                                 @RequestParam(value = "title", required = false) String title,
                                                                 @RequestParam(value = "source", required = false) DocumentEditorSourceEnum source)
        throws IOException, SQLException, Docx4JException {
        virusScanService.scan(file);
        // One workspaceId feeds both conversion and creation, keeping the two steps on the same
        // workspace.
        String html = proposalDocumentEditorService.convertDocxToHtml(file, workspaceId);
        return ResponseEntity.ok(proposalDocumentEditorService.createUploadedDocument(workspaceId, proposalId, title, html, file.getBytes(), source));
    }

    /**
     * The request body already carries the new content, so this path neither scans a file nor
     * converts a .docx.
     */
    @PostMapping(path = "/create-revision")
    public ResponseEntity<DocumentEditor> updateDocumentContent(@RequestBody final UpdateProposalDocumentContentRequest request)
        throws SQLException, DocumentLockedException, IOException, Docx4JException, DocumentNotFoundException {
        return ResponseEntity.ok(proposalDocumentEditorService.updateDocumentContent(request));
    }

    /**
     * Lock and unlock share lockDocument, differing only by the true or false flag. Both are GET
     * requests keyed by the document id alone.
     */
    @GetMapping(path = "/document/lock")
    public ResponseEntity<String> lockDocument(@RequestParam Integer docId) throws SQLException, LockedException {
        proposalDocumentEditorService.lockDocument(docId, true);
        // An empty 200 signals success; failures surface only as exceptions from lockDocument.
        return ResponseEntity.ok().build();
    }

    @GetMapping(path = "/document/unlock")
    public ResponseEntity<String> unlockDocument(@RequestParam Integer docId) throws SQLException, LockedException {
        proposalDocumentEditorService.lockDocument(docId, false);
        return ResponseEntity.ok().build();
    }

    /**
     * title and html must be present. documentId, entityId and templateId may be omitted and then
     * arrive at the service as null. The servlet response object is handed to the service together
     * with the HTML.
     */
    @PostMapping(path = "/export")
    public ResponseEntity<String> exportToDocx(@RequestParam String title, @RequestParam String html,
                                               @RequestParam(required = false) Integer documentId,
                                               @RequestParam(required = false) Integer entityId,
                                               @RequestParam(required = false) Integer templateId,
                                               HttpServletResponse response) {
        proposalDocumentEditorService.exportHtmlToDocx(title, html, documentId, entityId, templateId, response);
        return ResponseEntity.ok("Export Successful");
    }

    /**
     * source and versionId are optional; the version id is passed through as a plain string.
     */
    @PostMapping(path = "/addin-upload-revision")
    public ResponseEntity<DocumentEditor> uploadDocumentRevisionForAddin(
        @RequestParam final Integer workspaceId,
        @RequestParam final Integer proposalId,
        @RequestParam final Integer documentId,
        @RequestPart("file") final MultipartFile file,
        @RequestParam(value = "source", required = false) DocumentEditorSourceEnum source,
        @RequestParam(value = "versionId", required = false) String versionId)
        throws IOException, SQLException, Docx4JException, DocumentLockedException, DocumentNotFoundException {
        virusScanService.scan(file);
        // Unlike the new-document uploads, this conversion is given the existing documentId as
        // well.
        String html = proposalDocumentEditorService.convertDocxToHtml(file, workspaceId, documentId);
        // Applies the revision to documentId under proposalId. A missing or locked document is
        // reported by the service through the declared exceptions.
        return ResponseEntity.ok(proposalDocumentEditorService.uploadDocumentRevision(workspaceId, proposalId, documentId, html, source, versionId));
    }

    /**
     * The instance id is read from the JSON body here, whereas the release endpoint reads it from
     * a query parameter.
     */
    @PostMapping(path = "/{docId}/editing-presence")
    public ResponseEntity<Void> recordEditingPresence(@RequestParam final Integer workspaceId,
                                                      @RequestParam final Integer proposalId,
                                                      @PathVariable final Integer docId,
                                                      @RequestBody final EditingPresenceRequest request)
        throws SQLException, DocumentNotFoundException {
        proposalDocumentEditorService.recordEditingPresence(workspaceId, proposalId, docId, request.instanceId());
        // Returns 200 with no body after the service records the presence.
        return ResponseEntity.ok().build();
    }

    /**
     * instanceId is bound from the query string as a UUID; text that is not a valid UUID fails
     * binding before the service is reached.
     */
    @DeleteMapping(path = "/{docId}/editing-presence")
    public ResponseEntity<Void> releaseEditingPresence(@RequestParam final Integer workspaceId,
                                                       @RequestParam final Integer proposalId,
                                                       @PathVariable final Integer docId,
                                                       @RequestParam final UUID instanceId)
        throws SQLException, DocumentNotFoundException {
        proposalDocumentEditorService.releaseEditingPresence(workspaceId, proposalId, docId, instanceId);
        // Release answers 204 No Content, while record answers 200.
        return ResponseEntity.noContent().build();
    }

    @GetMapping(path = "/{docId}/availability")
    public ResponseEntity<Void> checkAvailability(@RequestParam final Integer workspaceId,
                                                  @RequestParam final Integer proposalId,
                                                  @PathVariable final Integer docId)
        throws SQLException, DocumentNotFoundException {
        // Only a normal return yields the empty 200. Otherwise the service's exception decides the
        // outcome.
        proposalDocumentEditorService.assertDocumentAvailable(workspaceId, proposalId, docId);
        return ResponseEntity.ok().build();
    }
}
