/*
 * Exposes proposal shredding reports over REST under /nextgen/shredding/proposal: creating,
 * listing, reading, renaming, locking, reviewing, deleting and exporting them. Every handler first
 * reads the workspace id, and where needed the username, from ContextManagerService, then hands
 * the work to ProposalShreddingService. Rename, lock, unlock, save, complete, delete and
 * annotated-document export first call NextgenEntityManager.validateNextgenEntityAccess for the
 * proposal; the other handlers pass straight to the service. Create and export start jobs and
 * answer 202 Accepted with a JobStoreStatus, while the rest answer 200. The class keeps no state
 * of its own beyond its three injected collaborators.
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
import com.calvitra.nextgen.exception.LockedException;
import com.calvitra.nextgen.exception.ReportNameValidationException;
import com.calvitra.nextgen.exception.ReportNotFoundException;
import com.calvitra.nextgen.exception.ShredReviewValidationException;
import com.calvitra.nextgen.service.NextgenEntityManager;
import com.calvitra.nextgen.service.shredding.ProposalShreddingService;
import com.calvitra.nextgen.util.ShredTemplateIds;
import com.calvitra.report.ReportType;
import com.calvitra.response.DocumentResponse;
import com.calvitra.response.JobStoreStatus;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import lombok.RequiredArgsConstructor;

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
 * Lombok's RequiredArgsConstructor builds a constructor from the three final fields, and Spring
 * injects the dependencies through it, so adding a final field adds a constructor argument.
 */
@RestController
@RequestMapping("/nextgen/shredding/proposal")
@RequiredArgsConstructor
public class ProposalShreddingController {

    /**
     * Does all report work; the controller only gathers ids from the path, body and context and
     * passes them through.
     */
    private final ProposalShreddingService proposalShreddingService;

    /**
     * Supplies the workspace id and username from the current request context; each handler calls
     * getContext() itself rather than caching it, because the controller is a shared singleton.
     */
    private final ContextManagerService contextManagerService;

    /**
     * Checks that the workspace may act on the proposal as a PROPOSAL entity; handlers call it
     * before any service call that changes or exports a report.
     */
    private final NextgenEntityManager nextgenEntityManager;

    /**
     * The name check runs before the template id is read and before the NewShredRequest is built,
     * so a rejected name fails the request before any job starts. The null fourth argument is also
     * passed where no existing report is being renamed.
     */
    @PostMapping("/{proposalId}")
    public ResponseEntity<JobStoreStatus> createProposalShredReport(
            @PathVariable("proposalId") final Integer proposalId,
            @RequestParam final Integer nextgenDocumentId,
            @RequestParam final Integer dictionaryId,
            @RequestParam final String shredName,
            @RequestParam(required = false) final String templateId,
            HttpServletRequest request) throws Exception {
        Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
        String username = contextManagerService.getContext().getUsername();
        // Validate the shred name before creating the report.
        proposalShreddingService.validateReportName(proposalId, workspaceId, shredName, null);
        // Turns the optional templateId string into the int the request needs; this happens after
        // the name check, so a bad name is reported ahead of any template problem.
        int requiredTemplateId = ShredTemplateIds.requireId(templateId);
        // The name goes into NewShredRequest trimmed, while validation saw the raw value; for
        // example " Draft " is validated as given and stored as "Draft". The SHRED_PROPOSAL event
        // tags this as a proposal shred for the shared service.
        JobStoreStatus status = proposalShreddingService.createShredReport(
                request, workspaceId, username,
                new NewShredRequest(
                        proposalId, nextgenDocumentId, dictionaryId, requiredTemplateId, shredName.trim(),
                        IntercomEvents.SHRED_PROPOSAL));
        // 202 Accepted is returned with the job status rather than a finished report, since the
        // shred is produced as a job.
        return ResponseEntity.accepted().body(status);
    }

    /**
     * Access to the proposal is checked before renaming; the username is passed so the service can
     * record who made the change, and the updated report is returned with 200.
     */
    @PutMapping("/{proposalId}/report/{reportId}/name")
    public ResponseEntity<ShredReport> renameProposalShredReport(
            @PathVariable("proposalId") final Integer proposalId,
            @PathVariable("reportId") final Integer reportId,
            @RequestBody final RenameReportRequest renameRequest) throws SQLException, ReportNameValidationException, ReportNotFoundException {
        Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
        String username = contextManagerService.getContext().getUsername();
        nextgenEntityManager.validateNextgenEntityAccess(workspaceId, proposalId, EntityTypeEnum.PROPOSAL);
        ShredReport updated = proposalShreddingService.renameProposalShredReport(
                workspaceId, proposalId, reportId, renameRequest.getName(), username);
        return ResponseEntity.ok(updated);
    }

    /**
     * Only the workspace id scopes the listing; no user context or access call is involved in this
     * handler.
     */
    @GetMapping("/{proposalId}")
    public ResponseEntity<List<ShredReport>> getAllProposalShreds(
            @PathVariable("proposalId") final Integer proposalId) throws Exception {
        Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
        return ResponseEntity.ok(proposalShreddingService.getShredReports(workspaceId, proposalId));
    }

    /**
     * POST is used for a read so the TermInstances filter can travel in the request body; the
     * username is passed along with the ids.
     */
    @PostMapping("/{proposalId}/report/{reportId}")
    public ResponseEntity<ShredReportWithTermInstances> getProposalShredReportWithTermInstances(
            @PathVariable("proposalId") final Integer proposalId,
            @PathVariable("reportId") final Integer reportId,
            @RequestBody final TermInstances termInstances) throws Exception {
        Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
        String username = contextManagerService.getContext().getUsername();
        return ResponseEntity.ok(proposalShreddingService.getShredReportWithTermInstances(
                workspaceId, username, proposalId, reportId, termInstances));
    }

    /**
     * The true flag and the Categories body go to the same getShredDocumentCategories call that
     * refreshStats and changeProposalDictionary use with null categories.
     */
    @PostMapping("/{proposalId}/report/{reportId}/categories")
    public ResponseEntity<List<DocumentResponse>> getProposalDocumentCategories(
            @PathVariable("proposalId") final Integer proposalId,
            @PathVariable("reportId") final Integer reportId,
            @RequestBody final Categories categories) throws Exception {
        Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
        return ResponseEntity.ok(proposalShreddingService.getShredDocumentCategories(reportId, workspaceId, proposalId,
                true, categories));
    }

    /**
     * Returns term instances grouped as sections for the report, reading both workspace id and
     * username from the context.
     */
    @GetMapping("/{proposalId}/report/{reportId}/sections")
    public ResponseEntity<List<ShreddingTermInstancesResponse>> getProposalDocumentSections(
            @PathVariable("proposalId") final Integer proposalId,
            @PathVariable("reportId") final Integer reportId) throws DictionaryNotFoundException, ValidateException, SQLException {
        Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
        String username = contextManagerService.getContext().getUsername();
        return ResponseEntity.ok(proposalShreddingService.getSections(workspaceId, username, proposalId, reportId));
    }

    /**
     * Same shape as the sections call, but the TermInstances body narrows which term instances
     * come back.
     */
    @PostMapping("/{proposalId}/report/{reportId}/termInstances")
    public ResponseEntity<List<ShreddingTermInstancesResponse>> getProposalDocumentTermInstances(
            @PathVariable("proposalId") final Integer proposalId,
            @PathVariable("reportId") final Integer reportId,
            @RequestBody TermInstances termInstances) throws SQLException, DictionaryNotFoundException, ValidateException {
        Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
        String username = contextManagerService.getContext().getUsername();
        return ResponseEntity.ok(proposalShreddingService.getTermInstances(workspaceId, username, proposalId, reportId,
                termInstances));
    }

    /**
     * refreshStats must run before the categories are read, so the response reflects the refreshed
     * numbers; null is passed for categories instead of a request body.
     */
    @PostMapping("/{proposalId}/report/{reportId}/refreshStats")
    public ResponseEntity<List<DocumentResponse>> refreshProposalStats(
            @PathVariable("proposalId") final Integer proposalId,
            @PathVariable("reportId") final Integer reportId) throws Exception {
        Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
        proposalShreddingService.refreshStats(workspaceId, proposalId, reportId);
        return ResponseEntity.ok(proposalShreddingService.getShredDocumentCategories(
                reportId, workspaceId, proposalId, true, null));
    }

    /**
     * The dictionary is switched first and the categories are read afterwards, so the returned
     * list is built against the new dictionary.
     */
    @PostMapping("/{proposalId}/report/{reportId}/changeDictionary/{dictionaryId}")
    public ResponseEntity<List<DocumentResponse>> changeProposalDictionary(
            @PathVariable("proposalId") final Integer proposalId,
            @PathVariable("reportId") final Integer reportId,
            @PathVariable("dictionaryId") final Integer dictionaryId) throws Exception {
        Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
        proposalShreddingService.changeDictionary(workspaceId, proposalId, reportId, dictionaryId);
        return ResponseEntity.ok(proposalShreddingService.getShredDocumentCategories(
                reportId, workspaceId, proposalId, true, null));
    }

    /**
     * The service writes the document straight into the HttpServletResponse; the empty
     * ResponseEntity returned afterwards only confirms status 200 and adds no body.
     */
    @GetMapping(path = "/{proposalId}/report/{reportId}/documentStream",
            produces = MediaType.TEXT_PLAIN_VALUE)
    public ResponseEntity<Void> streamProposalShreddingDocumentById(
            @PathVariable("proposalId") final Integer proposalId,
            @PathVariable("reportId") final Integer reportId,
            HttpServletRequest request, HttpServletResponse response) throws SQLException, IOException {
        Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
        proposalShreddingService.streamShreddingDocumentById(workspaceId, proposalId, reportId, request, response);
        return ResponseEntity.ok().build();
    }

    /**
     * A GET changes lock state here; the path variables are bound by name, so declaring reportId
     * before proposalId does not matter. The true flag locks the report.
     */
    @GetMapping(path = "/{proposalId}/report/{reportId}/lock")
    public ResponseEntity<String> lockReport(
            @PathVariable("reportId") final Integer reportId,
            @PathVariable("proposalId") final Integer proposalId)
            throws SQLException, LockedException {
        Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
        nextgenEntityManager.validateNextgenEntityAccess(workspaceId, proposalId, EntityTypeEnum.PROPOSAL);
        proposalShreddingService.lockReport(reportId, proposalId, true);
        return ResponseEntity.ok().build();
    }

    /**
     * Mirrors lockReport with false, sending the same service call to release the lock.
     */
    @GetMapping(path = "/{proposalId}/report/{reportId}/unlock")
    public ResponseEntity<String> unlockReport(
            @PathVariable("reportId") final Integer reportId,
            @PathVariable("proposalId") final Integer proposalId)
            throws SQLException, LockedException {
        Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
        nextgenEntityManager.validateNextgenEntityAccess(workspaceId, proposalId, EntityTypeEnum.PROPOSAL);
        proposalShreddingService.lockReport(reportId, proposalId, false);
        return ResponseEntity.ok().build();
    }

    /**
     * Save and complete share one service method and request body; only the status differs,
     * IN_PROGRESS here, so a review can be saved many times before completion.
     */
    @PutMapping("/{proposalId}/report/{reportId}/save")
    public ResponseEntity<Void> saveReview(
            @PathVariable("proposalId") final Integer proposalId,
            @PathVariable("reportId") final Integer reportId,
            @RequestBody final ShredReviewSaveRequest request)
            throws SQLException, LockedException, ShredReviewValidationException, ReportNotFoundException, DocumentNotFoundException {
        Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
        nextgenEntityManager.validateNextgenEntityAccess(workspaceId, proposalId, EntityTypeEnum.PROPOSAL);
        proposalShreddingService.saveReviewRequest(proposalId, reportId, workspaceId,
                ReportStatus.IN_PROGRESS, request);
        return ResponseEntity.ok().build();
    }

    /**
     * Same path as saveReview but marks the report COMPLETE; it declares the same exceptions,
     * including LockedException and ShredReviewValidationException.
     */
    @PutMapping("/{proposalId}/report/{reportId}/complete")
    public ResponseEntity<Void> completeReview(
            @PathVariable("proposalId") final Integer proposalId,
            @PathVariable("reportId") final Integer reportId,
            @RequestBody final ShredReviewSaveRequest request)
            throws SQLException, LockedException, ShredReviewValidationException, ReportNotFoundException, DocumentNotFoundException {
        Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
        nextgenEntityManager.validateNextgenEntityAccess(workspaceId, proposalId, EntityTypeEnum.PROPOSAL);
        proposalShreddingService.saveReviewRequest(proposalId, reportId, workspaceId,
                ReportStatus.COMPLETE, request);
        return ResponseEntity.ok().build();
    }

    /**
     * Access to the proposal is checked first; the service is then given only the report and
     * proposal ids, not the workspace.
     */
    @DeleteMapping("/{proposalId}/report/{reportId}")
    public ResponseEntity<String> deleteReport(
            @PathVariable("proposalId") final Integer proposalId,
            @PathVariable("reportId") final Integer reportId) throws SQLException, LockedException {
        Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
        nextgenEntityManager.validateNextgenEntityAccess(workspaceId, proposalId, EntityTypeEnum.PROPOSAL);
        proposalShreddingService.deleteShredReport(reportId, proposalId);
        return ResponseEntity.ok().build();
    }

    /**
     * Both Excel exports call exportToExcel and differ only in ReportType, here
     * EXCEL_SIMPLE_SHRED; the ShredOptionsRequest body is passed through as is. This handler makes
     * no validateNextgenEntityAccess call of its own.
     */
    @PostMapping("/{proposalId}/report/{reportId}/export/simpleShred")
    public ResponseEntity<JobStoreStatus> exportSimpleShred(
            @PathVariable("proposalId") final Integer proposalId,
            @PathVariable("reportId") final Integer reportId,
            @RequestBody final ShredOptionsRequest shredOptions,
            HttpServletRequest request) throws Exception {
        Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
        JobStoreStatus status = proposalShreddingService.exportToExcel(request, workspaceId, proposalId, reportId,
                ReportType.EXCEL_SIMPLE_SHRED, shredOptions);
        return ResponseEntity.accepted().body(status);
    }

    /**
     * Identical to exportSimpleShred apart from EXCEL_CATEGORY_SHRED, which selects the
     * category-grouped workbook.
     */
    @PostMapping("/{proposalId}/report/{reportId}/export/categoryShred")
    public ResponseEntity<JobStoreStatus> exportCategoryShred(
            @PathVariable("proposalId") final Integer proposalId,
            @PathVariable("reportId") final Integer reportId,
            @RequestBody final ShredOptionsRequest shredOptions,
            HttpServletRequest request) throws Exception {
        Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
        JobStoreStatus status = proposalShreddingService.exportToExcel(request, workspaceId, proposalId, reportId,
                ReportType.EXCEL_CATEGORY_SHRED, shredOptions);
        return ResponseEntity.accepted().body(status);
    }

    /**
     * Unlike the Excel exports, access to the proposal is checked before the job starts; the job
     * status comes back with 202 Accepted.
     */
    @PostMapping("/{proposalId}/report/{reportId}/export/annotatedDocument")
    public ResponseEntity<JobStoreStatus> exportAnnotatedDocument(
            @PathVariable("proposalId") final Integer proposalId,
            @PathVariable("reportId") final Integer reportId,
            @RequestBody final AnnotatedDocumentExportRequest body,
            HttpServletRequest request) throws Exception {
        Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
        nextgenEntityManager.validateNextgenEntityAccess(workspaceId, proposalId, EntityTypeEnum.PROPOSAL);
        JobStoreStatus status = proposalShreddingService.exportAnnotatedDocument(request, workspaceId,
                proposalId, reportId, body);
        return ResponseEntity.accepted().body(status);
    }
}
