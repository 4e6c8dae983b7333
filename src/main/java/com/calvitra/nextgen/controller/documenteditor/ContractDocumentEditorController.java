/*
 * Exposes HTTP endpoints for contract documents in the editor, and each endpoint hands its bound
 * request values straight to ContractDocumentEditorService and wraps the result in a response.
 * Both file-upload endpoints run the same sequence: virus scan, then conversion of the DOCX to
 * HTML, then storage through the service. Locking and unlocking share one service method and
 * differ only in a boolean flag. The editing-presence endpoints record and release a client
 * instance on a document, and the availability endpoint only reports whether the service's check
 * passes without throwing.
 */
package com.calvitra.nextgen.controller.documenteditor;

import com.calvitra.nextgen.domain.CreateContractDocumentRequest;
import com.calvitra.nextgen.domain.EditingPresenceRequest;
import com.calvitra.nextgen.domain.UpdateContractDocumentContentRequest;
import com.calvitra.nextgen.domain.enums.DocumentEditorSourceEnum;
import com.calvitra.nextgen.dto.DocumentEditor;
import com.calvitra.nextgen.exception.DocumentLockedException;
import com.calvitra.nextgen.exception.DocumentNotFoundException;
import com.calvitra.nextgen.exception.LockedException;
import com.calvitra.nextgen.service.documenteditor.ContractDocumentEditorService;
import com.calvitra.security.VirusScanService;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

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

@Slf4j
@RestController
@RequestMapping("/nextgen/document-editors/contract")
@RequiredArgsConstructor
public class ContractDocumentEditorController {

    /**
     * Every endpoint delegates to this service. Apart from these two final collaborators, which
     * are injected through the Lombok-generated constructor, the controller keeps no state.
     */
    private final ContractDocumentEditorService contractDocumentEditorService;
    private final VirusScanService virusScanService;

    /**
     * contractId is a primitive and is required, so a request without it fails binding before this
     * method runs. When page and pageSize are omitted, they reach the service as null, and the
     * service decides what paging applies.
     */
    @GetMapping
    public ResponseEntity<List<DocumentEditor>> listDocuments(@RequestParam int contractId,
                                         @RequestParam(required = false) Integer page,
                                         @RequestParam(required = false) Integer pageSize) {
        List<DocumentEditor> documents = contractDocumentEditorService.listDocuments(contractId, page, pageSize);
        return ResponseEntity.ok(documents);
    }

    /**
     * The document id comes from the path and the contract id from the query string, but the
     * service takes the contract id first. A DocumentNotFoundException from the service propagates
     * unchanged.
     */
    @GetMapping(path = "/{id}")
    public ResponseEntity<DocumentEditor> getDocument(@PathVariable("id") final int docId,
                                                        @RequestParam Integer contractId) throws DocumentNotFoundException {
        DocumentEditor dto = contractDocumentEditorService.getDocument(contractId, docId);
        return ResponseEntity.ok(dto);
    }

    /**
     * Spring converts the source query value to DocumentEditorSourceEnum by constant name, so a
     * value that matches no constant fails binding before the service is called.
     */
    @PutMapping(path = "/{id}/source")
    public ResponseEntity<DocumentEditor> updateDocumentSource(
        @PathVariable("id") final int documentId,
        @RequestParam Integer contractId,
        @RequestParam DocumentEditorSourceEnum source) throws DocumentLockedException, DocumentNotFoundException {

        DocumentEditor updated = contractDocumentEditorService.updateDocumentSource(contractId, documentId, source);
        return ResponseEntity.ok(updated);
    }

    @PostMapping(path = "/upload")
    public ResponseEntity<DocumentEditor> uploadDocument(@RequestParam final Integer contractId, @RequestPart("file") final MultipartFile file,
                                              @RequestParam(value="title", required = false) String title,
                                              @RequestParam(value = "source", required = false) DocumentEditorSourceEnum source) throws IOException,
        SQLException, Docx4JException {

        // The scan runs before the file is read for conversion or storage, so anything the scan
        // throws ends the request before either step.
        virusScanService.scan(file);
        String html = contractDocumentEditorService.convertDocxToHtml(file);
        // The service receives both the converted HTML and the original uploaded bytes. Title and
        // source are optional and may arrive as null.
        final DocumentEditor createdDocument = contractDocumentEditorService.createUploadedDocument(
            contractId, title, html, file.getBytes(), source);

        return ResponseEntity.ok(createdDocument);
    }

    /**
     * The whole JSON body is passed through as-is, and any validation of its fields is left to the
     * service.
     */
    @PostMapping
    public ResponseEntity<DocumentEditor> createDocument(@RequestBody final CreateContractDocumentRequest request)
        throws IOException, SQLException, Docx4JException {
        return ResponseEntity.ok(contractDocumentEditorService.createDocument(request));
    }

    /**
     * Despite the method name, this is mapped to the create-revision path, and it returns whatever
     * document the service produces from the request body.
     */
    @PostMapping(path = "/create-revision")
    public ResponseEntity<DocumentEditor> updateDocumentContent(@RequestBody final UpdateContractDocumentContentRequest request)
        throws SQLException, DocumentLockedException, IOException, Docx4JException, DocumentNotFoundException {
        return ResponseEntity.ok(contractDocumentEditorService.updateDocumentContent(request));
    }

    /**
     * Only the document id is used here; no contract id is passed. After the service call returns,
     * the response body is this fixed text.
     */
    @DeleteMapping(path = "/{id}")
    public ResponseEntity<String> deleteDocument(@PathVariable("id") final int id) throws SQLException, LockedException {
         this.contractDocumentEditorService.deleteNextgenDocument(id);
         return ResponseEntity.ok("Document archived");
    }

    /**
     * Lock and unlock both call lockDocument, passing true here and false in the next endpoint,
     * and both return an empty 200 body.
     */
    @GetMapping(path = "/document/lock")
    public ResponseEntity<String> lockDocument(@RequestParam Integer docId) throws SQLException, LockedException {
        this.contractDocumentEditorService.lockDocument(docId, true);
        return ResponseEntity.ok().build();
    }

    @GetMapping(path = "/document/unlock")
    public ResponseEntity<String> unlockDocument(@RequestParam Integer docId) throws SQLException, LockedException {
        this.contractDocumentEditorService.lockDocument(docId, false);
        return ResponseEntity.ok().build();
    }

    /**
     * The raw HttpServletResponse goes to the service together with the title, the HTML and the
     * three optional ids, each of which is null when omitted.
     */
    @PostMapping(path = "/export")
    public ResponseEntity<String> exportToDocx(@RequestParam String title, @RequestParam String html,
                                               @RequestParam(required = false) Integer documentId,
                                               @RequestParam(required = false) Integer entityId,
                                               @RequestParam(required = false) Integer templateId,
                                               HttpServletResponse response) {
        this.contractDocumentEditorService.exportHtmlToDocx(title, html, documentId, entityId, templateId, response);
        return ResponseEntity.ok("Export Successful");

    }

    /**
     * Unlike the plain upload endpoint, this one uses the overload of convertDocxToHtml that takes
     * the workspace and document ids. The result goes to uploadDocumentRevision against an
     * existing document instead of creating a new one. versionId is an optional string.
     */
    @PostMapping(path = "/addin-upload-revision")
    public ResponseEntity<DocumentEditor> uploadDocumentRevisionForAddin(
        @RequestParam final Integer workspaceId,
        @RequestParam final Integer contractId,
        @RequestParam final Integer documentId,
        @RequestPart("file") final MultipartFile file,
        @RequestParam(value = "source", required = false) DocumentEditorSourceEnum source,
        @RequestParam(value = "versionId", required = false) String versionId) throws IOException, SQLException, Docx4JException, DocumentLockedException, DocumentNotFoundException {

        // As in the plain upload endpoint, the scan comes before any conversion of the file.
        virusScanService.scan(file);
        String html = contractDocumentEditorService.convertDocxToHtml(file, workspaceId, documentId);
        DocumentEditor updated = contractDocumentEditorService.uploadDocumentRevision(
            workspaceId, contractId, documentId, html, source, versionId);

        return ResponseEntity.ok(updated);
    }

    /**
     * The client instance id is read from the JSON body here, whereas the release endpoint takes
     * it as a query parameter.
     */
    @PostMapping(path = "/{docId}/editing-presence")
    public ResponseEntity<Void> recordEditingPresence(
        @RequestParam final Integer workspaceId,
        @RequestParam final Integer contractId,
        @PathVariable final Integer docId,
        @RequestBody final EditingPresenceRequest request) throws SQLException, DocumentNotFoundException {
        contractDocumentEditorService.recordEditingPresence(workspaceId, contractId, docId, request.instanceId());
        return ResponseEntity.ok().build();
    }

    /**
     * instanceId is bound as a UUID, so a malformed value fails binding before the service runs. A
     * successful release returns 204 with no body.
     */
    @DeleteMapping(path = "/{docId}/editing-presence")
    public ResponseEntity<Void> releaseEditingPresence(
        @RequestParam final Integer workspaceId,
        @RequestParam final Integer contractId,
        @PathVariable final Integer docId,
        @RequestParam final UUID instanceId) throws SQLException, DocumentNotFoundException {
        contractDocumentEditorService.releaseEditingPresence(workspaceId, contractId, docId, instanceId);
        return ResponseEntity.noContent().build();
    }

    /**
     * Returns an empty 200 only when assertDocumentAvailable returns normally. Any exception it
     * throws propagates out of this method instead.
     */
    @GetMapping(path = "/{docId}/availability")
    public ResponseEntity<Void> checkAvailability(
        @RequestParam final Integer workspaceId,
        @RequestParam final Integer contractId,
        @PathVariable final Integer docId) throws SQLException, DocumentNotFoundException {
        contractDocumentEditorService.assertDocumentAvailable(workspaceId, contractId, docId);
        return ResponseEntity.ok().build();
    }
}
