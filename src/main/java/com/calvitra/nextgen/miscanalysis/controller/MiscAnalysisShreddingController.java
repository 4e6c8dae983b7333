/*
 * Serves the shredding endpoints for miscellaneous analysis records under
 * /nextgen/shredding/misc-analysis. These cover starting a shred job over one of a record's
 * documents with a chosen dictionary and template; listing, renaming and deleting its shred
 * reports; reading report term instances, sections and document categories; refreshing statistics
 * or switching dictionaries; locking, saving and completing reviews; streaming the document text;
 * and queuing Excel or annotated-document exports. Every handler first reads the workspace id, and
 * often the username, from ContextManagerService, then passes them with the path ids to
 * MiscAnalysisShreddingService. Some handlers call
 * NextgenEntityManager.validateNextgenEntityAccess before the service call, so a failed check
 * stops the request before anything runs. Job creation and the exports return the service's
 * JobStoreStatus rather than report data.
 */
package com.calvitra.nextgen.miscanalysis.controller;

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
import com.calvitra.nextgen.miscanalysis.service.MiscAnalysisShreddingService;
import com.calvitra.nextgen.service.NextgenEntityManager;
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

@RestController
@RequestMapping("/nextgen/shredding/misc-analysis")
@AllArgsConstructor
public class MiscAnalysisShreddingController {

    /**
     * Does all the shredding work; every handler calls it at least once.
     */
    private final MiscAnalysisShreddingService miscAnalysisShreddingService;
    /**
     * Supplies the workspace id and username for the current request; handlers read them from here
     * rather than from request parameters.
     */
    private final ContextManagerService contextManagerService;
    /**
     * Used only for the per-record access check, always with EntityTypeEnum.MISC_ANALYSIS.
     */
    private final NextgenEntityManager nextgenEntityManager;


    /**
     * Create a shred report for a misc analysis record.
     *
     * @param request  HTTP servlet request
     * @param miscAnalysisId  misc analysis ID
     * @param nextgenDocumentId document ID
     * @param dictionaryId     dictionary ID
     * @param shredName        report name
     * @param templateId       template ID
     *
     * @return 200 OK with a JobStoreStatus object.
     */
    @PostMapping(value = {"/{miscAnalysisId}"})
    public ResponseEntity<JobStoreStatus> createShredReport(HttpServletRequest request,
            @PathVariable("miscAnalysisId") Integer miscAnalysisId,
            @RequestParam Integer nextgenDocumentId,
            @RequestParam Integer dictionaryId,
            @RequestParam String shredName,
            @RequestParam(required = false) String templateId) throws Exception {

        // getContext() is called once per value; both values come from the current context, never
        // from the URL or body.
        Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
        String username = contextManagerService.getContext().getUsername();

        // The name is checked before the template id is converted or any job is built, so a bad
        // name fails first. The untrimmed shredName is what gets validated, and the final null is
        // passed as it stands.
        miscAnalysisShreddingService.validateReportName(miscAnalysisId, workspaceId, shredName, null);

        // templateId is optional for Spring binding, so null can arrive here; turning the string
        // into the int stored in the request is left entirely to ShredTemplateIds.requireId.
        int requiredTemplateId = ShredTemplateIds.requireId(templateId);
        // Only the stored name is trimmed: "  Q3 terms " becomes "Q3 terms". SHRED_MISC_ANALYSIS
        // is the event tag carried with this request.
        NewShredRequest newShredRequest = new NewShredRequest(miscAnalysisId, nextgenDocumentId, dictionaryId,
                requiredTemplateId, shredName.trim(), IntercomEvents.SHRED_MISC_ANALYSIS);
        // The servlet request is forwarded alongside the built request. The resulting
        // JobStoreStatus is returned with 200, whereas the export endpoints return theirs with
        // 202.
        JobStoreStatus jobStoreStatus = miscAnalysisShreddingService.createShredReport(request, workspaceId, username, newShredRequest);

        return ResponseEntity.ok().body(jobStoreStatus);
    }

    /**
     * Rename a miscellaneous analysis shredding report.
     *
     * @param miscAnalysisId misc analysis ID
     * @param reportId shred report ID
     * @param renameRequest request containing the new report name
     * @return 200 OK with the renamed shred report
     * @throws ReportNameValidationException if the name is invalid
     * @throws ReportNotFoundException if the report does not exist
     */
    @PutMapping("/{miscAnalysisId}/report/{reportId}/name")
    public ResponseEntity<ShredReport> renameShredReport(@PathVariable("miscAnalysisId") Integer miscAnalysisId,
            @PathVariable("reportId") Integer reportId,
            @RequestBody RenameReportRequest renameRequest)
            throws SQLException, ReportNameValidationException, ReportNotFoundException {

        // Reading the username before the access check has no effect on it; the check itself runs
        // before the rename, so if it throws, the report name is left unchanged.
        Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
        String username = contextManagerService.getContext().getUsername();
        nextgenEntityManager.validateNextgenEntityAccess(workspaceId, miscAnalysisId, EntityTypeEnum.MISC_ANALYSIS);

        // Of the body, only getName() is used, passed untrimmed; the username is forwarded
        // alongside it.
        ShredReport updated = miscAnalysisShreddingService.renameMiscAnalysisShredReport(workspaceId, miscAnalysisId, reportId, renameRequest.getName(), username);
        return ResponseEntity.ok(updated);
    }

    /**
     * Fetch summary for all of the shred reports for a miscellaneous analysis record.
     *
     * @param miscAnalysisId misc analysis ID
     * @return 200 OK with the shred reports
     */
    @GetMapping("/{miscAnalysisId}")
    public ResponseEntity<List<ShredReport>> getAllShredReports(@PathVariable("miscAnalysisId") Integer miscAnalysisId) throws Exception {
        Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
        // The controller makes no access check here; the context workspace id and the path id go
        // straight to the service, and its list is returned unchanged.
        List<ShredReport> shredReports = miscAnalysisShreddingService.getShredReports(workspaceId, miscAnalysisId);

        return ResponseEntity.ok(shredReports);
    }

    /**
     * Get single report with term instances.
     *
     * @param miscAnalysisId misc analysis ID
     * @param reportId shred report ID
     * @param termInstances selected term instances
     * @return 200 OK with the shred report and matching term instances
     */
    @PostMapping("/{miscAnalysisId}/report/{reportId}")
    public ResponseEntity<ShredReportWithTermInstances> getShredReportWithTermInstances(@PathVariable("miscAnalysisId") Integer miscAnalysisId,
            @PathVariable("reportId") Integer reportId,
            @RequestBody TermInstances termInstances) throws Exception {
        // Mapped to POST so the TermInstances selection can travel in the request body, although
        // the handler only fetches and returns a result.
        Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
        String username = contextManagerService.getContext().getUsername();

        // Argument order here is workspaceId, username, miscAnalysisId, reportId, then the
        // selection.
        ShredReportWithTermInstances shredReportWithTermInstances = miscAnalysisShreddingService.getShredReportWithTermInstances(workspaceId, username, miscAnalysisId, reportId, termInstances);

        return ResponseEntity.ok(shredReportWithTermInstances);
    }

    /**
     * Get selected document categories for the misc analysis shred view.
     *
     * @param miscAnalysisId misc analysis ID
     * @param reportId shred report ID
     * @param categories selected categories
     * @return 200 OK with selected document rows for the categories
     */
    @PostMapping("/{miscAnalysisId}/report/{reportId}/categories")
    public ResponseEntity<List<DocumentResponse>> getDocumentCategories(@PathVariable("miscAnalysisId") Integer miscAnalysisId,
            @PathVariable("reportId") Integer reportId,
            @RequestBody Categories categories) throws Exception {
        Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
        // Mind the argument order: reportId comes before workspaceId and miscAnalysisId in this
        // service method, unlike most other calls. The constant true is passed as it stands, and
        // the client's categories choose the rows.
        List<DocumentResponse> documentResponses = miscAnalysisShreddingService.getShredDocumentCategories(reportId, workspaceId, miscAnalysisId, true, categories);

        return ResponseEntity.ok(documentResponses);
    }

    /**
     * Get section term instances for the misc analysis shred view.
     *
     * @param miscAnalysisId misc analysis ID
     * @param reportId shred report ID
     * @return 200 OK with section term instance rows
     */
    @GetMapping("/{miscAnalysisId}/report/{reportId}/sections")
    public ResponseEntity<List<ShreddingTermInstancesResponse>> getDocumentSections(@PathVariable("miscAnalysisId") Integer miscAnalysisId,
            @PathVariable("reportId") Integer reportId) throws DictionaryNotFoundException, ValidateException, SQLException {
        Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
        String username = contextManagerService.getContext().getUsername();
        // A plain GET with no body, so the only input is the two path ids plus the context values.
        List<ShreddingTermInstancesResponse> sectionTermInstancesResponses = miscAnalysisShreddingService.getSections(workspaceId, username, miscAnalysisId, reportId);

        return ResponseEntity.ok(sectionTermInstancesResponses);
    }

    /**
     * Get term instances for the misc analysis shred view.
     *
     * @param miscAnalysisId misc analysis ID
     * @param reportId shred report ID
     * @param termInstances selected term instances
     * @return 200 OK with term instance rows
     */
    @PostMapping("/{miscAnalysisId}/report/{reportId}/termInstances")
    public ResponseEntity<List<ShreddingTermInstancesResponse>> getDocumentTermInstances(@PathVariable("miscAnalysisId") Integer miscAnalysisId,
            @PathVariable("reportId") Integer reportId,
            @RequestBody TermInstances termInstances) throws SQLException, DictionaryNotFoundException, ValidateException {
        Integer workspaceId  = contextManagerService.getContext().getWorkspaceId();
        String username = contextManagerService.getContext().getUsername();
        // Takes the same inputs as getShredReportWithTermInstances but returns only the term
        // instance rows, without the report wrapper.
        List<ShreddingTermInstancesResponse> termInstancesResponses = miscAnalysisShreddingService.getTermInstances(workspaceId, username, miscAnalysisId, reportId, termInstances);

        return ResponseEntity.ok(termInstancesResponses);
    }

    /**
     * Refresh the misc analysis shred report statistics.
     *
     * @param miscAnalysisId misc analysis ID
     * @param reportId shred report ID
     * @return 200 OK with refreshed document categories
     */
    @PostMapping("/{miscAnalysisId}/report/{reportId}/refreshStats")
    public ResponseEntity<List<DocumentResponse>> refreshStats(@PathVariable("miscAnalysisId") Integer miscAnalysisId,
            @PathVariable("reportId") Integer reportId) throws Exception {

        Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
        // Order matters: statistics are refreshed first, then the categories are reread, so the
        // response shows the refreshed report. Categories are passed as null here, whereas the
        // categories endpoint forwards the client's selection.
        miscAnalysisShreddingService.refreshStats(workspaceId, miscAnalysisId, reportId);
        List<DocumentResponse> documentResponses = miscAnalysisShreddingService.getShredDocumentCategories(reportId, workspaceId, miscAnalysisId, true, null);

        return ResponseEntity.ok(documentResponses);
    }

    /**
     * Change the dictionary used by a misc analysis shred report.
     *
     * @param miscAnalysisId misc analysis ID
     * @param reportId shred report ID
     * @param dictionaryId dictionary ID
     * @return 200 OK with refreshed document categories
     */
    @PostMapping("/{miscAnalysisId}/report/{reportId}/changeDictionary/{dictionaryId}")
    public ResponseEntity<List<DocumentResponse>> changeDictionary(@PathVariable("miscAnalysisId") Integer miscAnalysisId,
                                                  @PathVariable("reportId") Integer reportId,
                                                  @PathVariable("dictionaryId") Integer dictionaryId) throws Exception {
        Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
        // Same two-step pattern as refreshStats: switch the report to dictionaryId, then reread
        // the categories with null so the client receives the rows after the change.
        miscAnalysisShreddingService.changeDictionary(workspaceId, miscAnalysisId, reportId, dictionaryId);
        List<DocumentResponse> documentResponses = miscAnalysisShreddingService.getShredDocumentCategories(reportId, workspaceId, miscAnalysisId, true, null);

        return ResponseEntity.ok(documentResponses);
    }

    /**
     * Stream the document that owns the given misc analysis shred report as plain text.
     *
     * @param miscAnalysisId misc analysis ID
     * @param reportId shred report ID
     * @param request HTTP servlet request
     * @param response HTTP servlet response
     * @return 200 OK after the document stream response has been written
     */
    @GetMapping(path = "/{miscAnalysisId}/report/{reportId}/documentStream", produces = MediaType.TEXT_PLAIN_VALUE)
    public ResponseEntity<Void> streamShreddingDocumentById(@PathVariable("miscAnalysisId") Integer miscAnalysisId,
            @PathVariable("reportId") Integer reportId,
            HttpServletRequest request,
            HttpServletResponse response) throws SQLException, IOException {
        Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
        // The service writes the document text into response itself; the ResponseEntity returned
        // afterwards carries no body.
        miscAnalysisShreddingService.streamShreddingDocumentById(workspaceId, miscAnalysisId, reportId, request, response);
        return ResponseEntity.ok().build();
    }

    /**
     * Lock a shred report for review.
     *
     * @param reportId shred report ID
     * @param miscAnalysisId misc analysis ID
     * @return 200 OK when the report lock state changes
     */
    @GetMapping(path = {"/{miscAnalysisId}/report/{reportId}/lock"})
    public ResponseEntity<String> lockReport(@PathVariable("reportId") Integer reportId,
               @PathVariable("miscAnalysisId") Integer miscAnalysisId) throws SQLException, LockedException {
        Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
        // Lock and unlock run the same two steps, the access check then lockReport, and differ
        // only in the boolean: true here, false in unlockReport. The service takes reportId before
        // miscAnalysisId, matching this handler's parameter order.
        nextgenEntityManager.validateNextgenEntityAccess(workspaceId, miscAnalysisId, EntityTypeEnum.MISC_ANALYSIS);
        miscAnalysisShreddingService.lockReport(reportId, miscAnalysisId, true);
        return ResponseEntity.ok().build();
    }

    /**
     * Unlock a shred report for review.
     *
     * @param reportId shred report ID
     * @param miscAnalysisId misc analysis ID
     * @return 200 OK when the report lock state changes
     */
    @GetMapping(path = {"/{miscAnalysisId}/report/{reportId}/unlock"})
    public ResponseEntity<String> unlockReport(@PathVariable("reportId") Integer reportId,
                                               @PathVariable("miscAnalysisId") Integer miscAnalysisId) throws SQLException, LockedException {
        Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
        nextgenEntityManager.validateNextgenEntityAccess(workspaceId, miscAnalysisId, EntityTypeEnum.MISC_ANALYSIS);
        // false undoes the true passed by lockReport; the access check has already run, exactly as
        // when locking.
        miscAnalysisShreddingService.lockReport(reportId, miscAnalysisId, false);
        return ResponseEntity.ok().build();
    }

    /**
     * Save a report in progress.
     *
     * @param miscAnalysisId misc analysis ID
     * @param reportId shred report ID
     * @param request shredding review save request
     * @return 200 OK after the save is complete
     */
    @PutMapping("/{miscAnalysisId}/report/{reportId}/save")
    public ResponseEntity<Void> saveReview(@PathVariable("miscAnalysisId") Integer miscAnalysisId,
                                           @PathVariable("reportId") Integer reportId,
                                           @RequestBody ShredReviewSaveRequest request) throws SQLException, LockedException,
            ShredReviewValidationException, ReportNotFoundException, DocumentNotFoundException {
        Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
        nextgenEntityManager.validateNextgenEntityAccess(workspaceId, miscAnalysisId, EntityTypeEnum.MISC_ANALYSIS);
        // Save and complete call the same service method and differ only in the status:
        // IN_PROGRESS here, COMPLETE in completeReview. Exceptions such as LockedException or
        // ShredReviewValidationException propagate unchanged.
        miscAnalysisShreddingService.saveReviewRequest(miscAnalysisId, reportId, workspaceId, ReportStatus.IN_PROGRESS, request);

        return ResponseEntity.ok().build();
    }

    /**
     * Mark a report as complete.
     *
     * @param miscAnalysisId misc analysis ID
     * @param reportId shred report ID
     * @param request shredding review save request
     * @return 200 OK after the report completion is saved
     */
    @PutMapping("/{miscAnalysisId}/report/{reportId}/complete")
    public ResponseEntity<Void> completeReview(@PathVariable("miscAnalysisId") Integer miscAnalysisId,
                                           @PathVariable("reportId") Integer reportId,
                                           @RequestBody ShredReviewSaveRequest request) throws SQLException, LockedException,
            ShredReviewValidationException, ReportNotFoundException, DocumentNotFoundException {
        Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
        nextgenEntityManager.validateNextgenEntityAccess(workspaceId, miscAnalysisId, EntityTypeEnum.MISC_ANALYSIS);
        // ReportStatus.COMPLETE is the only difference from saveReview; body, access check and
        // argument order are identical.
        miscAnalysisShreddingService.saveReviewRequest(miscAnalysisId, reportId, workspaceId, ReportStatus.COMPLETE, request);

        return ResponseEntity.ok().build();
    }

    /**
     * Delete a shred report.
     *
     * @param miscAnalysisId misc analysis ID
     * @param reportId shred report ID
     * @return 200 OK after the shred report is deleted
     */
    @DeleteMapping("/{miscAnalysisId}/report/{reportId}")
    public ResponseEntity<String> deleteReport(@PathVariable("miscAnalysisId") Integer miscAnalysisId,
                                               @PathVariable("reportId") Integer reportId) throws SQLException, LockedException {
        Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
        nextgenEntityManager.validateNextgenEntityAccess(workspaceId, miscAnalysisId, EntityTypeEnum.MISC_ANALYSIS);
        // reportId is passed before miscAnalysisId, as in lockReport; the handler answers 200 with
        // no body after the service returns.
        miscAnalysisShreddingService.deleteShredReport(reportId, miscAnalysisId);
        return ResponseEntity.ok().build();
    }

    /**
     * Export the simple shred report to Excel.
     *
     * @param miscAnalysisId misc analysis ID
     * @param reportId shred report ID
     * @param shredOptions shred display options
     * @param request HTTP servlet request
     * @return 202 ACCEPTED with an export job status
     */
    @PostMapping("/{miscAnalysisId}/report/{reportId}/export/simpleShred")
    public ResponseEntity<JobStoreStatus> exportSimpleShred(@PathVariable("miscAnalysisId") Integer miscAnalysisId,
                                                            @PathVariable("reportId") Integer reportId,
                                                            @RequestBody ShredOptionsRequest shredOptions,
                                                            HttpServletRequest request)
            throws Exception {
        Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
        // The simple and category exports share exportToExcel and differ only in the ReportType
        // constant. The JobStoreStatus is returned with 202 Accepted, and the controller makes no
        // access check first.
        JobStoreStatus status = miscAnalysisShreddingService.exportToExcel(request, workspaceId, miscAnalysisId, reportId, ReportType.EXCEL_SIMPLE_SHRED, shredOptions);

        return ResponseEntity.accepted().body(status);
    }

    /**
     * Export the category shred report to Excel.
     *
     * @param miscAnalysisId misc analysis ID
     * @param reportId shred report ID
     * @param shredOptions shred display options
     * @param request HTTP servlet request
     * @return 202 ACCEPTED with an export job status
     */
    @PostMapping("/{miscAnalysisId}/report/{reportId}/export/categoryShred")
    public ResponseEntity<JobStoreStatus> exportCategoryShred(@PathVariable("miscAnalysisId") Integer miscAnalysisId,
                                                              @PathVariable("reportId") Integer reportId,
                                                              @RequestBody ShredOptionsRequest shredOptions,
                                                              HttpServletRequest request)
            throws Exception {
        Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
        // EXCEL_CATEGORY_SHRED is the only difference from exportSimpleShred; the options body and
        // servlet request are forwarded in the same way.
        JobStoreStatus status = miscAnalysisShreddingService.exportToExcel(request, workspaceId, miscAnalysisId, reportId, ReportType.EXCEL_CATEGORY_SHRED, shredOptions);

        return ResponseEntity.accepted().body(status);
    }

    /**
     * Export an annotated document for a misc analysis shred report.
     *
     * @param miscAnalysisId misc analysis ID
     * @param reportId shred report ID
     * @param body annotation filters
     * @param request HTTP servlet request
     * @return 202 ACCEPTED with an export job status
     */
    @PostMapping("/{miscAnalysisId}/report/{reportId}/export/annotatedDocument")
    public ResponseEntity<JobStoreStatus> exportAnnotatedDocument(@PathVariable("miscAnalysisId") Integer miscAnalysisId,
                                                                  @PathVariable("reportId") Integer reportId,
                                                                  @RequestBody AnnotatedDocumentExportRequest body,
                                                                  HttpServletRequest request)
            throws Exception {
        Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
        // Unlike the two Excel exports, this export checks access to the record before the service
        // is called, so a failed check queues nothing.
        nextgenEntityManager.validateNextgenEntityAccess(workspaceId, miscAnalysisId, EntityTypeEnum.MISC_ANALYSIS);
        // The annotation filters in body pass through unchanged together with the servlet request.
        JobStoreStatus status = miscAnalysisShreddingService.exportAnnotatedDocument(request, workspaceId, miscAnalysisId, reportId, body);
        return ResponseEntity.accepted().body(status);
    }
}
