/*
 * Serves the REST endpoints under /nextgen/shredding/opportunity for creating, listing, renaming,
 * reading, reviewing, locking, deleting and exporting shred reports that belong to an opportunity.
 * Each handler first reads the workspace id, and where the service needs it the username, from
 * ContextManagerService's current context. It then hands the real work to
 * OpportunityShreddingService, in several handlers only after an access check through
 * NextgenEntityManager. Work that runs as a job (creating a shred and the three exports) answers
 * 202 Accepted with a JobStoreStatus, while reads and direct changes answer 200.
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
import com.calvitra.nextgen.service.shredding.OpportunityShreddingService;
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
 * Lombok's RequiredArgsConstructor builds a constructor over the three final fields, and Spring
 * supplies them through it, so a new dependency only needs to be added as another private final
 * field.
 */
@RestController
@RequestMapping("/nextgen/shredding/opportunity")
@RequiredArgsConstructor
public class OpportunityShreddingController {

	/**
	 * Does all report work; every endpoint in this controller delegates to it.
	 */
	private final OpportunityShreddingService opportunityShreddingService;
	/**
	 * Supplies the per-request context from which each handler reads the workspace id and
	 * username; neither is ever taken from the request path or body.
	 */
	private final ContextManagerService contextManagerService;
	/**
	 * Gives the access checks on the opportunity, through a one-argument overload (rename) and a
	 * three-argument overload with workspace id and entity type (lock, unlock, save, complete,
	 * delete, annotated export).
	 */
	private final NextgenEntityManager nextgenEntityManager;

	/**
	 * The name is checked before the template id is converted and before the job starts, so a
	 * rejected name stops the request with nothing created; only the service call gets the trimmed
	 * name, while validateReportName receives it untrimmed. Spring rejects the request when any
	 * required parameter is missing, but templateId may be absent and is passed as null to
	 * ShredTemplateIds.requireId, which alone decides how that case ends.
	 */
	@PostMapping(value = "/{opportunityId}")
	public ResponseEntity<JobStoreStatus> createOpportunityShredReport(
			@PathVariable(value = "opportunityId", required = true) Integer opportunityId,
			@RequestParam(required = true) Integer nextgenDocumentId, @RequestParam(required = true) Integer dictionaryId,
			@RequestParam(required = true) String shredName, @RequestParam(required = false) String templateId,
			HttpServletRequest request) throws Exception {
		Integer workspaceId = this.contextManagerService.getContext().getWorkspaceId();
		String username = this.contextManagerService.getContext().getUsername();
		this.opportunityShreddingService.validateReportName(opportunityId, workspaceId, shredName, null);
		int requiredTemplateId = ShredTemplateIds.requireId(templateId);
		JobStoreStatus status = this.opportunityShreddingService.createShredReport(request, workspaceId, username,
				new NewShredRequest(opportunityId, nextgenDocumentId, dictionaryId, requiredTemplateId,
						shredName.trim(), IntercomEvents.SHRED_OPPORTUNITY));
		// 202 Accepted is returned because the body carries the job's status and not the finished
		// report.
		return ResponseEntity.accepted().body(status);
	}

	/**
	 * Only the name is read from RenameReportRequest; the updated ShredReport the service returns
	 * becomes the response body. The access check here passes only the opportunity id, unlike the
	 * lock and review endpoints.
	 */
	@PutMapping(value = "/{opportunityId}/report/{reportId}/name")
	public ResponseEntity<ShredReport> renameOpportunityShredReport(
			@PathVariable(value = "opportunityId", required = true) Integer opportunityId,
			@PathVariable(value = "reportId", required = true) Integer reportId,
			@RequestBody RenameReportRequest renameRequest)
			throws SQLException, ReportNameValidationException, ReportNotFoundException {
		Integer workspaceId = this.contextManagerService.getContext().getWorkspaceId();
		String username = this.contextManagerService.getContext().getUsername();
		// Runs before the rename so that an opportunity failing the check causes no write.
		this.nextgenEntityManager.validateNextgenEntityAccess(opportunityId);
		ShredReport updated = this.opportunityShreddingService.renameOpportunityShredReport(workspaceId, opportunityId,
				reportId, renameRequest.getName(), username);
		return ResponseEntity.ok(updated);
	}

	/**
	 * Lists all shred reports of the opportunity in the current workspace; no NextgenEntityManager
	 * check runs here, so scoping rests on the workspace id given to the service.
	 */
	@GetMapping(value = "/{opportunityId}")
	public ResponseEntity<List<ShredReport>> getAllOpportunityShreds(
			@PathVariable(value = "opportunityId", required = true) Integer opportunityId) throws Exception {
		Integer workspaceId = this.contextManagerService.getContext().getWorkspaceId();
		return ResponseEntity.ok(this.opportunityShreddingService.getShredReports(workspaceId, opportunityId));
	}

	/**
	 * Mapped as POST although it only reads, because the TermInstances body carries the selection
	 * the service applies to the report it returns.
	 */
	@PostMapping(value = "/{opportunityId}/report/{reportId}")
	public ResponseEntity<ShredReportWithTermInstances> getOpportunityShredReportWithTermInstances(
			@PathVariable(value = "opportunityId", required = true) Integer opportunityId,
			@PathVariable(value = "reportId", required = true) Integer reportId,
			@RequestBody TermInstances termInstances) throws Exception {
		Integer workspaceId = this.contextManagerService.getContext().getWorkspaceId();
		String username = this.contextManagerService.getContext().getUsername();
		return ResponseEntity.ok(this.opportunityShreddingService.getShredReportWithTermInstances(workspaceId, username,
				opportunityId, reportId, termInstances));
	}

	/**
	 * Returns the report's documents grouped by the categories in the body; refreshStats and
	 * changeDictionary make this same call with null categories to send back the full current view
	 * after they change something.
	 */
	@PostMapping(value = "/{opportunityId}/report/{reportId}/categories")
	public ResponseEntity<List<DocumentResponse>> getOpportunityDocumentCategories(
			@PathVariable(value = "opportunityId", required = true) Integer opportunityId,
			@PathVariable(value = "reportId", required = true) Integer reportId, @RequestBody Categories categories)
			throws Exception {
		Integer workspaceId = this.contextManagerService.getContext().getWorkspaceId();
		return ResponseEntity.ok(this.opportunityShreddingService.getShredDocumentCategories(reportId, workspaceId,
				opportunityId, true, categories));
	}

	/**
	 * Returns the report's sections as ShreddingTermInstancesResponse items; unlike the categories
	 * call, it takes no request body and needs the username as well as the workspace.
	 */
	@GetMapping(value = "/{opportunityId}/report/{reportId}/sections")
	public ResponseEntity<List<ShreddingTermInstancesResponse>> getOpportunityDocumentSections(
			@PathVariable(value = "opportunityId", required = true) Integer opportunityId,
			@PathVariable(value = "reportId", required = true) Integer reportId)
			throws DictionaryNotFoundException, ValidateException, SQLException {
		Integer workspaceId = this.contextManagerService.getContext().getWorkspaceId();
		String username = this.contextManagerService.getContext().getUsername();
		return ResponseEntity.ok(this.opportunityShreddingService.getSections(workspaceId, username, opportunityId,
				reportId));
	}

	/**
	 * Same response type as the sections endpoint, but filtered by the TermInstances body, so it
	 * is a POST.
	 */
	@PostMapping(value = "/{opportunityId}/report/{reportId}/termInstances")
	public ResponseEntity<List<ShreddingTermInstancesResponse>> getOpportunityDocumentTermInstances(
			@PathVariable(value = "opportunityId", required = true) Integer opportunityId,
			@PathVariable(value = "reportId", required = true) Integer reportId,
			@RequestBody TermInstances termInstances)
			throws SQLException, DictionaryNotFoundException, ValidateException {
		Integer workspaceId = this.contextManagerService.getContext().getWorkspaceId();
		String username = this.contextManagerService.getContext().getUsername();
		return ResponseEntity.ok(this.opportunityShreddingService.getTermInstances(workspaceId, username, opportunityId,
				reportId, termInstances));
	}

	/**
	 * Stats are refreshed first and then read back, so the categories returned already hold the
	 * refreshed numbers; swapping the two calls would send the previous values.
	 */
	@PostMapping(value = "/{opportunityId}/report/{reportId}/refreshStats")
	public ResponseEntity<List<DocumentResponse>> refreshOpportunityStats(
			@PathVariable(value = "opportunityId", required = true) Integer opportunityId,
			@PathVariable(value = "reportId", required = true) Integer reportId) throws Exception {
		Integer workspaceId = this.contextManagerService.getContext().getWorkspaceId();
		// If the refresh throws, the exception leaves the handler before any categories are read,
		// so the caller gets no partial view.
		this.opportunityShreddingService.refreshStats(workspaceId, opportunityId, reportId);
		return ResponseEntity.ok(this.opportunityShreddingService.getShredDocumentCategories(reportId, workspaceId,
				opportunityId, true, null));
	}

	/**
	 * The dictionary change is applied before the re-read for the same reason as in refreshStats:
	 * the response must show documents as matched by the new dictionary.
	 */
	@PostMapping(value = "/{opportunityId}/report/{reportId}/changeDictionary/{dictionaryId}")
	public ResponseEntity<List<DocumentResponse>> changeOpportunityDictionary(
			@PathVariable(value = "opportunityId", required = true) Integer opportunityId,
			@PathVariable(value = "reportId", required = true) Integer reportId,
			@PathVariable(value = "dictionaryId", required = true) Integer dictionaryId) throws Exception {
		Integer workspaceId = this.contextManagerService.getContext().getWorkspaceId();
		this.opportunityShreddingService.changeDictionary(workspaceId, opportunityId, reportId, dictionaryId);
		return ResponseEntity.ok(this.opportunityShreddingService.getShredDocumentCategories(reportId, workspaceId,
				opportunityId, true, null));
	}

	/**
	 * The service writes the document straight into the servlet response, using the request as
	 * well; the empty ResponseEntity that follows adds no body of its own.
	 */
	@GetMapping(path = "/{opportunityId}/report/{reportId}/documentStream", produces = MediaType.TEXT_PLAIN_VALUE)
	public ResponseEntity<Void> streamOpportunityShreddingDocumentById(
			@PathVariable(value = "opportunityId", required = true) Integer opportunityId,
			@PathVariable(value = "reportId", required = true) Integer reportId, HttpServletRequest req,
			HttpServletResponse resp) throws SQLException, IOException {
		Integer workspaceId = this.contextManagerService.getContext().getWorkspaceId();
		this.opportunityShreddingService.streamShreddingDocumentById(workspaceId, opportunityId, reportId, req, resp);
		return ResponseEntity.ok().build();
	}

	/**
	 * Path variables are bound by name, so the order of reportId and opportunityId in the
	 * signature does not matter. Locking and unlocking share lockReport and differ only by the
	 * boolean flag.
	 */
	@GetMapping(path = "/{opportunityId}/report/{reportId}/lock")
	public ResponseEntity<String> lockReport(@PathVariable(value = "reportId", required = true) Integer reportId,
			@PathVariable(value = "opportunityId", required = true) Integer opportunityId)
			throws SQLException, LockedException {
		Integer workspaceId = this.contextManagerService.getContext().getWorkspaceId();
		// The access check runs before the lock state changes, so a refused opportunity leaves the
		// lock untouched.
		this.nextgenEntityManager.validateNextgenEntityAccess(workspaceId, opportunityId, EntityTypeEnum.OPPORTUNITY);
		this.opportunityShreddingService.lockReport(reportId, opportunityId, true);
		return ResponseEntity.ok().build();
	}

	/**
	 * Mirror of lockReport with false passed, under the same access check and the same declared
	 * LockedException.
	 */
	@GetMapping(path = "/{opportunityId}/report/{reportId}/unlock")
	public ResponseEntity<String> unlockReport(@PathVariable(value = "reportId", required = true) Integer reportId,
			@PathVariable(value = "opportunityId", required = true) Integer opportunityId)
			throws SQLException, LockedException {
		Integer workspaceId = this.contextManagerService.getContext().getWorkspaceId();
		this.nextgenEntityManager.validateNextgenEntityAccess(workspaceId, opportunityId, EntityTypeEnum.OPPORTUNITY);
		this.opportunityShreddingService.lockReport(reportId, opportunityId, false);
		return ResponseEntity.ok().build();
	}

	/**
	 * Save and complete call the same saveReviewRequest with the same body; the only difference is
	 * the ReportStatus passed, IN_PROGRESS here, which marks the review as still open.
	 */
	@PutMapping(value = "/{opportunityId}/report/{reportId}/save")
	public ResponseEntity<Void> saveReview(
			@PathVariable(value = "opportunityId", required = true) Integer opportunityId,
			@PathVariable(value = "reportId", required = true) Integer reportId,
			@RequestBody ShredReviewSaveRequest reviewSaveDetails)
			throws SQLException, LockedException, ShredReviewValidationException, ReportNotFoundException,
			DocumentNotFoundException {
		Integer workspaceId = this.contextManagerService.getContext().getWorkspaceId();
		this.nextgenEntityManager.validateNextgenEntityAccess(workspaceId, opportunityId, EntityTypeEnum.OPPORTUNITY);
		this.opportunityShreddingService.saveReviewRequest(opportunityId, reportId, workspaceId,
				ReportStatus.IN_PROGRESS, reviewSaveDetails);
		return ResponseEntity.ok().build();
	}

	/**
	 * Identical to saveReview apart from passing ReportStatus.COMPLETE, so any change to the
	 * review payload handling belongs in the shared service method, not here.
	 */
	@PutMapping(value = "/{opportunityId}/report/{reportId}/complete")
	public ResponseEntity<Void> completeReview(
			@PathVariable(value = "opportunityId", required = true) Integer opportunityId,
			@PathVariable(value = "reportId", required = true) Integer reportId,
			@RequestBody ShredReviewSaveRequest reviewSaveDetails)
			throws SQLException, LockedException, ShredReviewValidationException, ReportNotFoundException,
			DocumentNotFoundException {
		Integer workspaceId = this.contextManagerService.getContext().getWorkspaceId();
		this.nextgenEntityManager.validateNextgenEntityAccess(workspaceId, opportunityId, EntityTypeEnum.OPPORTUNITY);
		this.opportunityShreddingService.saveReviewRequest(opportunityId, reportId, workspaceId,
				ReportStatus.COMPLETE, reviewSaveDetails);
		return ResponseEntity.ok().build();
	}

	/**
	 * The access check runs before deletion so a refused request removes nothing; LockedException
	 * is among the failures this handler declares.
	 */
	@DeleteMapping("/{opportunityId}/report/{reportId}")
	public ResponseEntity<String> deleteReport(
			@PathVariable(value = "opportunityId", required = true) Integer opportunityId,
			@PathVariable(value = "reportId", required = true) Integer reportId)
			throws SQLException, LockedException {
		Integer workspaceId = this.contextManagerService.getContext().getWorkspaceId();
		this.nextgenEntityManager.validateNextgenEntityAccess(workspaceId, opportunityId, EntityTypeEnum.OPPORTUNITY);
		this.opportunityShreddingService.deleteShredReport(reportId, opportunityId);
		return ResponseEntity.ok().build();
	}

	/**
	 * The simple and category exports share exportToExcel and differ only in the ReportType
	 * passed; the ShredOptionsRequest body is forwarded unchanged. Neither calls
	 * NextgenEntityManager before starting the job.
	 */
	@PostMapping(value = "/{opportunityId}/report/{reportId}/export/simpleShred")
	public ResponseEntity<JobStoreStatus> exportSimpleShred(
			@PathVariable(value = "opportunityId", required = true) Integer opportunityId,
			@PathVariable(value = "reportId", required = true) Integer reportId,
			@RequestBody ShredOptionsRequest shredOptionsRequest, HttpServletRequest request) throws Exception {
		Integer workspaceId = this.contextManagerService.getContext().getWorkspaceId();
		JobStoreStatus status = this.opportunityShreddingService.exportToExcel(request, workspaceId, opportunityId,
				reportId, ReportType.EXCEL_SIMPLE_SHRED, shredOptionsRequest);
		return ResponseEntity.accepted().body(status);
	}

	/**
	 * Same flow as exportSimpleShred with ReportType.EXCEL_CATEGORY_SHRED, also answering 202 with
	 * the job status.
	 */
	@PostMapping(value = "/{opportunityId}/report/{reportId}/export/categoryShred")
	public ResponseEntity<JobStoreStatus> exportCategoryShred(
			@PathVariable(value = "opportunityId", required = true) Integer opportunityId,
			@PathVariable(value = "reportId", required = true) Integer reportId,
			@RequestBody ShredOptionsRequest shredOptionsRequest, HttpServletRequest request) throws Exception {
		Integer workspaceId = this.contextManagerService.getContext().getWorkspaceId();
		JobStoreStatus status = this.opportunityShreddingService.exportToExcel(request, workspaceId, opportunityId,
				reportId, ReportType.EXCEL_CATEGORY_SHRED, shredOptionsRequest);
		return ResponseEntity.accepted().body(status);
	}

	/**
	 * The fully qualified RequestBody annotation is the same Spring annotation imported above.
	 * This export checks access on the opportunity before the job is queued, then returns 202 with
	 * the job's status.
	 */
	@PostMapping(value = "/{opportunityId}/report/{reportId}/export/annotatedDocument")
	public ResponseEntity<JobStoreStatus> exportAnnotatedDocument(
			@PathVariable(value = "opportunityId", required = true) Integer opportunityId,
			@PathVariable(value = "reportId", required = true) Integer reportId,
			@org.springframework.web.bind.annotation.RequestBody AnnotatedDocumentExportRequest body,
			HttpServletRequest request) throws Exception {
		Integer workspaceId = this.contextManagerService.getContext().getWorkspaceId();
		this.nextgenEntityManager.validateNextgenEntityAccess(workspaceId, opportunityId, EntityTypeEnum.OPPORTUNITY);
		JobStoreStatus status = this.opportunityShreddingService.exportAnnotatedDocument(request, workspaceId,
				opportunityId, reportId, body);
		return ResponseEntity.accepted().body(status);
	}
}
