/*
 * The document editor of misc analysis documents, as the contract editor serves contracts: upload
 * of a .docx (from the web client, or from the add-in naming its workspace), open, source change,
 * new content, add-in revision, lock and unlock, editing presence, availability and Word export,
 * each handed to MiscAnalysisDocumentEditorService.
 */
package com.calvitra.nextgen.controller.documenteditor;

import com.calvitra.common.ContextManagerService;
import com.calvitra.nextgen.domain.EditingPresenceRequest;
import com.calvitra.nextgen.domain.UpdateMiscAnalysisDocumentContentRequest;
import com.calvitra.nextgen.domain.enums.DocumentEditorSourceEnum;
import com.calvitra.nextgen.dto.DocumentEditor;
import com.calvitra.nextgen.exception.DocumentLockedException;
import com.calvitra.nextgen.exception.DocumentNotFoundException;
import com.calvitra.nextgen.exception.LockedException;
import com.calvitra.nextgen.service.documenteditor.MiscAnalysisDocumentEditorService;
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
 * Most endpoints pass their parameters straight to the service. Only uploads add a virus scan and
 * a .docx-to-HTML conversion first. The web upload takes its workspace from the context, while the
 * add-in and presence endpoints take workspaceId as a request parameter.
 */
@RestController
@RequestMapping("/nextgen/document-editors/misc-analysis")
@RequiredArgsConstructor
public class MiscAnalysisDocumentEditorController {

    private final MiscAnalysisDocumentEditorService miscAnalysisDocumentEditorService;
    /**
     * Used only by the three upload endpoints, each of which scans before it reads the file.
     */
    private final VirusScanService virusScanService;
    private final ContextManagerService contextManagerService;

    /**
     * The path id is the document id. The service receives the misc analysis id first, in the
     * reverse of the URL order.
     */
    @GetMapping(path = "/{id}")
    public ResponseEntity<DocumentEditor> getDocument(@PathVariable("id") final int docId,
                                                      @RequestParam Integer miscAnalysisId) throws DocumentNotFoundException {
        return ResponseEntity.ok(miscAnalysisDocumentEditorService.getDocumentCommon(miscAnalysisId, docId));
    }

    /**
     * The source must be a DocumentEditorSourceEnum name, or binding fails before the service
     * runs. The declared DocumentLockedException comes from the update.
     */
    @PutMapping(path = "/{id}/source")
    public ResponseEntity<DocumentEditor> updateDocumentSource(@PathVariable("id") final int documentId,
                                                               @RequestParam Integer miscAnalysisId,
                                                               @RequestParam DocumentEditorSourceEnum source)
        throws DocumentLockedException, DocumentNotFoundException {
        return ResponseEntity.ok(miscAnalysisDocumentEditorService.updateDocumentSourceCommon(miscAnalysisId, documentId, source));
    }

    /**
     * The title and source are optional and reach the service as null when absent.
     */
    @PostMapping(path = "/upload")
    public ResponseEntity<DocumentEditor> uploadDocument(@RequestParam final Integer miscAnalysisId,
                                                         @RequestPart("file") final MultipartFile file,
                                                         @RequestParam(value = "title", required = false) String title,
                                                         @RequestParam(value = "source", required = false) DocumentEditorSourceEnum source)
        throws IOException, SQLException, Docx4JException {
        // The scan runs before the file is converted or its bytes are stored.
        virusScanService.scan(file);
        String html = miscAnalysisDocumentEditorService.convertDocxToHtml(file);
        // Both the converted HTML and the original file bytes are saved, along with the workspace
        // taken from the request context.
        return ResponseEntity.ok(miscAnalysisDocumentEditorService.createUploadedDocument(
            contextManagerService.getContext().getWorkspaceId(), miscAnalysisId, title, html, file.getBytes(), source));
    }

    /**
     * The workspace comes from the workspaceId parameter instead of the context, and it is also
     * passed to the conversion overload.
     */
    @PostMapping(path = "/addin-upload")
    public ResponseEntity<DocumentEditor> uploadDocumentForAddin(@RequestParam final Integer workspaceId,
                                                                 @RequestParam final Integer miscAnalysisId,
                                                                 @RequestPart("file") final MultipartFile file,
                                                                 @RequestParam(value = "title", required = false) String title,
                                                                 @RequestParam(value = "source", required = false) DocumentEditorSourceEnum source)
        throws IOException, SQLException, Docx4JException {
        virusScanService.scan(file);
        String html = miscAnalysisDocumentEditorService.convertDocxToHtml(file, workspaceId);
        return ResponseEntity.ok(miscAnalysisDocumentEditorService.createUploadedDocument(workspaceId, miscAnalysisId, title, html, file.getBytes(), source));
    }

    /**
     * The whole body goes to the service. This endpoint adds no scan and reads no context.
     */
    @PostMapping(path = "/create-revision")
    public ResponseEntity<DocumentEditor> updateDocumentContent(@RequestBody final UpdateMiscAnalysisDocumentContentRequest request)
        throws SQLException, DocumentLockedException, IOException, Docx4JException, DocumentNotFoundException {
        return ResponseEntity.ok(miscAnalysisDocumentEditorService.updateDocumentContent(request));
    }

    /**
     * Locking works through a GET with docId in the query. The flag true locks the document;
     * unlocking below passes false.
     */
    @GetMapping(path = "/document/lock")
    public ResponseEntity<String> lockDocument(@RequestParam Integer docId) throws SQLException, LockedException {
        miscAnalysisDocumentEditorService.lockDocument(docId, true);
        return ResponseEntity.ok().build();
    }

    @GetMapping(path = "/document/unlock")
    public ResponseEntity<String> unlockDocument(@RequestParam Integer docId) throws SQLException, LockedException {
        miscAnalysisDocumentEditorService.lockDocument(docId, false);
        return ResponseEntity.ok().build();
    }

    /**
     * The title and html are required. The document, entity and template ids are optional and
     * reach the service as null when absent, and the service is handed the servlet response.
     */
    @PostMapping(path = "/export")
    public ResponseEntity<String> exportToDocx(@RequestParam String title, @RequestParam String html,
                                               @RequestParam(required = false) Integer documentId,
                                               @RequestParam(required = false) Integer entityId,
                                               @RequestParam(required = false) Integer templateId,
                                               HttpServletResponse response) {
        miscAnalysisDocumentEditorService.exportHtmlToDocx(title, html, documentId, entityId, templateId, response);
        return ResponseEntity.ok("Export Successful");
    }

    /**
     * The versionId is an optional string passed through as is. Conversion uses the overload that
     * also takes the document id.
     */
    @PostMapping(path = "/addin-upload-revision")
    public ResponseEntity<DocumentEditor> uploadDocumentRevisionForAddin(
        @RequestParam final Integer workspaceId,
        @RequestParam final Integer miscAnalysisId,
        @RequestParam final Integer documentId,
        @RequestPart("file") final MultipartFile file,
        @RequestParam(value = "source", required = false) DocumentEditorSourceEnum source,
        @RequestParam(value = "versionId", required = false) String versionId)
        throws IOException, SQLException, Docx4JException, DocumentLockedException, DocumentNotFoundException {
        virusScanService.scan(file);
        String html = miscAnalysisDocumentEditorService.convertDocxToHtml(file, workspaceId, documentId);
        return ResponseEntity.ok(miscAnalysisDocumentEditorService.uploadDocumentRevision(workspaceId, miscAnalysisId, documentId, html, source, versionId));
    }

    /**
     * The instanceId is read from the JSON body here, while the release below reads it from the
     * query.
     */
    @PostMapping(path = "/{docId}/editing-presence")
    public ResponseEntity<Void> recordEditingPresence(@RequestParam final Integer workspaceId,
                                                      @RequestParam final Integer miscAnalysisId,
                                                      @PathVariable final Integer docId,
                                                      @RequestBody final EditingPresenceRequest request)
        throws SQLException, DocumentNotFoundException {
        miscAnalysisDocumentEditorService.recordEditingPresence(workspaceId, miscAnalysisId, docId, request.instanceId());
        return ResponseEntity.ok().build();
    }

    /**
     * The instanceId must parse as a UUID, or binding fails before the service runs. A successful
     * release answers 204, whereas recording presence answers 200.
     */
    @DeleteMapping(path = "/{docId}/editing-presence")
    public ResponseEntity<Void> releaseEditingPresence(@RequestParam final Integer workspaceId,
                                                       @RequestParam final Integer miscAnalysisId,
                                                       @PathVariable final Integer docId,
                                                       @RequestParam final UUID instanceId)
        throws SQLException, DocumentNotFoundException {
        miscAnalysisDocumentEditorService.releaseEditingPresence(workspaceId, miscAnalysisId, docId, instanceId);
        return ResponseEntity.noContent().build();
    }

    /**
     * An empty 200 means assertDocumentAvailable returned normally. An unavailable document is
     * reported only through the exception it throws.
     */
    @GetMapping(path = "/{docId}/availability")
    public ResponseEntity<Void> checkAvailability(@RequestParam final Integer workspaceId,
                                                  @RequestParam final Integer miscAnalysisId,
                                                  @PathVariable final Integer docId)
        throws SQLException, DocumentNotFoundException {
        miscAnalysisDocumentEditorService.assertDocumentAvailable(workspaceId, miscAnalysisId, docId);
        return ResponseEntity.ok().build();
    }
}
