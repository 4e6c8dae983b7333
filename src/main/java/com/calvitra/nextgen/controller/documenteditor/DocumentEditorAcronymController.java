/*
 * Serves acronym lists for one version of an editor document, keyed by the kind of entity that
 * owns the document. The four linked kinds share one URL shape, entityId, docId and versionId, and
 * each maps to its own DocumentEntityType constant before the shared lookup runs. Unlinked
 * documents carry no docId in the URL, so the document id is first resolved from the entity id. A
 * controller-local handler turns UnlinkedEntityNotFoundException into a 404 response.
 */
package com.calvitra.nextgen.controller.documenteditor;

import com.calvitra.documentstore.db.enums.DocumentEntityType;
import com.calvitra.nextgen.dto.scoring.DocAcronymsResponseDto;
import com.calvitra.nextgen.exception.DocumentNotFoundException;
import com.calvitra.nextgen.exception.unlinked.UnlinkedEntityNotFoundException;
import com.calvitra.nextgen.service.documenteditor.acronyms.DocumentEditorAcronymService;
import com.calvitra.nextgen.service.unlinked.UnlinkedDocumentEditorService;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/nextgen/document-editors")
@RequiredArgsConstructor
public class DocumentEditorAcronymController {

    /**
     * The single lookup that every endpoint in this class ends in; the endpoints differ only in
     * the entity type they pass.
     */
    private final DocumentEditorAcronymService acronymService;
    /**
     * Used only by the unlinked endpoint, to turn an entity id into its document id.
     */
    private final UnlinkedDocumentEditorService unlinkedService;

    /**
     * All three path segments bind to int, so a non-numeric segment fails binding before the
     * service is reached.
     */
    @GetMapping("/opportunity/{entityId}/{docId}/acronyms/{versionId}")
    public ResponseEntity<DocAcronymsResponseDto> getOpportunityAcronyms(
        @PathVariable int entityId, @PathVariable int docId, @PathVariable int versionId)
        throws DocumentNotFoundException {
        return ResponseEntity.ok(acronymService.getAcronyms(entityId, DocumentEntityType.OPPORTUNITY, docId, versionId));
    }

    @GetMapping("/misc-analysis/{entityId}/{docId}/acronyms/{versionId}")
    public ResponseEntity<DocAcronymsResponseDto> getMiscAnalysisAcronyms(
        @PathVariable int entityId, @PathVariable int docId, @PathVariable int versionId)
        throws DocumentNotFoundException {
        return ResponseEntity.ok(acronymService.getAcronyms(entityId, DocumentEntityType.MISC_ANALYSIS, docId, versionId));
    }

    @GetMapping("/proposal/{entityId}/{docId}/acronyms/{versionId}")
    public ResponseEntity<DocAcronymsResponseDto> getProposalAcronyms(
        @PathVariable int entityId, @PathVariable int docId, @PathVariable int versionId)
        throws DocumentNotFoundException {
        return ResponseEntity.ok(acronymService.getAcronyms(entityId, DocumentEntityType.PROPOSAL, docId, versionId));
    }

    @GetMapping("/contract/{entityId}/{docId}/acronyms/{versionId}")
    public ResponseEntity<DocAcronymsResponseDto> getContractAcronyms(
        @PathVariable int entityId, @PathVariable int docId, @PathVariable int versionId)
        throws DocumentNotFoundException {
        return ResponseEntity.ok(acronymService.getAcronyms(entityId, DocumentEntityType.CONTRACT, docId, versionId));
    }

    @GetMapping("/unlinked/{entityId}/acronyms/{versionId}")
    public ResponseEntity<DocAcronymsResponseDto> getUnlinkedAcronyms(
        @PathVariable int entityId, @PathVariable int versionId)
        throws DocumentNotFoundException {
        // The document id has to be known before the acronym lookup. For example, a request to
        // unlinked/42/acronyms/3 resolves docId from entity 42 and then calls getAcronyms(42,
        // UNLINKED, docId, 3).
        int docId = unlinkedService.resolveDocumentId(entityId);
        return ResponseEntity.ok(acronymService.getAcronyms(entityId, DocumentEntityType.UNLINKED, docId, versionId));
    }

    /**
     * Because this handler is declared inside the controller, it applies only to exceptions thrown
     * by this class's endpoints. It logs a warning and returns the exception message as the body
     * of the 404.
     */
    @ExceptionHandler(UnlinkedEntityNotFoundException.class)
    public ResponseEntity<String> handleUnlinkedEntityNotFound(UnlinkedEntityNotFoundException e) {
        log.warn("Unlinked entity not found: {}", e.getMessage());
        return ResponseEntity.status(HttpStatus.NOT_FOUND).body(e.getMessage());
    }
}
