/*
 * Exposes REST endpoints for compare reports that belong to a single contract, given by the {id}
 * path segment, and passes each request on to AmendmentContractService. Every endpoint first reads
 * the workspace from the request context and calls validateNextgenEntityAccess for the contract as
 * a CONTRACT entity before it touches the service, so a failed check stops the request before any
 * report is read or changed. The endpoints that create or export asynchronously return 202 with a
 * JobStoreStatus for the started job. The rest return 200, except the export endpoint, which
 * writes straight into the servlet response.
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
import com.calvitra.nextgen.service.amendment.AmendmentContractService;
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
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/nextgen/amendments/contract/{id}")
@AllArgsConstructor
public class AmendmentContractController {

    /**
     * All report creation, lookup, editing, locking and export is delegated to this service. The
     * controller adds only the access check and the choice of arguments.
     */
    private final AmendmentContractService amendmentContractService;
    /**
     * Used in every endpoint to confirm the contract belongs to the caller's workspace before the
     * service is called.
     */
    private final NextgenEntityManager nextgenEntityManager;
    /**
     * Provides the per-request workspace id and username.
     */
    private final ContextManagerService contextManagerService;

    /**
     * Starts building a compare report from two documents of the contract. The call returns 202 as
     * soon as the job is created, not when the report is finished.
     */
    @PostMapping("/compare-reports")
    public ResponseEntity<JobStoreStatus> report(
            @PathVariable("id") Integer contractId,
            @RequestParam Integer originalDocumentId,
            @RequestParam Integer revisedDocumentId,
            @RequestParam String reportName,
            HttpServletRequest request) throws Exception {
        var workspaceId = contextManagerService.getContext().getWorkspaceId();
        var username = contextManagerService.getContext().getUsername();
        nextgenEntityManager.validateNextgenEntityAccess(workspaceId, contractId, EntityTypeEnum.CONTRACT);

        // The name is checked before any job is created, so an invalid name never starts work. The
        // check receives the name as sent, while the service receives the trimmed form at the next
        // step.
        this.amendmentContractService.validateReportName(contractId, workspaceId, reportName, null);

        // The request, the username and the AMENDMENT_HANDLING_CONTRACT event are passed along
        // with the document ids. The contract and amendment endpoints share this service, and
        // these arguments tell it which flow is running.
        var jobStoreStatus = this.amendmentContractService.createCompareReport(request,
                username,
                workspaceId,
                contractId,
                originalDocumentId,
                revisedDocumentId,
                reportName.trim(),
                IntercomEvents.AMENDMENT_HANDLING_CONTRACT);

        return ResponseEntity.accepted()
                .body(jobStoreStatus);
    }

    /**
     * Renames an existing report. Unlike the create endpoints, this path does no name check or
     * trim here, so any name validation is left to renameContractReport, which declares
     * ReportNameValidationException and ReportNotFoundException.
     */
    @PutMapping("/compare-reports/{reportId}/name")
    public ResponseEntity<CompareReport> renameReport(
            @PathVariable("id") Integer contractId,
            @PathVariable("reportId") Integer reportId,
            @RequestBody RenameReportRequest renameRequest) throws SQLException, ReportNameValidationException, ReportNotFoundException {
        var workspaceId = contextManagerService.getContext().getWorkspaceId();
        nextgenEntityManager.validateNextgenEntityAccess(workspaceId, contractId, EntityTypeEnum.CONTRACT);

        CompareReport updated = this.amendmentContractService.renameContractReport(
                contractId, reportId, renameRequest.getName());

        return ResponseEntity.ok(updated);
    }
    /**
     * Works like the compare-report creation above, with the same name check and trim, but starts
     * a job that produces an Excel comparison.
     */
    @PostMapping("/compare-excel")
    public ResponseEntity<JobStoreStatus> startCreateCompareExcelJob(
            @PathVariable("id") Integer contractId,
            @RequestParam Integer originalDocumentId,
            @RequestParam Integer revisedDocumentId,
            @RequestParam String reportName,
            HttpServletRequest request) throws Exception {
        var workspaceId = contextManagerService.getContext().getWorkspaceId();
        var username = contextManagerService.getContext().getUsername();
        nextgenEntityManager.validateNextgenEntityAccess(workspaceId, contractId, EntityTypeEnum.CONTRACT);

        this.amendmentContractService.validateReportName(contractId, workspaceId, reportName, null);

        var jobStatus = this.amendmentContractService.startCreateExcelCompareJob(
                request,
                username,
                workspaceId,
                contractId,
                originalDocumentId,
                revisedDocumentId,
                reportName.trim(),
                IntercomEvents.AMENDMENT_HANDLING_CONTRACT
        );

        return ResponseEntity.accepted().body(jobStatus);
    }

    /**
     * Although mapped to GET, this starts an asynchronous export job for an existing report and
     * returns 202 with the job status instead of the file.
     */
    @GetMapping("/compare-excel/{reportId}")
    public ResponseEntity<JobStoreStatus> startExportCompareExcelJob(
            @PathVariable("id") Integer contractId,
            @PathVariable("reportId") Integer reportId,
            HttpServletRequest request) throws Exception {
        var workspaceId = contextManagerService.getContext().getWorkspaceId();
        var username = contextManagerService.getContext().getUsername();
        nextgenEntityManager.validateNextgenEntityAccess(workspaceId, contractId, EntityTypeEnum.CONTRACT);

        var jobStatus = this.amendmentContractService.startExportCompareExcelJob(
                request,
                username,
                workspaceId,
                contractId,
                reportId
        );

        return ResponseEntity.accepted().body(jobStatus);
    }

    /**
     * Lists summaries of every compare report for the contract, filtered only by contract id once
     * access has been confirmed.
     */
    @GetMapping("/compare-reports")
    public ResponseEntity<List<CompareReportSummary>> reports(
            @PathVariable("id") Integer contractId) throws SQLException {
        var workspaceId = contextManagerService.getContext().getWorkspaceId();
        nextgenEntityManager.validateNextgenEntityAccess(workspaceId, contractId, EntityTypeEnum.CONTRACT);

        return ResponseEntity.ok()
                .body(this.amendmentContractService.getReports(contractId));
    }

    /**
     * Returns one full report. The service gets both ids, so a report id that belongs to another
     * contract is resolved by the service, not by this controller.
     */
    @GetMapping("/compare-reports/{reportId}")
    public ResponseEntity<CompareReport> report(
            @PathVariable("id") Integer contractId,
            @PathVariable("reportId") Integer reportId) throws SQLException {
        var workspaceId = contextManagerService.getContext().getWorkspaceId();
        nextgenEntityManager.validateNextgenEntityAccess(workspaceId, contractId, EntityTypeEnum.CONTRACT);

        return ResponseEntity.ok()
                .body(this.amendmentContractService.getReport(contractId, reportId));
    }

    /**
     * Deletes the report. The method declares LockedException, which the service may throw when
     * the report is locked, so the delete does not happen.
     */
    @DeleteMapping("/compare-reports/{reportId}")
    public ResponseEntity<String> remove(
            @PathVariable("id") Integer contractId,
            @PathVariable("reportId") Integer reportId) throws SQLException, LockedException {
        var workspaceId = contextManagerService.getContext().getWorkspaceId();
        nextgenEntityManager.validateNextgenEntityAccess(workspaceId, contractId, EntityTypeEnum.CONTRACT);

        this.amendmentContractService.removeReport(contractId, reportId);

        return ResponseEntity.ok().build();
    }

    /**
     * Updates a single compared paragraph, addressed by its sheet index and paragraph index within
     * the report. The indexes are passed through unchecked.
     */
    @PutMapping("/compare-reports/{reportId}/sheet/{sheetIndex}/paragraph/{paragraphIndex}")
    public ResponseEntity<Void> updateReportComparedParagraph(
            @PathVariable("id") Integer contractId,
            @PathVariable("reportId") Integer reportId,
            @PathVariable("sheetIndex") Integer sheetIndex,
            @PathVariable("paragraphIndex") Integer paragraphIndex,
            @RequestBody ComparedParagraphUpdateDTO comparedParagraphInfo) throws SQLException {

        var workspaceId = contextManagerService.getContext().getWorkspaceId();
        nextgenEntityManager.validateNextgenEntityAccess(workspaceId, contractId, EntityTypeEnum.CONTRACT);

        this.amendmentContractService.updateReportComparedParagraph(contractId,
                reportId,
                sheetIndex,
                paragraphIndex,
                comparedParagraphInfo);

        return ResponseEntity.ok().build();
    }

    /**
     * The status parameter has no annotation. Because ReportStatus is an enum, Spring binds it
     * from a request parameter named status that is not required, so it may reach the service as
     * null.
     */
    @PutMapping("/compare-reports/{reportId}/status")
    public ResponseEntity<Void> updateReportStatus(
            @PathVariable("id") Integer contractId,
            @PathVariable("reportId") Integer reportId,
            ReportStatus status) throws SQLException {

        var workspaceId = contextManagerService.getContext().getWorkspaceId();
        nextgenEntityManager.validateNextgenEntityAccess(workspaceId, contractId, EntityTypeEnum.CONTRACT);

        this.amendmentContractService.updateReportStatus(contractId,
                reportId,
                status);

        return ResponseEntity.ok().build();
    }

    /**
     * Returns nothing because exportCompareReport writes the file straight to httpServletResponse.
     * Any exception raised after output has started cannot be turned into a clean error response.
     */
    @GetMapping("/compare-reports/{reportId}/export")
    public void generateReport(
            @PathVariable("id") Integer contractId,
            @PathVariable("reportId") Integer reportId,
            HttpServletRequest httpServletRequest,
            HttpServletResponse httpServletResponse) throws Exception {

        var workspaceId = contextManagerService.getContext().getWorkspaceId();
        var username = contextManagerService.getContext().getUsername();
        nextgenEntityManager.validateNextgenEntityAccess(workspaceId, contractId, EntityTypeEnum.CONTRACT);

        this.amendmentContractService.exportCompareReport(username,
                workspaceId,
                contractId,
                reportId,
                httpServletResponse);
    }

    /**
     * Locks the report by passing true. The path variables are declared in the order reportId then
     * contractId, and that matches the order lockReport expects.
     */
    @GetMapping(path = "/compare-reports/{reportId}/lock")
    public ResponseEntity<String> lockReport(@PathVariable("reportId") Integer reportId,
                                             @PathVariable("id") Integer contractId) throws SQLException, LockedException {
        var workspaceId = contextManagerService.getContext().getWorkspaceId();
        nextgenEntityManager.validateNextgenEntityAccess(workspaceId, contractId, EntityTypeEnum.CONTRACT);

        this.amendmentContractService.lockReport(reportId, contractId, true);

        return ResponseEntity.ok().build();
    }

    /**
     * Shares lockReport with the endpoint above, passing false to release the lock.
     */
    @GetMapping(path = "/compare-reports/{reportId}/unlock")
    public ResponseEntity<String> unlockReport(@PathVariable("reportId") Integer reportId,
                                               @PathVariable("id") Integer contractId) throws SQLException, LockedException {
        var workspaceId = contextManagerService.getContext().getWorkspaceId();
        nextgenEntityManager.validateNextgenEntityAccess(workspaceId, contractId, EntityTypeEnum.CONTRACT);

        this.amendmentContractService.lockReport(reportId, contractId, false);

        return ResponseEntity.ok().build();
    }

    /**
     * Saves review changes and marks the report IN_PROGRESS. The same service call with COMPLETE
     * is what separates a plain save from finishing the review.
     */
    @PutMapping("/compare-reports/{reportId}/save")
    public ResponseEntity<Void> saveReview(@PathVariable("id") Integer contractId,
                                           @PathVariable("reportId") Integer reportId,
                                           @RequestBody CompareReportReview reviewDTO) throws SQLException, ReportException, LockedException {
        var workspaceId = contextManagerService.getContext().getWorkspaceId();
        nextgenEntityManager.validateNextgenEntityAccess(workspaceId, contractId, EntityTypeEnum.CONTRACT);
        this.amendmentContractService.saveReview(contractId, reportId, reviewDTO, ReportStatus.IN_PROGRESS);

        return ResponseEntity.ok().build();
    }

    /**
     * Identical to saveReview except that it passes COMPLETE, so finishing a review persists the
     * same review body and moves the status on in one call.
     */
    @PutMapping("/compare-reports/{reportId}/complete")
    public ResponseEntity<Void> completeReview(@PathVariable("id") Integer contractId,
                                               @PathVariable("reportId") Integer reportId,
                                               @RequestBody CompareReportReview reviewDTO) throws SQLException, ReportException, LockedException {
        var workspaceId = contextManagerService.getContext().getWorkspaceId();
        nextgenEntityManager.validateNextgenEntityAccess(workspaceId, contractId, EntityTypeEnum.CONTRACT);
        this.amendmentContractService.saveReview(contractId, reportId, reviewDTO, ReportStatus.COMPLETE);

        return ResponseEntity.ok().build();
    }
}
