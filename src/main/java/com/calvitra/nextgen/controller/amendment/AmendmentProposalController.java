/*
 * The compare reports of a proposal, given by the {id} path segment, as AmendmentContractController
 * serves them for contracts: each endpoint first checks that the record is in the caller's
 * workspace, then hands the request to AmendmentProposalService. Creating a report and the Excel jobs answer
 * 202 with the started job; the export writes the workbook into the response.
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
import com.calvitra.nextgen.service.amendment.AmendmentProposalService;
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
@RequestMapping("/nextgen/amendments/proposal/{id}")
@AllArgsConstructor
public class AmendmentProposalController {

    private final AmendmentProposalService amendmentProposalService;
    private final NextgenEntityManager nextgenEntityManager;
    private final ContextManagerService contextManagerService;

    @PostMapping("/compare-reports")
    public ResponseEntity<JobStoreStatus> report(@PathVariable("id") Integer proposalId,
                                                 @RequestParam Integer originalDocumentId,
                                                 @RequestParam Integer revisedDocumentId,
                                                 @RequestParam String reportName,
                                                 HttpServletRequest request) throws Exception {
        var workspaceId = contextManagerService.getContext().getWorkspaceId();
        var username = contextManagerService.getContext().getUsername();
        nextgenEntityManager.validateNextgenEntityAccess(workspaceId, proposalId, EntityTypeEnum.PROPOSAL);
        amendmentProposalService.validateReportName(proposalId, workspaceId, reportName, null);
        return ResponseEntity.accepted().body(amendmentProposalService.createCompareReport(request, username, workspaceId, proposalId,
            originalDocumentId, revisedDocumentId, reportName.trim(), IntercomEvents.AMENDMENT_HANDLING_PROPOSAL));
    }

    @PutMapping("/compare-reports/{reportId}/name")
    public ResponseEntity<CompareReport> renameReport(@PathVariable("id") Integer proposalId,
                                                      @PathVariable("reportId") Integer reportId,
                                                      @RequestBody RenameReportRequest renameRequest)
        throws SQLException, ReportNameValidationException, ReportNotFoundException {
        nextgenEntityManager.validateNextgenEntityAccess(contextManagerService.getContext().getWorkspaceId(), proposalId, EntityTypeEnum.PROPOSAL);
        return ResponseEntity.ok(amendmentProposalService.renameReport(proposalId, reportId, renameRequest.getName()));
    }

    @PostMapping("/compare-excel")
    public ResponseEntity<JobStoreStatus> startCreateCompareExcelJob(@PathVariable("id") Integer proposalId,
                                                                     @RequestParam Integer originalDocumentId,
                                                                     @RequestParam Integer revisedDocumentId,
                                                                     @RequestParam String reportName,
                                                                     HttpServletRequest request) throws Exception {
        var workspaceId = contextManagerService.getContext().getWorkspaceId();
        var username = contextManagerService.getContext().getUsername();
        nextgenEntityManager.validateNextgenEntityAccess(workspaceId, proposalId, EntityTypeEnum.PROPOSAL);
        amendmentProposalService.validateReportName(proposalId, workspaceId, reportName, null);
        return ResponseEntity.accepted().body(amendmentProposalService.startCreateExcelCompareJob(request, username, workspaceId, proposalId,
            originalDocumentId, revisedDocumentId, reportName.trim(), IntercomEvents.AMENDMENT_HANDLING_PROPOSAL));
    }

    @GetMapping("/compare-excel/{reportId}")
    public ResponseEntity<JobStoreStatus> startExportCompareExcelJob(@PathVariable("id") Integer proposalId,
                                                                     @PathVariable("reportId") Integer reportId,
                                                                     HttpServletRequest request) throws Exception {
        var workspaceId = contextManagerService.getContext().getWorkspaceId();
        var username = contextManagerService.getContext().getUsername();
        nextgenEntityManager.validateNextgenEntityAccess(workspaceId, proposalId, EntityTypeEnum.PROPOSAL);
        return ResponseEntity.accepted().body(amendmentProposalService.startExportCompareExcelJob(request, username, workspaceId, proposalId, reportId));
    }

    @GetMapping("/compare-reports")
    public ResponseEntity<List<CompareReportSummary>> reports(@PathVariable("id") Integer proposalId) throws SQLException {
        nextgenEntityManager.validateNextgenEntityAccess(contextManagerService.getContext().getWorkspaceId(), proposalId, EntityTypeEnum.PROPOSAL);
        return ResponseEntity.ok(amendmentProposalService.getReports(proposalId));
    }

    @GetMapping("/compare-reports/{reportId}")
    public ResponseEntity<CompareReport> report(@PathVariable("id") Integer proposalId,
                                                @PathVariable("reportId") Integer reportId) throws SQLException {
        nextgenEntityManager.validateNextgenEntityAccess(contextManagerService.getContext().getWorkspaceId(), proposalId, EntityTypeEnum.PROPOSAL);
        return ResponseEntity.ok(amendmentProposalService.getReport(proposalId, reportId));
    }

    @DeleteMapping("/compare-reports/{reportId}")
    public ResponseEntity<String> remove(@PathVariable("id") Integer proposalId,
                                         @PathVariable("reportId") Integer reportId) throws SQLException, LockedException {
        nextgenEntityManager.validateNextgenEntityAccess(contextManagerService.getContext().getWorkspaceId(), proposalId, EntityTypeEnum.PROPOSAL);
        amendmentProposalService.removeReport(proposalId, reportId);
        return ResponseEntity.ok().build();
    }

    @PutMapping("/compare-reports/{reportId}/sheet/{sheetIndex}/paragraph/{paragraphIndex}")
    public ResponseEntity<Void> updateReportComparedParagraph(@PathVariable("id") Integer proposalId,
                                                              @PathVariable("reportId") Integer reportId,
                                                              @PathVariable("sheetIndex") Integer sheetIndex,
                                                              @PathVariable("paragraphIndex") Integer paragraphIndex,
                                                              @RequestBody ComparedParagraphUpdateDTO comparedParagraphInfo)
        throws SQLException {
        nextgenEntityManager.validateNextgenEntityAccess(contextManagerService.getContext().getWorkspaceId(), proposalId, EntityTypeEnum.PROPOSAL);
        amendmentProposalService.updateReportComparedParagraph(proposalId, reportId, sheetIndex, paragraphIndex, comparedParagraphInfo);
        return ResponseEntity.ok().build();
    }

    @PutMapping("/compare-reports/{reportId}/status")
    public ResponseEntity<Void> updateReportStatus(@PathVariable("id") Integer proposalId,
                                                   @PathVariable("reportId") Integer reportId,
                                                   ReportStatus status) throws SQLException {
        nextgenEntityManager.validateNextgenEntityAccess(contextManagerService.getContext().getWorkspaceId(), proposalId, EntityTypeEnum.PROPOSAL);
        amendmentProposalService.updateReportStatus(proposalId, reportId, status);
        return ResponseEntity.ok().build();
    }

    @GetMapping("/compare-reports/{reportId}/export")
    public void generateReport(@PathVariable("id") Integer proposalId,
                               @PathVariable("reportId") Integer reportId,
                               HttpServletResponse httpServletResponse) throws Exception {
        var workspaceId = contextManagerService.getContext().getWorkspaceId();
        var username = contextManagerService.getContext().getUsername();
        nextgenEntityManager.validateNextgenEntityAccess(workspaceId, proposalId, EntityTypeEnum.PROPOSAL);
        amendmentProposalService.exportCompareReport(username, workspaceId, proposalId, reportId, httpServletResponse);
    }

    @GetMapping(path = "/compare-reports/{reportId}/lock")
    public ResponseEntity<String> lockReport(@PathVariable("reportId") Integer reportId,
                                             @PathVariable("id") Integer proposalId) throws SQLException, LockedException {
        nextgenEntityManager.validateNextgenEntityAccess(contextManagerService.getContext().getWorkspaceId(), proposalId, EntityTypeEnum.PROPOSAL);
        amendmentProposalService.lockReport(reportId, proposalId, true);
        return ResponseEntity.ok().build();
    }

    @GetMapping(path = "/compare-reports/{reportId}/unlock")
    public ResponseEntity<String> unlockReport(@PathVariable("reportId") Integer reportId,
                                               @PathVariable("id") Integer proposalId) throws SQLException, LockedException {
        nextgenEntityManager.validateNextgenEntityAccess(contextManagerService.getContext().getWorkspaceId(), proposalId, EntityTypeEnum.PROPOSAL);
        amendmentProposalService.lockReport(reportId, proposalId, false);
        return ResponseEntity.ok().build();
    }

    @PutMapping("/compare-reports/{reportId}/save")
    public ResponseEntity<Void> saveReview(@PathVariable("id") Integer proposalId,
                                           @PathVariable("reportId") Integer reportId,
                                           @RequestBody CompareReportReview reviewDTO)
        throws SQLException, ReportException, LockedException {
        nextgenEntityManager.validateNextgenEntityAccess(contextManagerService.getContext().getWorkspaceId(), proposalId, EntityTypeEnum.PROPOSAL);
        amendmentProposalService.saveReview(proposalId, reportId, reviewDTO, ReportStatus.IN_PROGRESS);
        return ResponseEntity.ok().build();
    }

    @PutMapping("/compare-reports/{reportId}/complete")
    public ResponseEntity<Void> completeReview(@PathVariable("id") Integer proposalId,
                                               @PathVariable("reportId") Integer reportId,
                                               @RequestBody CompareReportReview reviewDTO)
        throws SQLException, ReportException, LockedException {
        nextgenEntityManager.validateNextgenEntityAccess(contextManagerService.getContext().getWorkspaceId(), proposalId, EntityTypeEnum.PROPOSAL);
        amendmentProposalService.saveReview(proposalId, reportId, reviewDTO, ReportStatus.COMPLETE);
        return ResponseEntity.ok().build();
    }
}
