/*
 * Exposes REST endpoints for acronym reports that belong to one misc analysis, with every path
 * starting under the analysis id. Each handler unpacks path, query and body values and delegates
 * to MiscAnalysisAcronymReportService. The service's checked exceptions pass straight out to
 * Spring's error handling. Creation and regeneration answer 202 Accepted with a JobStoreStatus.
 * Edits go through an explicit lock: callers lock a report, then save or complete it, and those
 * two endpoints release the lock after a successful update.
 */
package com.calvitra.nextgen.miscanalysis.controller;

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
import com.calvitra.nextgen.miscanalysis.service.MiscAnalysisAcronymReportService;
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
@RequiredArgsConstructor
@RequestMapping("/nextgen/acronym/misc-analysis/{miscAnalysisId}")
public class MiscAnalysisAcronymReportController {

    // CRUD operations
    private final MiscAnalysisAcronymReportService miscAnalysisAcronymReportService;

    /**
     * A failed hash check answers 409 Conflict with an empty body before the report is loaded, so
     * a caller gets either the current report or nothing.
     */
    @GetMapping("/report/{reportId}")
    public ResponseEntity<NextgenAcronymReport> getAcronymReport(
            @PathVariable("miscAnalysisId") Integer miscAnalysisId,
            @PathVariable("reportId") Integer acronymReportId)
            throws SQLException, StyleGuideEntityNotFoundException, StyleGuideNotFoundException {

        if (!miscAnalysisAcronymReportService.doesReportHashMatchCurrentIgnoreHash(miscAnalysisId, acronymReportId)) {
            return ResponseEntity.status(HttpStatus.CONFLICT).body(null);
        }

        NextgenAcronymReport report = miscAnalysisAcronymReportService.getReport(miscAnalysisId, acronymReportId);
        return ResponseEntity.ok(report);
    }

    /**
     * Lists summaries for every report of the analysis, with no hash check, unlike the
     * single-report read.
     */
    @GetMapping("/reports")
    public ResponseEntity<List<NextgenAcronymReportSummary>> getAcronymReports(
            @PathVariable("miscAnalysisId") Integer miscAnalysisId) {

        return ResponseEntity.ok(miscAnalysisAcronymReportService.getReports(miscAnalysisId));
    }

    @PostMapping
    public ResponseEntity<JobStoreStatus> createAcronymReport(
            @PathVariable("miscAnalysisId") Integer miscAnalysisId,
            @RequestParam Integer nextgenDocumentId,
            @RequestParam String reportName,
            HttpServletRequest request) throws ReportNameValidationException {

        // The name is validated before any job starts, so a ReportNameValidationException leaves
        // nothing created. Validation sees the raw name, while the trimmed name is what gets
        // passed on.
        miscAnalysisAcronymReportService.validateReportName(miscAnalysisId, reportName, null);
        JobStoreStatus status = miscAnalysisAcronymReportService.createAcronymReport(request, miscAnalysisId, nextgenDocumentId, reportName.trim());
        return ResponseEntity.accepted().body(status);
    }

    // Update name for report
    @PutMapping(path = "/report/{reportId}/name")
    public ResponseEntity<NextgenAcronymReport> renameReport(
            @PathVariable("miscAnalysisId") Integer miscAnalysisId,
            @PathVariable("reportId") Integer acronymReportId,
            @RequestBody RenameReportRequest renameRequest)
            throws ReportNameValidationException, ReportNotFoundException {

        // The name is passed on untrimmed. Name checks and the missing-report case are left to the
        // service, which may throw ReportNameValidationException or ReportNotFoundException.
        NextgenAcronymReport updated = miscAnalysisAcronymReportService.renameAcronymReport(miscAnalysisId, acronymReportId, renameRequest.getName());
        return ResponseEntity.ok(updated);
    }

    @PostMapping("/report/{reportId}/regenerate")
    public ResponseEntity<JobStoreStatus> regenerateAcronymReport(
            @PathVariable("miscAnalysisId") Integer miscAnalysisId,
            @PathVariable("reportId") Integer acronymReportId, HttpServletRequest request)
            throws LockedException {

        // Regeneration can be refused with LockedException. On success the caller gets 202
        // Accepted with the job status, not the rebuilt report.
        JobStoreStatus status = miscAnalysisAcronymReportService.regenerateAcronymReport(request, miscAnalysisId, acronymReportId);
        return ResponseEntity.accepted().body(status);
    }

    // lock, unlock
    @GetMapping(path = "/report/{reportId}/lock")
    public ResponseEntity<String> lockReport(
            @PathVariable("reportId") Integer id,
            @PathVariable("miscAnalysisId") Integer miscAnalysisId)
            throws SQLException, LockedException {

        // This GET changes state: it asks the service to take the lock for this report, and the
        // service may throw LockedException. Path variables bind by name, so their order here can
        // differ from the other handlers.
        miscAnalysisAcronymReportService.updateAcronymReportLock(miscAnalysisId, id, true);
        return ResponseEntity.ok().build();
    }

    @GetMapping(path = "/report/{reportId}/unlock")
    public ResponseEntity<String> unlockReport(
            @PathVariable("reportId") Integer id,
            @PathVariable("miscAnalysisId") Integer miscAnalysisId)
            throws SQLException, LockedException {

        // Same service call as lockReport but with false, which releases the lock. The body is
        // empty on success.
        miscAnalysisAcronymReportService.updateAcronymReportLock(miscAnalysisId, id, false);
        return ResponseEntity.ok().build();
    }

    // Update report (both autosave and complete), then release its lock
    @PutMapping(path = "/report/{reportId}/save")
    public ResponseEntity<NextgenAcronymReport> saveReport(
            @PathVariable("reportId") Integer id,
            @PathVariable("miscAnalysisId") Integer miscAnalysisId,
            @RequestBody AcronymUpdateRequest request)
            throws SQLException, LockedException, AcronymReportViewChangedException {

        // The update runs first with IN_PROGRESS status. If it throws, for example
        // AcronymReportViewChangedException, the unlock on the next line is skipped and the lock
        // stays as it was.
        NextgenAcronymReport report = miscAnalysisAcronymReportService.updateAcronymReport(miscAnalysisId, id, request, ReportStatus.IN_PROGRESS);
        miscAnalysisAcronymReportService.updateAcronymReportLock(miscAnalysisId, id, false);
        return ResponseEntity.ok(report);
    }

    @PutMapping(path = "/report/{reportId}/complete")
    public ResponseEntity<NextgenAcronymReport> completeReport(
            @PathVariable("reportId") Integer id, @PathVariable("miscAnalysisId") Integer miscAnalysisId,
            @RequestBody AcronymUpdateRequest request)
            throws SQLException, LockedException, AcronymReportViewChangedException {

        // Identical to save apart from marking the report COMPLETE. The lock is released only
        // after the update succeeds.
        NextgenAcronymReport report = miscAnalysisAcronymReportService.updateAcronymReport(miscAnalysisId, id, request, ReportStatus.COMPLETE);
        miscAnalysisAcronymReportService.updateAcronymReportLock(miscAnalysisId, id, false);
        return ResponseEntity.ok(report);
    }

    @DeleteMapping(path = "/report/{reportId}")
    public ResponseEntity<String> deleteReport(
            @PathVariable("miscAnalysisId") Integer miscAnalysisId,
            @PathVariable("reportId") Integer id)
            throws SQLException, LockedException {

        // Deletion may be refused with LockedException. Success returns 200 with an empty body.
        miscAnalysisAcronymReportService.deleteAcronymReport(miscAnalysisId, id);
        return ResponseEntity.ok().build();
    }

    // REPORTS

    // Generate Excel report
    @GetMapping(path = "/report/{reportId}/excel")
    public ResponseEntity<String> exportToExcel(
            @PathVariable("miscAnalysisId") Integer miscAnalysisId,
            @PathVariable("reportId") Integer acronymReportId) {

        // No lock or hash check is made before exporting, and the service's string result becomes
        // the 200 body.
        return ResponseEntity.ok(miscAnalysisAcronymReportService.exportReportToExcel(miscAnalysisId, acronymReportId));
    }

    // generate docx acronym report file
    @GetMapping(path = "/report/{reportId}/docx")
    public ResponseEntity<String> exportToAnnotatedDoc(
            @PathVariable("miscAnalysisId") Integer miscAnalysisId,
            @PathVariable("reportId") Integer acronymReportId,
            @RequestParam(required = false) List<AcronymAnnotatedDocReportFilter> filters)
            throws SQLException, GeneralAnnotatedDocException, IOException {

        // filters is optional, so it reaches the service as null when the query parameter is
        // absent. Spring converts each value to an AcronymAnnotatedDocReportFilter by constant
        // name and rejects unknown names with 400.
        return ResponseEntity.ok(miscAnalysisAcronymReportService.exportReportToAnnotatedDoc(miscAnalysisId, acronymReportId, filters));
    }

    // Export Word table: Generate docx table from the requested acronyms
    @PostMapping(path = "/report/{reportId}/table-docx")
    public ResponseEntity<String> exportTableToWord(
            @PathVariable("miscAnalysisId") Integer miscAnalysisId,
            @PathVariable("reportId") Integer acronymReportId,
            @Valid @RequestBody AcronymTableExportRequest exportRequest)
            throws WordReportException, ReportNotFoundException, AcronymReportChangedException {

        // @Valid makes Spring check the body's constraints before this runs and answer 400 on
        // failure. Only the acronym list from the request is handed to the service.
        return ResponseEntity.ok(miscAnalysisAcronymReportService.exportReportTableToWord(miscAnalysisId, acronymReportId, exportRequest.getAcronyms()));
    }
}
