/*
 * Serves document endpoints under /nextgen. They list workspace documents with search, paging and
 * sorting, list one entity's documents, list document types, patch a document, check and perform
 * deletion, and download or stream file content. Every handler except the type list reads the
 * workspace id from the request context and passes it to NextGenDocumentService along with the
 * request values. The type list comes from DocumentTypeService with no workspace scope. Download
 * and stream have the service write the file into the servlet response, then return an empty 200
 * entity.
 */
package com.calvitra.nextgen.controller;

import com.calvitra.common.ContextManagerService;
import com.calvitra.nextgen.domain.DocumentDeleteCheckResponse;
import com.calvitra.nextgen.domain.enums.EntityTypeEnum;
import com.calvitra.nextgen.dto.NextgenDocument;
import com.calvitra.nextgen.exception.DocumentException;
import com.calvitra.nextgen.exception.DocumentNotFoundException;
import com.calvitra.nextgen.service.DocumentTypeService;
import com.calvitra.nextgen.service.NextGenDocumentService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/nextgen")
@RequiredArgsConstructor
@Slf4j
public class NextgenDocumentController {

  private final ContextManagerService contextManagerService;

  private final DocumentTypeService documentTypeService;

  private final NextGenDocumentService nextGenDocumentService;

  /**
   * With no parameters this asks for page 0 of 50 documents, with an empty search, sorted by name
   * ascending. entityType and entityId are optional and reach the service as null when absent.
   */
  @GetMapping(path = "/workspace/documents")
  public ResponseEntity<List<NextgenDocument>> fetchWorkspaceDocuments(
      @RequestParam(value = "search", defaultValue = "") String search,
      @RequestParam(value = "pageNumber", defaultValue = "0") int pageNumber,
      @RequestParam(value = "pageSize", defaultValue = "50") int pageSize,
      @RequestParam(value = "sortColumn", defaultValue = "name") String sortColumn,
      @RequestParam(value = "sortOrder", defaultValue = "ASC") String sortOrder,
      @RequestParam(value = "entityType", required = false) EntityTypeEnum entityType,
      @RequestParam(value = "entityId", required = false) Integer entityId) {
    // Sort column and order are passed through as raw strings, so the service alone decides what
    // values it accepts.
    Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
    return ResponseEntity.ok()
        .body(nextGenDocumentService.fetchWorkspaceDocuments(workspaceId, search, pageNumber, pageSize, sortColumn, sortOrder, entityType, entityId));
  }

  @GetMapping(path = "/document/types")
  public ResponseEntity<List<String>> fetchDocumentTypes() {
    return ResponseEntity.ok()
        .body(documentTypeService.getDocumentTypes());
  }

  /**
   * entityType and entityId are required here. originFilter is null when absent, and the service
   * decides how it narrows the results.
   */
  @GetMapping(path = "/document")
  public ResponseEntity<List<NextgenDocument>> fetchNextgenDocuments(@RequestParam("entityType") EntityTypeEnum entityType,
                                                                     @RequestParam("entityId") Integer entityId,
                                                                     @RequestParam(value = "originFilter", required = false) EntityTypeEnum originFilter) {
    Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
    return ResponseEntity.ok()
        .body(nextGenDocumentService.fetchNextgenDocuments(workspaceId, entityType, entityId, originFilter));
  }

  /**
   * The body carries the document to patch, with no path id. The service's
   * DocumentNotFoundException propagates when it cannot find the document in the workspace.
   */
  @PatchMapping(path = "/document")
  public ResponseEntity<Void> patchNextgenDocument(@RequestBody NextgenDocument nextgenDocument) throws DocumentNotFoundException {
    Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
    nextGenDocumentService.patchNextgenDocument(workspaceId, nextgenDocument);
    return ResponseEntity.ok().build();
  }

  /**
   * Asks the service about deleting the document without calling deleteNextgenDocument. The client
   * receives the service's DocumentDeleteCheckResponse as-is.
   */
  @GetMapping(path = "/document/{id}/delete-check")
  public ResponseEntity<DocumentDeleteCheckResponse> checkDocumentDelete(@PathVariable("id") Integer id)
          throws DocumentNotFoundException {
    Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
    return ResponseEntity.ok(nextGenDocumentService.checkDocumentDelete(workspaceId, id));
  }

  @DeleteMapping(path = "/document/{id}")
  public ResponseEntity<Void> deleteNextgenDocument(@PathVariable("id") Integer id) throws DocumentNotFoundException {
    Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
    nextGenDocumentService.deleteNextgenDocument(workspaceId, id);
    return ResponseEntity.ok().build();
  }

  /**
   * The service writes the file into the servlet response. Any DocumentException it raises
   * propagates before the empty 200 is returned.
   */
  @GetMapping(path = "/document/{id}/download")
  public ResponseEntity<Void> downloadDocument(@PathVariable("id") Integer id, HttpServletRequest request, HttpServletResponse response)
      throws DocumentException {
    Integer workspaceId = contextManagerService.getContext().getWorkspaceId();

    nextGenDocumentService.downloadNextgenDocument(workspaceId, id, request, response);

    return ResponseEntity.ok().build();
  }

  /**
   * Same flow as download but through streamNextgenDocument. The declared text/plain type governs
   * which Accept headers this mapping matches.
   */
  @GetMapping(path = "/document/{id}/stream", produces = MediaType.TEXT_PLAIN_VALUE)
  public ResponseEntity<Void> streamDocumentById(@PathVariable("id") Integer id, HttpServletRequest request, HttpServletResponse response)
          throws DocumentException {
    Integer workspaceId = contextManagerService.getContext().getWorkspaceId();

    nextGenDocumentService.streamNextgenDocument(workspaceId, id, request, response);

    return ResponseEntity.ok().build();
  }
}
