/*
 * Serves the REST endpoints under /api/nextgen/misc-analysis for miscellaneous analysis records:
 * create, read, update, delete, archive and unarchive, editing the archive reason, linking
 * documents, and CSV export. Each handler binds path, query and body values and passes them
 * unchanged to MiscAnalysisService, or to MiscAnalysisCsvExporterService for the CSV export. It
 * then wraps the result in a status code: 201 for create and link, 204 for delete, unlink and the
 * archive operations, and 200 for the rest. No state is kept between requests: the two final
 * service fields are set once through the Lombok-generated constructor that Spring uses for
 * injection. Checked exceptions such as SQLException are declared and propagate out of the
 * handlers.
 */
package com.calvitra.nextgen.miscanalysis.controller;

import com.calvitra.archivestatus.exception.ArchiveStatusNotFoundException;
import com.calvitra.archivestatus.exception.ArchiveStatusValidationException;
import com.calvitra.exception.CSVReportException;
import com.calvitra.nextgen.exception.EntityArchiveLockedException;
import com.calvitra.nextgen.miscanalysis.domain.ArchiveMiscAnalysisRequest;
import com.calvitra.nextgen.miscanalysis.domain.CreateMiscAnalysisRequest;
import com.calvitra.nextgen.miscanalysis.domain.EditMiscAnalysisArchiveReasonRequest;
import com.calvitra.nextgen.miscanalysis.domain.MiscAnalysisResponse;
import com.calvitra.nextgen.miscanalysis.domain.MiscAnalysisSummaryDTO;
import com.calvitra.nextgen.miscanalysis.service.MiscAnalysisCsvExporterService;
import com.calvitra.nextgen.miscanalysis.service.MiscAnalysisService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.validation.Valid;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/nextgen/misc-analysis")
@AllArgsConstructor
@Slf4j
public class MiscAnalysisController {

    /**
     * Backs every endpoint except the CSV export; each handler makes exactly one call on it.
     */
    private final MiscAnalysisService miscAnalysisService;
    /**
     * Used only by exportCsv, which hands it the raw servlet request and response.
     */
    private final MiscAnalysisCsvExporterService miscAnalysisCsvExporterService;

    /**
     * Create a new misc analysis record.
     *
     * @param request MiscAnalysis details
     * @return 201 CREATED with the created entity
     */
    @PostMapping
    public ResponseEntity<MiscAnalysisResponse> create(@Valid @RequestBody CreateMiscAnalysisRequest request) throws SQLException {
        // @Valid makes Spring run bean validation on the body before this line, so a body that
        // breaks its constraints never reaches the service.
        MiscAnalysisResponse response = miscAnalysisService.create(request);
        return ResponseEntity.status(HttpStatus.CREATED).body(response);
    }

    /**
     * Fetch a high-level summary of miscellaneous analysis records.
     *
     * @return 200 OK with summary data
     */
    @GetMapping("/summary")
    public ResponseEntity<MiscAnalysisSummaryDTO> summary() {
        // Takes no input at all; whatever summarize() computes is returned unchanged with 200.
        return ResponseEntity.ok(miscAnalysisService.summarize());
    }

    /**
     * Fetch a list of miscellaneous analysis records.
     *
     * @param sortColumn   column name for sorting; defaults to {@code created_date}
     * @param sortOrder    sort direction ({@code ASC} or {@code DESC}); defaults to {@code DESC}
     * @param searchQuery  optional search query
     * @return 200 OK with a list of miscellaneous analysis records
     */
    @GetMapping("/list")
    public ResponseEntity<List<MiscAnalysisResponse>> list(
            @RequestParam(value = "sortColumn", required = false, defaultValue = "created_date") String sortColumn,
            @RequestParam(value = "sortOrder", required = false, defaultValue = "DESC") String sortOrder,
            @RequestParam(value = "search", required = false) String searchQuery
    ) throws SQLException {
        // sortColumn and sortOrder reach the service as raw strings. When the client omits them,
        // Spring substitutes created_date and DESC, so neither is null here, while searchQuery is
        // null whenever no search parameter is sent.
        List<MiscAnalysisResponse> responses = miscAnalysisService.list(sortColumn, sortOrder, searchQuery);
        return ResponseEntity.ok(responses);
    }

    /**
     * Get a single misc analysis by id.
     *
     * @param id misc analysis id
     * @return 200 OK with the entity
     */
    @GetMapping("/{id}")
    public ResponseEntity<MiscAnalysisResponse> getById(@PathVariable("id") Integer id) throws SQLException {
        // A non-numeric path id fails Spring's Integer conversion and never reaches this call.
        MiscAnalysisResponse response = miscAnalysisService.getById(id);
        return ResponseEntity.ok(response);
    }

    /**
     * Update an existing misc analysis by id.
     *
     * @param id      misc analysis id
     * @param request update details
     * @return 200 OK with the updated entity
     */
    @PutMapping("/{id}")
    public ResponseEntity<MiscAnalysisResponse> update(@PathVariable("id") Integer id,
                                           @Valid @RequestBody CreateMiscAnalysisRequest request) throws SQLException {
        // Update reuses CreateMiscAnalysisRequest, so create and update bodies are validated
        // against the same constraints; the record to change is chosen by the path id.
        MiscAnalysisResponse response = miscAnalysisService.update(id, request);
        return ResponseEntity.ok(response);
    }

    /**
     * Delete a misc analysis by id.
     *
     * @param id misc analysis id
     * @return 204 NO CONTENT
     */
    @DeleteMapping("/{id}")
    public ResponseEntity<Void> delete(@PathVariable("id") Integer id) {
        // Answers 204 with an empty body whenever the service call returns normally.
        miscAnalysisService.delete(id);
        return ResponseEntity.noContent().build();
    }

    /**
     * Link a document to a misc analysis record.
     *
     * @param miscAnalysisId misc analysis ID
     * @param documentId document ID to link
     * @return 201 CREATED
     */
    @PostMapping("/{id}/documents")
    public ResponseEntity<Void> linkDocument(
            @PathVariable("id") Integer miscAnalysisId,
            @RequestParam("documentId") Integer documentId
    ) {
        // documentId is a required query parameter, not a body field: POST
        // /api/nextgen/misc-analysis/5/documents?documentId=12 links document 12 to record 5 and
        // answers 201 with no body.
        miscAnalysisService.linkDocument(miscAnalysisId, documentId);
        return ResponseEntity.status(HttpStatus.CREATED).build();
    }

    /**
     * Unlink a document from a misc analysis record.
     *
     * @param miscAnalysisId misc analysis ID
     * @param documentId document ID to unlink
     * @return 204 NO CONTENT
     */
    @DeleteMapping("/{id}/documents/{documentId}")
    public ResponseEntity<Void> unlinkDocument(
            @PathVariable("id") Integer miscAnalysisId,
            @PathVariable("documentId") Integer documentId
    ) {
        // Unlike linking, both ids come from the path: DELETE
        // /api/nextgen/misc-analysis/5/documents/12 unlinks document 12 from record 5.
        miscAnalysisService.unlinkDocument(miscAnalysisId, documentId);
        return ResponseEntity.noContent().build();
    }

    /**
     * Get all document IDs linked to a misc analysis record.
     *
     * @param miscAnalysisId misc analysis ID
     * @return 200 OK with list of document IDs
     */
    @GetMapping("/{id}/documents")
    public ResponseEntity<List<Integer>> getDocumentIds(@PathVariable("id") Integer miscAnalysisId) {
        // Returns only the linked document ids, not document details.
        List<Integer> documentIds = miscAnalysisService.getDocumentIds(miscAnalysisId);
        return ResponseEntity.ok(documentIds);
    }

    /**
     * Archive a miscellaneous analysis import.
     *
     * @param id misc analysis ID
     * @param request optional archive request body containing archive status id and note
     * @return 204 NO CONTENT
     * @throws SQLException if a database error occurs
     * @throws EntityArchiveLockedException if the entity cannot be archived
     * @throws ArchiveStatusNotFoundException if the archive status id does not point to a valid status
     * @throws ArchiveStatusValidationException if the archive status or note is invalid
     */
    @PostMapping("/{id}/archive")
    public ResponseEntity<Void> archive(
            @PathVariable("id") Integer id,
            @RequestBody(required = false) ArchiveMiscAnalysisRequest request
    ) throws SQLException, EntityArchiveLockedException, ArchiveStatusNotFoundException, ArchiveStatusValidationException {
        // The body is optional (required = false), so a POST with no body gives request == null.
        // Both archive fields then become null instead of throwing a NullPointerException, and the
        // service receives (id, null, null).
        Integer archiveStatusId = request == null ? null : request.getArchiveStatusId();
        String archiveNote = request == null ? null : request.getArchiveNote();
        miscAnalysisService.archive(id, archiveStatusId, archiveNote);
        return ResponseEntity.noContent().build();
    }

    /**
     * Unarchive a previously archived miscellaneous analysis import.
     *
     * @param id misc analysis ID
     * @return 204 NO CONTENT
     * @throws SQLException if a database error occurs
     */
    @PostMapping("/{id}/unarchive")
    public ResponseEntity<Void> unarchive(@PathVariable("id") Integer id) throws SQLException {
        miscAnalysisService.unarchive(id);
        return ResponseEntity.noContent().build();
    }

    /**
     * Edit only the archive reason (status + note) for an already-archived miscellaneous analysis.
     *
     * @param id misc analysis ID
     * @param request archive reason request containing status id and note
     * @return 204 NO CONTENT
     * @throws ArchiveStatusNotFoundException if the archive status id does not point to a valid status
     * @throws ArchiveStatusValidationException if the archive status or note is invalid
     */
    @PutMapping("/{id}/archive-reason")
    public ResponseEntity<Void> editArchiveReason(
            @PathVariable("id") Integer id,
            @RequestBody EditMiscAnalysisArchiveReasonRequest request
    ) throws ArchiveStatusNotFoundException, ArchiveStatusValidationException {
        // This body keeps the default required = true, so Spring rejects a missing body before
        // this line and request is non-null here. Its status id and note are still forwarded as
        // they are, possibly null.
        miscAnalysisService.editArchiveReason(id, request.getArchiveStatusId(), request.getArchiveNote());
        return ResponseEntity.noContent().build();
    }

    /**
     * Fetch a list of archived miscellaneous analysis records.
     *
     * @param sortColumn   column name for sorting; defaults to {@code created_date}
     * @param sortOrder    sort direction ({@code ASC} or {@code DESC}); defaults to {@code DESC}
     * @param searchQuery  optional search query
     * @return 200 OK with a list of archived miscellaneous analysis records
     */
    @GetMapping("/archived")
    public ResponseEntity<List<MiscAnalysisResponse>> listArchived(
            @RequestParam(value = "sortColumn", required = false, defaultValue = "created_date") String sortColumn,
            @RequestParam(value = "sortOrder", required = false, defaultValue = "DESC") String sortOrder,
            @RequestParam(value = "search", required = false) String searchQuery
    ) throws SQLException {
        // Same defaults and null handling as list, but reads through listArchived.
        List<MiscAnalysisResponse> responses = miscAnalysisService.listArchived(sortColumn, sortOrder, searchQuery);
        return ResponseEntity.ok(responses);
    }

    /**
     * Exports miscellaneous analysis records as a csv file
     *
     * @param searchBy The search string in the search bar.
     * @param sortColumn The column to sort by.
     * @param sortOrder The direction to sort the column by.
     * @param request The HttpServletRequest
     * @param response The HttpServletResponse the csv file is written to
     */
    @GetMapping(value = {"/export/csv"})
    public void exportCsv(@RequestParam(value = "search", required = false) String searchBy,
                            @RequestParam(value = "sortColumn", required = false) String sortColumn,
                            @RequestParam(value = "sortOrder", required = false) String sortOrder,
                            HttpServletRequest request, HttpServletResponse response) throws IOException, CSVReportException {
        // Unlike list and listArchived, sortColumn and sortOrder have no defaults here, so null
        // reaches the exporter when they are omitted. The exporter writes the CSV straight into
        // response, which is why this handler returns void and builds no ResponseEntity.
        miscAnalysisCsvExporterService.exportCsv(searchBy, sortColumn, sortOrder, request, response);
    }
}
