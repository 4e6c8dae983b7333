/*
 * Exposes HTTP endpoints under /nextgen/shredding/contract for shred reports that belong to a
 * contract, and hands each request to ContractShreddingService. Every handler first reads the
 * workspace id, and where needed the username, from ContextManagerService, so the caller never
 * supplies them in the URL or body. Handlers that change a report's name, lock state, review
 * status or existence, or that export an annotated document, first call NextgenEntityManager to
 * check contract access. Only after that check returns does the service run. Long-running work
 * such as creating a report or exporting returns a JobStoreStatus instead of the finished result.
 */
package com.calvitra.nextgen.controller.shredding;

import com.calvitra.common.ContextManagerService;
import com.calvitra.dictionarysearch.exception.ValidateException;
import com.calvitra.discovery.dto.ShredOptionsRequest;
import com.calvitra.exception.dictionary.DictionaryNotFoundException;
import com.calvitra.intercom.enums.IntercomEvents;
import com.calvitra.nextgen.domain.enums.EntityTypeEnum;
import com.calvitra.nextgen.domain.enums.ReportStatus;
import com.calvitra.nextgen.dto.AnnotatedDocumentExportRequest;
import com.calvitra.nextgen.dto.Categories;
import com.calvitra.nextgen.dto.RenameReportRequest;
import com.calvitra.nextgen.dto.ShredReport;
import com.calvitra.nextgen.dto.ShredReportWithTermInstances;
import com.calvitra.nextgen.dto.ShreddingTermInstancesResponse;
import com.calvitra.nextgen.dto.TermInstances;
import com.calvitra.nextgen.dto.shredding.NewShredRequest;
import com.calvitra.nextgen.dto.shredding.ShredReviewSaveRequest;
import com.calvitra.nextgen.exception.DocumentNotFoundException;
import com.calvitra.nextgen.exception.ExcelSourceRejectedException;
import com.calvitra.nextgen.exception.LockedException;
import com.calvitra.nextgen.exception.ReportNameValidationException;
import com.calvitra.nextgen.exception.ReportNotFoundException;
import com.calvitra.nextgen.exception.ShredReviewValidationException;
import com.calvitra.nextgen.exception.ShredTemplateNotFoundException;
import com.calvitra.nextgen.exception.ShredTemplateRequiredException;
import com.calvitra.nextgen.service.NextgenEntityManager;
import com.calvitra.nextgen.service.shredding.ContractShreddingService;
import com.calvitra.nextgen.util.ShredTemplateIds;
import com.calvitra.report.ReportType;
import com.calvitra.response.DocumentResponse;
import com.calvitra.response.JobStoreStatus;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import lombok.AllArgsConstructor;

import org.springframework.http.MediaType;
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

/**
 * Lombok builds the constructor over the three final fields, and Spring uses it to inject the
 * collaborators.
 */
@RestController
@AllArgsConstructor
@RequestMapping("/nextgen/shredding/contract")
public class ContractShreddingController {

    /**
     * Does all report work; the controller only maps HTTP inputs onto its calls.
     */
    private final ContractShreddingService contractShreddingService;
    /**
     * Holds the per-request context; every handler reads the workspace id from it.
     */
    private final ContextManagerService contextManagerService;
    /**
     * Runs the contract access check that some handlers call before changing anything.
     */
    private final NextgenEntityManager nextgenEntityManager;

    /**
     * Starts a new shred of one contract document against a dictionary and returns 200 with the
     * job status from the service. The templateId parameter is optional, so a missing value
     * reaches ShredTemplateIds.requireId instead of being rejected by Spring's parameter binding.
     */
    @PostMapping("/{contractId}")
    public ResponseEntity<JobStoreStatus> createShredReport(
            HttpServletRequest request,
            @PathVariable("contractId") Integer contractId,
            @RequestParam Integer nextgenDocumentId,
            @RequestParam Integer dictionaryId,
            @RequestParam String shredName,
            @RequestParam(required = false) String templateId
    ) throws ReportNameValidationException, ShredTemplateRequiredException, ShredTemplateNotFoundException, SQLException, ExcelSourceRejectedException {
        Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
        String username = contextManagerService.getContext().getUsername();
        // The name is checked before the template id is resolved, so a request with both a bad
        // name and a missing template fails on the name. The last argument is null because no
        // existing report is being renamed.
        contractShreddingService.validateReportName(contractId, workspaceId, shredName, null);
        // Turns the optional string into the int that NewShredRequest needs; any error it raises
        // stops the request before a job is created.
        int requiredTemplateId = ShredTemplateIds.requireId(templateId);
        return ResponseEntity.ok()
                .body(contractShreddingService.createShredReport(
                        request,
                        workspaceId,
                        username,
                        new NewShredRequest(contractId, nextgenDocumentId, dictionaryId, requiredTemplateId, shredName.trim(),
                                IntercomEvents.SHRED_CONTRACT)
                ));
    }

    /**
     * Renames one report and returns the updated ShredReport as 200.
     */
    @PutMapping("/{contractId}/report/{reportId}/name")
    public ResponseEntity<ShredReport> renameShredReport(@PathVariable("contractId") Integer contractId,
                                                         @PathVariable("reportId") Integer reportId,
                                                         @RequestBody RenameReportRequest renameRequest)
            throws SQLException, ReportNameValidationException, ReportNotFoundException {
        Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
        String username = contextManagerService.getContext().getUsername();
        // Runs before the rename, so a failing access check leaves the report unchanged.
        nextgenEntityManager.validateNextgenEntityAccess(workspaceId, contractId, EntityTypeEnum.CONTRACT);
        ShredReport updated = contractShreddingService.renameContractShredReport(workspaceId, contractId, reportId, renameRequest.getName(), username);
        return ResponseEntity.ok(updated);
    }

    /**
     * Lists the contract's shred reports for the current workspace.
     */
    @GetMapping("/{contractId}")
    public ResponseEntity<List<ShredReport>> getAllShredReports(
            @PathVariable("contractId") Integer contractId
    ) throws SQLException, DictionaryNotFoundException, ValidateException {
        Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
        return ResponseEntity.ok(contractShreddingService.getShredReports(workspaceId, contractId));
    }

    /**
     * This is a read, but it uses POST because the TermInstances filter travels in the request
     * body.
     */
    @PostMapping("/{contractId}/report/{reportId}")
    public ResponseEntity<ShredReportWithTermInstances> getShredReportWithTermInstances(
            @PathVariable("contractId") Integer contractId,
            @PathVariable("reportId") Integer reportId,
            @RequestBody TermInstances termInstances
    ) throws SQLException, DictionaryNotFoundException, ValidateException, ReportNotFoundException, DocumentNotFoundException {
        Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
        String username = contextManagerService.getContext().getUsername();
        // The username goes to the service together with the contract and report ids.
        return ResponseEntity.ok(contractShreddingService.getShredReportWithTermInstances(workspaceId, username, contractId, reportId, termInstances));
    }

    /**
     * POST lets the Categories filter be sent as a body. The service gets true as its fourth
     * argument, as it does in refreshStats and changeDictionary.
     */
    @PostMapping("/{contractId}/report/{reportId}/categories")
    public ResponseEntity<List<DocumentResponse>> getDocumentCategories(
            @PathVariable("contractId") Integer contractId,
            @PathVariable("reportId") Integer reportId,
            @RequestBody Categories categories
    ) throws SQLException, DictionaryNotFoundException, ValidateException {
        Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
        return ResponseEntity.ok(contractShreddingService.getShredDocumentCategories(reportId, workspaceId, contractId, true, categories));
    }

    /**
     * Returns the report's sections as term-instance responses, built for the current workspace
     * and user.
     */
    @GetMapping("/{contractId}/report/{reportId}/sections")
    public ResponseEntity<List<ShreddingTermInstancesResponse>> getDocumentSections(
            @PathVariable("contractId") Integer contractId,
            @PathVariable("reportId") Integer reportId
    ) throws DictionaryNotFoundException, ValidateException, SQLException {
        Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
        String username = contextManagerService.getContext().getUsername();
        return ResponseEntity.ok(contractShreddingService.getSections(workspaceId, username, contractId, reportId));
    }

    /**
     * Like getShredReportWithTermInstances, but returns only the matching term-instance list
     * rather than the full report.
     */
    @PostMapping("/{contractId}/report/{reportId}/termInstances")
    public ResponseEntity<List<ShreddingTermInstancesResponse>> getDocumentTermInstances(
            @PathVariable("contractId") Integer contractId,
            @PathVariable("reportId") Integer reportId,
            @RequestBody TermInstances termInstances
    ) throws SQLException, DictionaryNotFoundException, ValidateException {
        Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
        String username = contextManagerService.getContext().getUsername();
        return ResponseEntity.ok(contractShreddingService.getTermInstances(workspaceId, username, contractId, reportId, termInstances));
    }

    /**
     * Declares throws Exception, so any failure from the refresh reaches Spring's exception
     * handling unchanged.
     */
    @PostMapping("/{contractId}/report/{reportId}/refreshStats")
    public ResponseEntity<List<DocumentResponse>> refreshStats(
            @PathVariable("contractId") Integer contractId,
            @PathVariable("reportId") Integer reportId
    ) throws Exception {
        Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
        // The refresh must finish before the read below, so the response shows the new statistics.
        contractShreddingService.refreshStats(workspaceId, contractId, reportId);
        // A null Categories is passed here, where getDocumentCategories would pass the client's
        // filter.
        return ResponseEntity.ok(contractShreddingService.getShredDocumentCategories(reportId, workspaceId, contractId, true, null));
    }

    /**
     * Points the report at a different dictionary, then returns the category list read after the
     * change.
     */
    @PostMapping("/{contractId}/report/{reportId}/changeDictionary/{dictionaryId}")
    public ResponseEntity<List<DocumentResponse>> changeDictionary(
            @PathVariable("contractId") Integer contractId,
            @PathVariable("reportId") Integer reportId,
            @PathVariable("dictionaryId") Integer dictionaryId
    ) throws Exception {
        Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
        // Runs to completion before the categories are read, so the response reflects the new
        // dictionary.
        contractShreddingService.changeDictionary(workspaceId, contractId, reportId, dictionaryId);
        return ResponseEntity.ok(contractShreddingService.getShredDocumentCategories(reportId, workspaceId, contractId, true, null));
    }

    /**
     * The service writes the document straight into the servlet response. The text/plain media
     * type only limits which Accept headers this mapping matches.
     */
    @GetMapping(path = "/{contractId}/report/{reportId}/documentStream", produces = MediaType.TEXT_PLAIN_VALUE)
    public ResponseEntity<Void> streamShreddingDocumentById(
            @PathVariable("contractId") Integer contractId,
            @PathVariable("reportId") Integer reportId,
            HttpServletRequest request,
            HttpServletResponse response
    ) throws SQLException, IOException {
        Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
        // The body is produced here through HttpServletResponse and not through the returned
        // entity.
        contractShreddingService.streamShreddingDocumentById(workspaceId, contractId, reportId, request, response);
        // Returns an empty 200 after streaming. The status cannot change if the service has
        // already committed the response.
        return ResponseEntity.ok().build();
    }

    /**
     * Lock and unlock are GET mappings even though they change state, so they can be called from a
     * plain link or redirect.
     */
    @GetMapping(path = "/{contractId}/report/{reportId}/lock")
    public ResponseEntity<String> lockReport(
            @PathVariable("contractId") Integer contractId,
            @PathVariable("reportId") Integer reportId
    ) throws SQLException, LockedException {
        Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
        nextgenEntityManager.validateNextgenEntityAccess(workspaceId, contractId, EntityTypeEnum.CONTRACT);
        // true locks; unlockReport makes the same call with false. LockedException is declared for
        // both directions.
        contractShreddingService.lockReport(reportId, contractId, true);
        return ResponseEntity.ok().build();
    }

    /**
     * Mirror of lockReport; the only difference is the false passed to lockReport.
     */
    @GetMapping(path = "/{contractId}/report/{reportId}/unlock")
    public ResponseEntity<String> unlockReport(
            @PathVariable("contractId") Integer contractId,
            @PathVariable("reportId") Integer reportId
    ) throws SQLException, LockedException {
        Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
        nextgenEntityManager.validateNextgenEntityAccess(workspaceId, contractId, EntityTypeEnum.CONTRACT);
        contractShreddingService.lockReport(reportId, contractId, false);
        return ResponseEntity.ok().build();
    }

    /**
     * Saves review edits and sets the report status to IN_PROGRESS.
     */
    @PutMapping("/{contractId}/report/{reportId}/save")
    public ResponseEntity<Void> saveReview(
            @PathVariable("contractId") Integer contractId,
            @PathVariable("reportId") Integer reportId,
            @RequestBody ShredReviewSaveRequest request) throws SQLException, LockedException, ShredReviewValidationException, ReportNotFoundException, DocumentNotFoundException {
        Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
        // Access is checked before the review is written, so a failing check saves nothing.
        nextgenEntityManager.validateNextgenEntityAccess(workspaceId, contractId, EntityTypeEnum.CONTRACT);
        // The status argument is the only difference between save and complete; both share
        // saveReviewRequest and its validation errors.
        contractShreddingService.saveReviewRequest(contractId, reportId, workspaceId, ReportStatus.IN_PROGRESS, request);
        return ResponseEntity.ok().build();
    }

    /**
     * Saves the same kind of review payload as saveReview but marks the report COMPLETE.
     */
    @PutMapping("/{contractId}/report/{reportId}/complete")
    public ResponseEntity<Void> completeReview(
            @PathVariable("contractId") Integer contractId,
            @PathVariable("reportId") Integer reportId,
            @RequestBody ShredReviewSaveRequest request) throws SQLException, LockedException, ShredReviewValidationException, ReportNotFoundException, DocumentNotFoundException {
        Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
        nextgenEntityManager.validateNextgenEntityAccess(workspaceId, contractId, EntityTypeEnum.CONTRACT);
        // COMPLETE here, where saveReview passes IN_PROGRESS; everything else is identical.
        contractShreddingService.saveReviewRequest(contractId, reportId, workspaceId, ReportStatus.COMPLETE, request);
        return ResponseEntity.ok().build();
    }

    /**
     * Deletes one report after the access check, returning an empty 200. LockedException is
     * declared, so the service may refuse depending on lock state.
     */
    @DeleteMapping("/{contractId}/report/{reportId}")
    public ResponseEntity<String> deleteReport(
            @PathVariable("contractId") Integer contractId,
            @PathVariable("reportId") Integer reportId
    ) throws SQLException, LockedException {
        Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
        nextgenEntityManager.validateNextgenEntityAccess(workspaceId, contractId, EntityTypeEnum.CONTRACT);
        contractShreddingService.deleteShredReport(reportId, contractId);
        return ResponseEntity.ok().build();
    }

    /**
     * Queues a simple-shred Excel export and returns 202 Accepted with the job status rather than
     * the file.
     */
    @PostMapping("/{contractId}/report/{reportId}/export/simpleShred")
    public ResponseEntity<JobStoreStatus> exportSimpleShred(
            @PathVariable("contractId") Integer contractId,
            @PathVariable("reportId") Integer reportId,
            @RequestBody ShredOptionsRequest shredOptions,
            HttpServletRequest request) throws Exception {
        Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
        // ReportType.EXCEL_SIMPLE_SHRED is the only input that differs from exportCategoryShred;
        // the shred options pass through unchanged.
        JobStoreStatus status = contractShreddingService.exportToExcel(request, workspaceId, contractId, reportId, ReportType.EXCEL_SIMPLE_SHRED, shredOptions);
        return ResponseEntity.accepted().body(status);
    }

    /**
     * Same flow as exportSimpleShred, but selects the category-shred Excel layout.
     */
    @PostMapping("/{contractId}/report/{reportId}/export/categoryShred")
    public ResponseEntity<JobStoreStatus> exportCategoryShred(
            @PathVariable("contractId") Integer contractId,
            @PathVariable("reportId") Integer reportId,
            @RequestBody ShredOptionsRequest shredOptions,
            HttpServletRequest request) throws Exception {
        Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
        // EXCEL_CATEGORY_SHRED selects the layout; the response is 202 Accepted, like the simple
        // export.
        JobStoreStatus status = contractShreddingService.exportToExcel(request, workspaceId, contractId, reportId, ReportType.EXCEL_CATEGORY_SHRED, shredOptions);
        return ResponseEntity.accepted().body(status);
    }

    /**
     * Queues an annotated-document export using the options in AnnotatedDocumentExportRequest.
     */
    @PostMapping("/{contractId}/report/{reportId}/export/annotatedDocument")
    public ResponseEntity<JobStoreStatus> exportAnnotatedDocument(
            @PathVariable("contractId") Integer contractId,
            @PathVariable("reportId") Integer reportId,
            @RequestBody AnnotatedDocumentExportRequest body,
            HttpServletRequest request) throws Exception {
        Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
        // Runs the contract access check before the job is queued, so a failing check queues
        // nothing.
        nextgenEntityManager.validateNextgenEntityAccess(workspaceId, contractId, EntityTypeEnum.CONTRACT);
        JobStoreStatus status = contractShreddingService.exportAnnotatedDocument(request, workspaceId, contractId, reportId, body);
        // 202 Accepted signals queued work; the client follows the returned JobStoreStatus for the
        // result.
        return ResponseEntity.accepted().body(status);
    }
}
