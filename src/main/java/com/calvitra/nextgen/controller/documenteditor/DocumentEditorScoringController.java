/*
 * The scores of editor documents: a version's summary and its paragraph issues, the readability
 * scores of a record's documents (DocumentEditorScoringService), and the rescan of a version
 * (DocumentEditorRescanService), whose outcome is sent on the returned flow. The entity type is
 * the record's path segment (opportunity, proposal, contract, misc-analysis); an unlinked entity is
 * named by its id alone, its one document resolved by UnlinkedDocumentEditorService.
 */
package com.calvitra.nextgen.controller.documenteditor;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.calvitra.documentstore.db.enums.DocumentEntityType;
import com.calvitra.nextgen.domain.enums.AssignableEntityType;
import com.calvitra.nextgen.dto.scoring.DocIssuesResponseDto;
import com.calvitra.nextgen.dto.scoring.DocSummaryResponseDto;
import com.calvitra.nextgen.dto.scoring.DocumentReadabilityViewResponseDto;
import com.calvitra.nextgen.exception.DocumentNotFoundException;
import com.calvitra.nextgen.exception.unlinked.UnlinkedEntityNotFoundException;
import com.calvitra.nextgen.service.documenteditor.DocumentEditorRescanService;
import com.calvitra.nextgen.service.documenteditor.DocumentEditorScoringService;
import com.calvitra.nextgen.service.unlinked.UnlinkedDocumentEditorService;

import java.sql.SQLException;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Linked routes take five path segments, starting with the record type. Unlinked routes start with
 * the literal "unlinked" and take four, so the two sets of patterns never match the same path.
 */
@RestController
@RequestMapping("/nextgen/document-editors")
@RequiredArgsConstructor
public class DocumentEditorScoringController {

    private final DocumentEditorScoringService scoringService;
    private final DocumentEditorRescanService rescanService;
    private final UnlinkedDocumentEditorService unlinkedService;

    @GetMapping("/{entityType}/{entityId}/{docId}/summary/{versionId}")
    public ResponseEntity<DocSummaryResponseDto> getSummary(
        @PathVariable AssignableEntityType entityType, @PathVariable int entityId, @PathVariable int docId,
        @PathVariable int versionId) throws SQLException, JsonProcessingException, DocumentNotFoundException {
        // The path type is first mapped to its document entity type, then passed with the record,
        // document and version ids.
        return ResponseEntity.ok(scoringService.getSummary(entityId, documentEntityType(entityType), docId, versionId));
    }

    /**
     * Offset, page size and minimum word count default to 0 when absent. With none of them given,
     * the service receives 0, 0 and 0 and decides what a 0 means.
     */
    @GetMapping("/{entityType}/{entityId}/{docId}/issues/{versionId}")
    public ResponseEntity<DocIssuesResponseDto> getIssues(
        @PathVariable AssignableEntityType entityType, @PathVariable int entityId, @PathVariable int docId,
        @PathVariable int versionId, @RequestParam(defaultValue = "0") int offset,
        @RequestParam(defaultValue = "0") int pageSize, @RequestParam(defaultValue = "0") int minWordCount)
        throws JsonProcessingException, DocumentNotFoundException {
        return ResponseEntity.ok(scoringService.getIssues(entityId, documentEntityType(entityType), docId, versionId,
            offset, pageSize, minWordCount));
    }

    @GetMapping("/{entityType}/{entityId}/readability-scores")
    public ResponseEntity<DocumentReadabilityViewResponseDto> getReadabilityScores(
        @PathVariable AssignableEntityType entityType, @PathVariable int entityId) throws SQLException {
        return ResponseEntity.ok(scoringService.getReadabilityScores(entityId, documentEntityType(entityType)));
    }

    @PostMapping("/{entityType}/{entityId}/{docId}/rescan/{versionId}")
    public ResponseEntity<String> rescan(
        @PathVariable AssignableEntityType entityType, @PathVariable int entityId, @PathVariable int docId,
        @PathVariable int versionId) throws SQLException, DocumentNotFoundException {
        // Answers 202 with the string that rescan returns as the body. The rescan's outcome comes
        // later on the flow named in the file's header.
        return ResponseEntity.accepted().body(rescanService.rescan(entityId, documentEntityType(entityType), docId, versionId));
    }

    @GetMapping("/unlinked/{entityId}/summary/{versionId}")
    public ResponseEntity<DocSummaryResponseDto> getUnlinkedSummary(@PathVariable int entityId, @PathVariable int versionId)
        throws SQLException, JsonProcessingException, DocumentNotFoundException {
        // The document id is resolved from the unlinked entity before scoring. If
        // resolveDocumentId throws UnlinkedEntityNotFoundException, the handler at the end of this
        // class answers 404.
        return ResponseEntity.ok(scoringService.getSummary(entityId, DocumentEntityType.UNLINKED,
            unlinkedService.resolveDocumentId(entityId), versionId));
    }

    @GetMapping("/unlinked/{entityId}/issues/{versionId}")
    public ResponseEntity<DocIssuesResponseDto> getUnlinkedIssues(
        @PathVariable int entityId, @PathVariable int versionId, @RequestParam(defaultValue = "0") int offset,
        @RequestParam(defaultValue = "0") int pageSize, @RequestParam(defaultValue = "0") int minWordCount)
        throws JsonProcessingException, DocumentNotFoundException {
        // Paging works as on the linked route, with offset, page size and minimum word count
        // defaulting to 0. The document id is resolved from the entity first.
        return ResponseEntity.ok(scoringService.getIssues(entityId, DocumentEntityType.UNLINKED,
            unlinkedService.resolveDocumentId(entityId), versionId, offset, pageSize, minWordCount));
    }

    @PostMapping("/unlinked/{entityId}/rescan/{versionId}")
    public ResponseEntity<String> rescanUnlinked(@PathVariable int entityId, @PathVariable int versionId)
        throws SQLException, DocumentNotFoundException {
        // Resolves the entity's document and then starts the same rescan as the linked route. It
        // answers 202 with the returned string.
        return ResponseEntity.accepted().body(rescanService.rescan(entityId, DocumentEntityType.UNLINKED,
            unlinkedService.resolveDocumentId(entityId), versionId));
    }

    /** The document entity type of a record's path segment; no document belongs to an outline item. */
    private static DocumentEntityType documentEntityType(AssignableEntityType entityType) {
        // Maps by constant name, so MISC_ANALYSIS becomes DocumentEntityType.MISC_ANALYSIS. A
        // constant with no counterpart of the same name throws IllegalArgumentException.
        return DocumentEntityType.valueOf(entityType.name());
    }

    /**
     * Local to this controller: the exception's message becomes the body of a 404. Other
     * exceptions are not handled here.
     */
    @ExceptionHandler(UnlinkedEntityNotFoundException.class)
    public ResponseEntity<String> handleUnlinkedEntityNotFound(UnlinkedEntityNotFoundException e) {
        return ResponseEntity.status(HttpStatus.NOT_FOUND).body(e.getMessage());
    }
}
