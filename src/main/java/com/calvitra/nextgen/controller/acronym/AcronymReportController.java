/*
 * Exposes the HTTP endpoints for acronym reports that belong to one proposal, whose id comes from
 * the shared path prefix of every route. Each handler binds path, query and body values and hands
 * them to AcronymReportService, which does all the work; the controller only picks the response
 * status. Report creation and regeneration answer 202 Accepted with a job status rather than a
 * report. Edits follow a lock protocol: the lock endpoint sets the lock, and saving, completing or
 * the unlock endpoint releases it. Checked exceptions from the service propagate unchanged out of
 * the handlers.
 */
package com.calvitra.nextgen.controller.acronym;

import com.calvitra.docx.exception.GeneralAnnotatedDocException;
import com.calvitra.docx.exception.WordReportException;
import com.calvitra.nextgen.domain.enums.AcronymAnnotatedDocReportFilter;
import com.calvitra.nextgen.domain.enums.ReportStatus;
import com.calvitra.nextgen.dto.AcronymTableExportRequest;
import com.calvitra.nextgen.dto.AcronymUpdateRequest;
import com.calvitra.nextgen.dto.NextgenAcronymReport;
import com.calvitra.nextgen.dto.NextgenAcronymReportSummary;
import com.calvitra.nextgen.dto.RenameReportRequest;
import com.calvitra.nextgen.exception.AcronymReportChangedException;
import com.calvitra.nextgen.exception.AcronymReportViewChangedException;
import com.calvitra.nextgen.exception.LockedException;
import com.calvitra.nextgen.exception.ReportNameValidationException;
import com.calvitra.nextgen.exception.ReportNotFoundException;
import com.calvitra.nextgen.service.acronym.AcronymReportService;
import com.calvitra.response.JobStoreStatus;
import com.calvitra.styleguide.exception.StyleGuideEntityNotFoundException;
import com.calvitra.styleguide.exception.StyleGuideNotFoundException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.Valid;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import lombok.RequiredArgsConstructor;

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
@RequestMapping(value = "/nextgen/acronym/proposal/{proposalId}")
@RequiredArgsConstructor
public class AcronymReportController {

    /**
     * The only collaborator. Lombok's RequiredArgsConstructor builds a constructor for this final
     * field, so Spring injects the service through it.
     */
    private final AcronymReportService acronymReportService;

    @GetMapping(value = "/report/{reportId}")
    public ResponseEntity<NextgenAcronymReport> getAcronymReport(
            @PathVariable(value = "proposalId") Integer proposalId,
            @PathVariable(value = "reportId") Integer reportId
    ) throws SQLException, StyleGuideEntityNotFoundException, StyleGuideNotFoundException {

        // The report is loaded only when this check passes. On a mismatch the client gets 409
        // Conflict with an empty body, and getReport is never called.
        if (!acronymReportService.doesReportHashMatchCurrentIgnoreHash(proposalId, reportId)) {
            return ResponseEntity
                    .status(HttpStatus.CONFLICT)
                    .body(null);
        }

        NextgenAcronymReport nextgenAcronymReport = acronymReportService.getReport(proposalId, reportId);
        return ResponseEntity.ok(nextgenAcronymReport);
    }

    /**
     * Summaries for every report in the proposal, returned with 200 and no filtering here.
     */
    @GetMapping(value = "/reports")
    public ResponseEntity<List<NextgenAcronymReportSummary>> getAcronymReports(
            @PathVariable(value = "proposalId") Integer proposalId
    ) {
        return ResponseEntity.ok(acronymReportService.getReports(proposalId));
    }

    /**
     * Both nextgenDocumentId and reportName are required query parameters, so a request missing
     * either is rejected before this method runs.
     */
    @PostMapping
    public ResponseEntity<JobStoreStatus> createAcronymReport(
            @PathVariable(value = "proposalId") Integer proposalId,
            @RequestParam Integer nextgenDocumentId,
            @RequestParam String reportName,
            HttpServletRequest httpServletRequest
    ) throws ReportNameValidationException {

        // The untrimmed name is validated, with null as the third argument. A failure throws
        // ReportNameValidationException, and no creation job is started.
        acronymReportService.validateReportName(proposalId, reportName, null);

        // The name is trimmed only for creation. For example, " Draft " is validated as sent and
        // stored as "Draft".
        JobStoreStatus jobStoreStatus =
                acronymReportService.createAcronymReport(httpServletRequest, proposalId, nextgenDocumentId, reportName.trim());
        // 202 Accepted signals that the returned JobStoreStatus describes work that was started,
        // not a finished report.
        return ResponseEntity.accepted().body(jobStoreStatus);
    }


    /**
     * The new name is forwarded as received, with no trimming or validation in the controller.
     * Rejection and a missing report surface through the exceptions that renameAcronymReport
     * declares.
     */
    @PutMapping(path = "/report/{reportId}/name")
    public ResponseEntity<NextgenAcronymReport> renameReport(
            @PathVariable(value = "proposalId") Integer proposalId,
            @PathVariable(value = "reportId") Integer reportId,
            @RequestBody RenameReportRequest renameRequest
    ) throws ReportNameValidationException, ReportNotFoundException {
        NextgenAcronymReport updated = acronymReportService.renameAcronymReport(
                proposalId,
                reportId,
                renameRequest.getName());
        return ResponseEntity.ok(updated);
    }

    /**
     * Like creation, this returns 202 with a job status. LockedException can stop the
     * regeneration.
     */
    @PostMapping(value = "/report/{reportId}/regenerate")
    public ResponseEntity<JobStoreStatus> regenerateAcronymReport(
            @PathVariable(value = "proposalId") Integer proposalId,
            @PathVariable(value = "reportId") Integer reportId,
            HttpServletRequest httpServletRequest) throws LockedException {
        JobStoreStatus jobStoreStatus =
                acronymReportService.regenerateAcronymReport(httpServletRequest, proposalId, reportId);
        return ResponseEntity.accepted().body(jobStoreStatus);
    }

    /**
     * The lock is taken through a GET request, with true passed to the same service method that
     * unlock uses. reportId is declared before proposalId, but binding is by path variable name,
     * so parameter order has no effect.
     */
    @GetMapping(path = "/report/{reportId}/lock")
    public ResponseEntity<String> lockReport(
            @PathVariable(value = "reportId") Integer reportId,
            @PathVariable(value = "proposalId") Integer proposalId
    ) throws SQLException, LockedException {
        acronymReportService.updateAcronymReportLock(proposalId, reportId, true);
        return ResponseEntity.ok().build();
    }

    /**
     * This releases the lock explicitly, for a client that leaves editing without saving or
     * completing.
     */
    @GetMapping(path = "/report/{reportId}/unlock")
    public ResponseEntity<String> unlockReport(
            @PathVariable(value = "reportId") Integer reportId,
            @PathVariable(value = "proposalId") Integer proposalId
    ) throws SQLException, LockedException {
        acronymReportService.updateAcronymReportLock(proposalId, reportId, false);
        return ResponseEntity.ok().build();
    }

    /**
     * The edits are stored with status IN_PROGRESS, and only then is the lock released.
     */
    @PutMapping(path = "/report/{reportId}/save")
    public ResponseEntity<NextgenAcronymReport> saveReport(
            @PathVariable(value = "reportId") Integer reportId,
            @PathVariable(value = "proposalId") Integer proposalId,
            @RequestBody AcronymUpdateRequest request)
            throws SQLException, LockedException, AcronymReportViewChangedException {
        NextgenAcronymReport nextgenAcronymReport =
                acronymReportService.updateAcronymReport(proposalId, reportId, request,
                        ReportStatus.IN_PROGRESS);
        // Unlocking runs only after updateAcronymReport returns normally. If the update throws,
        // for example AcronymReportViewChangedException, this line is skipped and the report stays
        // locked.
        acronymReportService.updateAcronymReportLock(proposalId, reportId, false);
        return ResponseEntity.ok(nextgenAcronymReport);
    }


    /**
     * This handler is identical to saveReport except for the status it stores, COMPLETE. The lock
     * is likewise released only when the update succeeds.
     */
    @PutMapping(path = "/report/{reportId}/complete")
    public ResponseEntity<NextgenAcronymReport> completeReport(
            @PathVariable(value = "reportId") Integer reportId,
            @PathVariable(value = "proposalId") Integer proposalId,
            @RequestBody AcronymUpdateRequest request)
            throws SQLException, LockedException, AcronymReportViewChangedException {
        NextgenAcronymReport nextgenAcronymReport =
                acronymReportService.updateAcronymReport(proposalId, reportId, request,
                        ReportStatus.COMPLETE);
        acronymReportService.updateAcronymReportLock(proposalId, reportId, false);
        return ResponseEntity.ok(nextgenAcronymReport);
    }

    /**
     * The whole deletion happens in the service, and LockedException can block it. Success returns
     * 200 with no body.
     */
    @DeleteMapping(path = "/report/{reportId}")
    public ResponseEntity<String> deleteReport(
            @PathVariable(value = "proposalId") Integer proposalId,
            @PathVariable(value = "reportId") Integer reportId
    ) throws SQLException, LockedException {

        acronymReportService.deleteAcronymReport(proposalId, reportId);
        return ResponseEntity.ok().build();
    }


    /**
     * The export comes back from the service as a String and is sent as the 200 body unchanged.
     */
    @GetMapping(path = "/report/{reportId}/excel")
    public ResponseEntity<String> exportToExcel(
            @PathVariable(value = "proposalId") Integer proposalId,
            @PathVariable(value = "reportId") Integer reportId
    ) {
        String reportData = acronymReportService.exportReportToExcel(proposalId, reportId);
        return ResponseEntity.ok(reportData);

    }

    /**
     * filters is optional. When the query parameter is absent, Spring passes null, so the service
     * receives null rather than an empty list.
     */
    @GetMapping(path = "/report/{reportId}/docx")
    public ResponseEntity<String> exportToAnnotatedDoc(
            @PathVariable(value = "proposalId") Integer proposalId,
            @PathVariable(value = "reportId") Integer reportId,
            @RequestParam(required = false) List<AcronymAnnotatedDocReportFilter> filters)
            throws SQLException, GeneralAnnotatedDocException, IOException {

        String data = acronymReportService.exportReportToAnnotatedDoc(proposalId, reportId, filters);
        return ResponseEntity.ok(data);
    }

    @PostMapping(path = "/report/{reportId}/table-docx")
    public ResponseEntity<String> exportTableToWord(
            @PathVariable(value = "proposalId") Integer proposalId,
            @PathVariable(value = "reportId") Integer reportId,
            @Valid @RequestBody AcronymTableExportRequest exportRequest)
            throws WordReportException, ReportNotFoundException, AcronymReportChangedException {

        String data = acronymReportService.exportReportTableToWord(proposalId, reportId,
                exportRequest.getAcronyms());
        return ResponseEntity.ok(data);
    }

}
