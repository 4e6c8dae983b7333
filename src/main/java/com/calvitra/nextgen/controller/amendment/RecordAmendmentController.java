/*
 * The compare reports of an opportunity, proposal or misc analysis, given by the {id} path segment,
 * as AmendmentContractController serves them for contracts: each endpoint first checks that the
 * record is in the caller's workspace, then hands the request to the record's
 * RecordAmendmentService. Creating a report and the Excel jobs answer 202 with the started job; the
 * export writes the workbook into the response. Subclasses give the route, the service, the record
 * type and the Intercom event of a new report.
 */
package com.calvitra.nextgen.controller.amendment;

import com.calvitra.common.ContextManagerService;
import com.calvitra.intercom.enums.IntercomEvents;
import com.calvitra.nextgen.domain.ComparedParagraphUpdateDTO;
import com.calvitra.nextgen.domain.enums.EntityTypeEnum;
import com.calvitra.nextgen.domain.enums.ReportStatus;
import com.calvitra.nextgen.dto.CompareReport;
import com.calvitra.nextgen.dto.CompareReportReview;
import com.calvitra.nextgen.dto.CompareReportSummary;
import com.calvitra.nextgen.dto.RenameReportRequest;
import com.calvitra.nextgen.exception.LockedException;
import com.calvitra.nextgen.exception.ReportException;
import com.calvitra.nextgen.exception.ReportNameValidationException;
import com.calvitra.nextgen.exception.ReportNotFoundException;
import com.calvitra.nextgen.service.NextgenEntityManager;
import com.calvitra.nextgen.service.amendment.RecordAmendmentService;
import com.calvitra.response.JobStoreStatus;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;
import java.util.List;

import lombok.AllArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Lombok's all-args constructor takes service, entityType, intercomEvent, nextgenEntityManager and
 * contextManagerService in that order. The class is abstract and carries no route, so its handlers
 * are served only through annotated subclasses.
 */
@AllArgsConstructor
public abstract class RecordAmendmentController {

    /**
     * One service per record type. Every handler calls validateNextgenEntityAccess before it
     * reaches this service.
     */
    private final RecordAmendmentService service;
    /**
     * Tells validateNextgenEntityAccess which kind of record the {id} names, so an opportunity id
     * is not checked as a proposal.
     */
    private final EntityTypeEnum entityType;
    /**
     * Used only by report creation and the Excel compare job; the other endpoints never pass it.
     */
    private final IntercomEvents intercomEvent;
    private final NextgenEntityManager nextgenEntityManager;
    private final ContextManagerService contextManagerService;

    /**
     * Steps run in order: read the context, check record access, validate the name, start the job.
     * A failed check stops the request before any job starts. The 202 body is the status of a
     * started job, not a finished report.
     */
    @PostMapping("/compare-reports")
    public ResponseEntity<JobStoreStatus> report(@PathVariable("id") Integer entityId,
                                                 @RequestParam Integer originalDocumentId,
                                                 @RequestParam Integer revisedDocumentId,
                                                 @RequestParam String reportName,
                                                 HttpServletRequest request) throws Exception {
        var workspaceId = contextManagerService.getContext().getWorkspaceId();
        var username = contextManagerService.getContext().getUsername();
        nextgenEntityManager.validateNextgenEntityAccess(workspaceId, entityId, entityType);
        // The name is validated as sent but stored trimmed. A name sent as "  Q3  " is checked as
        // "  Q3  " and created as "Q3".
        service.validateReportName(entityId, workspaceId, reportName, null);
        return ResponseEntity.accepted().body(service.createCompareReport(request, username, workspaceId, entityId,
            originalDocumentId, revisedDocumentId, reportName.trim(), intercomEvent));
    }

    /**
     * No validateReportName call runs here, unlike creation. The new name goes to renameReport
     * untrimmed, and the service receives only the record and report ids, not the workspace.
     */
    @PutMapping("/compare-reports/{reportId}/name")
    public ResponseEntity<CompareReport> renameReport(@PathVariable("id") Integer entityId,
                                                      @PathVariable("reportId") Integer reportId,
                                                      @RequestBody RenameReportRequest renameRequest)
        throws SQLException, ReportNameValidationException, ReportNotFoundException {
        nextgenEntityManager.validateNextgenEntityAccess(contextManagerService.getContext().getWorkspaceId(), entityId, entityType);
        return ResponseEntity.ok(service.renameReport(entityId, reportId, renameRequest.getName()));
    }

    /**
     * Follows the same order as report creation (access check, name check, trim), but starts an
     * Excel compare job. It also answers 202 with the job status.
     */
    @PostMapping("/compare-excel")
    public ResponseEntity<JobStoreStatus> startCreateCompareExcelJob(@PathVariable("id") Integer entityId,
                                                                     @RequestParam Integer originalDocumentId,
                                                                     @RequestParam Integer revisedDocumentId,
                                                                     @RequestParam String reportName,
                                                                     HttpServletRequest request) throws Exception {
        var workspaceId = contextManagerService.getContext().getWorkspaceId();
        var username = contextManagerService.getContext().getUsername();
        nextgenEntityManager.validateNextgenEntityAccess(workspaceId, entityId, entityType);
        service.validateReportName(entityId, workspaceId, reportName, null);
        return ResponseEntity.accepted().body(service.startCreateExcelCompareJob(request, username, workspaceId, entityId,
            originalDocumentId, revisedDocumentId, reportName.trim(), intercomEvent));
    }

    /**
     * A GET that starts a job and answers 202. It works on an existing reportId, so no name is
     * checked.
     */
    @GetMapping("/compare-excel/{reportId}")
    public ResponseEntity<JobStoreStatus> startExportCompareExcelJob(@PathVariable("id") Integer entityId,
                                                                     @PathVariable("reportId") Integer reportId,
                                                                     HttpServletRequest request) throws Exception {
        var workspaceId = contextManagerService.getContext().getWorkspaceId();
        var username = contextManagerService.getContext().getUsername();
        nextgenEntityManager.validateNextgenEntityAccess(workspaceId, entityId, entityType);
        return ResponseEntity.accepted().body(service.startExportCompareExcelJob(request, username, workspaceId, entityId, reportId));
    }

    /**
     * Only the record id reaches getReports. Access to the workspace has already been settled by
     * the check above.
     */
    @GetMapping("/compare-reports")
    public ResponseEntity<List<CompareReportSummary>> reports(@PathVariable("id") Integer entityId) throws SQLException {
        nextgenEntityManager.validateNextgenEntityAccess(contextManagerService.getContext().getWorkspaceId(), entityId, entityType);
        return ResponseEntity.ok(service.getReports(entityId));
    }

    /**
     * Reads one report of the record. Both ids go to the service, so a report belonging to another
     * record is the service's concern.
     */
    @GetMapping("/compare-reports/{reportId}")
    public ResponseEntity<CompareReport> report(@PathVariable("id") Integer entityId,
                                                @PathVariable("reportId") Integer reportId) throws SQLException {
        nextgenEntityManager.validateNextgenEntityAccess(contextManagerService.getContext().getWorkspaceId(), entityId, entityType);
        return ResponseEntity.ok(service.getReport(entityId, reportId));
    }

    /**
     * Any LockedException from removeReport propagates unchanged, so this endpoint does not answer
     * 200 in that case.
     */
    @DeleteMapping("/compare-reports/{reportId}")
    public ResponseEntity<String> remove(@PathVariable("id") Integer entityId,
                                         @PathVariable("reportId") Integer reportId) throws SQLException, LockedException {
        nextgenEntityManager.validateNextgenEntityAccess(contextManagerService.getContext().getWorkspaceId(), entityId, entityType);
        service.removeReport(entityId, reportId);
        return ResponseEntity.ok().build();
    }

    /**
     * The sheet and paragraph indexes are handed to the service as given. The controller checks no
     * range.
     */
    @PutMapping("/compare-reports/{reportId}/sheet/{sheetIndex}/paragraph/{paragraphIndex}")
    public ResponseEntity<Void> updateReportComparedParagraph(@PathVariable("id") Integer entityId,
                                                              @PathVariable("reportId") Integer reportId,
                                                              @PathVariable("sheetIndex") Integer sheetIndex,
                                                              @PathVariable("paragraphIndex") Integer paragraphIndex,
                                                              @RequestBody ComparedParagraphUpdateDTO comparedParagraphInfo)
        throws SQLException {
        nextgenEntityManager.validateNextgenEntityAccess(contextManagerService.getContext().getWorkspaceId(), entityId, entityType);
        service.updateReportComparedParagraph(entityId, reportId, sheetIndex, paragraphIndex, comparedParagraphInfo);
        return ResponseEntity.ok().build();
    }

    /**
     * A non-annotated enum argument is bound as an optional request parameter named "status", as
     * in ?status=COMPLETE. If that parameter is absent, null reaches updateReportStatus.
     */
    @PutMapping("/compare-reports/{reportId}/status")
    public ResponseEntity<Void> updateReportStatus(@PathVariable("id") Integer entityId,
                                                   @PathVariable("reportId") Integer reportId,
                                                   ReportStatus status) throws SQLException {
        nextgenEntityManager.validateNextgenEntityAccess(contextManagerService.getContext().getWorkspaceId(), entityId, entityType);
        service.updateReportStatus(entityId, reportId, status);
        return ResponseEntity.ok().build();
    }

    /**
     * Returns void because the service writes the workbook straight into the servlet response. The
     * username and workspace are read here and passed along with the ids.
     */
    @GetMapping("/compare-reports/{reportId}/export")
    public void generateReport(@PathVariable("id") Integer entityId,
                               @PathVariable("reportId") Integer reportId,
                               HttpServletResponse httpServletResponse) throws Exception {
        var workspaceId = contextManagerService.getContext().getWorkspaceId();
        var username = contextManagerService.getContext().getUsername();
        nextgenEntityManager.validateNextgenEntityAccess(workspaceId, entityId, entityType);
        service.exportCompareReport(username, workspaceId, entityId, reportId, httpServletResponse);
    }

    /**
     * The path variables are declared report first, and lockReport takes (reportId, entityId,
     * flag). This is the reverse of the entity-first order used in the other service calls.
     */
    @GetMapping(path = "/compare-reports/{reportId}/lock")
    public ResponseEntity<String> lockReport(@PathVariable("reportId") Integer reportId,
                                             @PathVariable("id") Integer entityId) throws SQLException, LockedException {
        nextgenEntityManager.validateNextgenEntityAccess(contextManagerService.getContext().getWorkspaceId(), entityId, entityType);
        service.lockReport(reportId, entityId, true);
        return ResponseEntity.ok().build();
    }

    /**
     * Same call as locking with false as the flag. A LockedException from the service propagates
     * here as well.
     */
    @GetMapping(path = "/compare-reports/{reportId}/unlock")
    public ResponseEntity<String> unlockReport(@PathVariable("reportId") Integer reportId,
                                               @PathVariable("id") Integer entityId) throws SQLException, LockedException {
        nextgenEntityManager.validateNextgenEntityAccess(contextManagerService.getContext().getWorkspaceId(), entityId, entityType);
        service.lockReport(reportId, entityId, false);
        return ResponseEntity.ok().build();
    }

    /**
     * The save and complete endpoints differ only in the status passed: this one stores the review
     * as IN_PROGRESS.
     */
    @PutMapping("/compare-reports/{reportId}/save")
    public ResponseEntity<Void> saveReview(@PathVariable("id") Integer entityId,
                                           @PathVariable("reportId") Integer reportId,
                                           @RequestBody CompareReportReview reviewDTO)
        throws SQLException, ReportException, LockedException {
        nextgenEntityManager.validateNextgenEntityAccess(contextManagerService.getContext().getWorkspaceId(), entityId, entityType);
        service.saveReview(entityId, reportId, reviewDTO, ReportStatus.IN_PROGRESS);
        return ResponseEntity.ok().build();
    }

    /**
     * Same call as saving, but marks the review COMPLETE.
     */
    @PutMapping("/compare-reports/{reportId}/complete")
    public ResponseEntity<Void> completeReview(@PathVariable("id") Integer entityId,
                                               @PathVariable("reportId") Integer reportId,
                                               @RequestBody CompareReportReview reviewDTO)
        throws SQLException, ReportException, LockedException {
        nextgenEntityManager.validateNextgenEntityAccess(contextManagerService.getContext().getWorkspaceId(), entityId, entityType);
        service.saveReview(entityId, reportId, reviewDTO, ReportStatus.COMPLETE);
        return ResponseEntity.ok().build();
    }
}
