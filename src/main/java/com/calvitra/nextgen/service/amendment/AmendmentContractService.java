/*
 * Specialises the shared amendment comparison workflow in AmendmentService for contracts. It
 * resolves documents through the contract's linked documents and stores reports through the
 * contract-specific repositories. Before it delegates any write (create, paragraph update, status,
 * lock, review, rename, delete) to the base class, it asserts that the contract is not archived.
 * The workspace and username come from ContextManagerService on each call, except where the caller
 * passes them in. Deleting a report also removes its related conversations and records an
 * activity-log event. Renaming validates the name format and uniqueness before it updates the row
 * and then re-reads it.
 */
package com.calvitra.nextgen.service.amendment;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.activitylog.dto.ActivityEvent;
import com.calvitra.activitylog.enums.ActionType;
import com.calvitra.activitylog.enums.ActivityEntityType;
import com.calvitra.activitylog.enums.ActivityEventDescription;
import com.calvitra.activitylog.enums.Area;
import com.calvitra.activitylog.enums.SubArea;
import com.calvitra.activitylog.service.ActivityLogService;
import com.calvitra.activitylog.util.ActivityLogLookupUtils;
import com.calvitra.common.ContextManagerService;
import com.calvitra.compare.factory.CompareReportFactory;
import com.calvitra.entity.Context;
import com.calvitra.intercom.enums.IntercomEvents;
import com.calvitra.intercom.service.IntercomService;
import com.calvitra.nextgen.domain.ComparedParagraphUpdateDTO;
import com.calvitra.nextgen.domain.enums.EntityTypeEnum;
import com.calvitra.nextgen.domain.enums.ReportStatus;
import com.calvitra.nextgen.dto.CompareReport;
import com.calvitra.nextgen.dto.CompareReportReview;
import com.calvitra.nextgen.dto.CompareReportSummary;
import com.calvitra.nextgen.dto.NextgenDocument;
import com.calvitra.nextgen.exception.LockedException;
import com.calvitra.nextgen.exception.OpportunityApiException;
import com.calvitra.nextgen.exception.ReportException;
import com.calvitra.nextgen.exception.ReportLockedException;
import com.calvitra.nextgen.exception.ReportNameValidationException;
import com.calvitra.nextgen.exception.ReportNotFoundException;
import com.calvitra.nextgen.mapper.CompareReportMapper;
import com.calvitra.nextgen.repository.ContractDocsRepository;
import com.calvitra.nextgen.repository.amendment.AmendmentRepository;
import com.calvitra.nextgen.repository.amendment.ContractAmendmentRepository;
import com.calvitra.nextgen.service.ContractDetailsSamGovService;
import com.calvitra.nextgen.service.locking.LockService;
import com.calvitra.nextgen.service.validation.ReportNameValidator;
import com.calvitra.report.excel.service.CompareReportService;
import com.calvitra.response.JobStoreStatus;
import com.calvitra.visi.everywhere.service.VisiConversationCleanupService;

import jakarta.servlet.http.HttpServletRequest;

import java.sql.SQLException;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class AmendmentContractService extends AmendmentService {

    private final ContractDocsRepository contractDocsRepository;
    private final ContractAmendmentRepository contractAmendmentRepository;
    private final AmendmentRepository amendmentRepository;
    private final AmendmentContractLockService amendmentContractLockService;
    private final ContextManagerService contextManagerService;
    private final ActivityLogService activityLogService;

    @Autowired
    private ReportNameValidator reportNameValidator;

    @Autowired
    private ContractDetailsSamGovService contractService;

    @Lazy
    @Autowired
    private VisiConversationCleanupService visiConversationCleanupService;

    @Autowired
    public AmendmentContractService(ObjectMapper objectMapper, AmendmentRepository amendmentRepository,
        ContractAmendmentRepository contractAmendmentRepository, CompareReportFactory compareReportFactory,
        ContractDocsRepository contractDocsRepository, CompareReportService compareReportService,
        IntercomService intercomService, ActivityLogService activityLogService,
        AmendmentContractLockService amendmentContractLockService, ContextManagerService contextManagerService) {
        // The base class gets the same repository and context instances that this class keeps in
        // its own fields, so both levels read the same workspace and user.
        super(objectMapper, amendmentRepository, compareReportFactory, compareReportService, intercomService, activityLogService, contextManagerService);
        this.contractDocsRepository = contractDocsRepository;
        this.contractAmendmentRepository = contractAmendmentRepository;
        this.amendmentRepository = amendmentRepository;
        this.amendmentContractLockService = amendmentContractLockService;
        this.contextManagerService = contextManagerService;
        this.activityLogService = activityLogService;
    }

    @Override
    NextgenDocument fetchOriginalDocument(Integer workspaceId, Integer nextgenEntityId, Integer originalDocumentId) {
        // Original and revised documents are resolved the same way, because contract documents
        // have no separate original or revised source.
        return fetchDocument(workspaceId, nextgenEntityId, originalDocumentId);
    }

    @Override
    NextgenDocument fetchRevisedDocument(Integer workspaceId, Integer nextgenEntityId, Integer revisedDocumentId) {
        return fetchDocument(workspaceId, nextgenEntityId, revisedDocumentId);
    }

    private NextgenDocument fetchDocument(Integer workspaceId, Integer nextgenEntityId, Integer documentId) {
        // The existence check comes before any document lookup, so an unknown or out-of-workspace
        // entity fails with a 404 and never reaches the document query.
        if (!contractDocsRepository.exists(workspaceId, nextgenEntityId)) {
            throw new OpportunityApiException(HttpStatus.NOT_FOUND.getReasonPhrase(), HttpStatus.NOT_FOUND);
        }

        // A null linked id means the document is not attached to this entity. The empty Optional
        // then leaves resolveDocument to decide how documentId is handled.
        Integer linkedDocId = contractDocsRepository.getDocumentId(workspaceId, nextgenEntityId, documentId);
        Optional<NextgenDocument> entityScopedDocument = linkedDocId == null
            ? Optional.empty()
            : Optional.of(fetchNextgenDocument(linkedDocId));

        return resolveDocument(workspaceId, entityScopedDocument, documentId);
    }

    private NextgenDocument fetchNextgenDocument(Integer documentId) {
        // A SQLException is wrapped in an unchecked IllegalStateException, so callers that declare
        // no SQLException can still use this method.
        try {
            return nextgenDocumentRepository.fetchNextgenDocumentAsDto(documentId);
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to fetch document", e);
        }
    }

    @Override
    void createLink(Integer nextgenEntityId, Integer reportId) {
        contractAmendmentRepository.createLink(nextgenEntityId, reportId);
    }

    @Override
    LockService<ReportLockedException> getReportLockService() {
        return amendmentContractLockService;
    }

    @Override
    protected ActivityEntityType getActivityEntityType() {
        return ActivityEntityType.CONTRACT;
    }

    public List<CompareReportSummary> getReports(Integer nextgenEntityId) {
        Context ctx = contextManagerService.getContext();
        // The workspace and username come from the request context, not from parameters, so a
        // caller can only list reports in its own workspace.
        List<CompareReport> compareReports = amendmentRepository.getContractReports(nextgenEntityId, null, ctx.getWorkspaceId(), ctx.getUsername());
        return CompareReportMapper.toCompareReportSummary(compareReports);
    }

    @Override
    public CompareReport getReport(Integer nextgenEntityId, Integer reportId) throws SQLException {
        Context ctx = contextManagerService.getContext();
        return amendmentRepository.getContractReport(nextgenEntityId, reportId, ctx.getWorkspaceId(), ctx.getUsername());
    }

    @Override
    @Transactional(rollbackFor = SQLException.class)
    public void removeReport(Integer nextgenEntityId, Integer reportId) throws SQLException, LockedException {
        // The archived check runs before anything else, so an archived contract keeps its reports
        // and its activity log is left untouched.
        contractService.assertContractNotArchived(nextgenEntityId, contextManagerService.getContext().getWorkspaceId());
        // The name is read before the delete, because it cannot be found afterwards. If the read
        // fails or finds no report, the delete still goes ahead and the event is recorded without
        // a description.
        String reportName = ActivityLogLookupUtils.fetchQuietly(
                () -> {
                    CompareReport report = getReport(nextgenEntityId, reportId);
                    return report == null ? null : report.getName();
                },
                log,
                "compare report " + reportId);

        // Locking first means the delete only goes ahead if the lock call returns normally. This
        // call passes through this class's lockReport, so the archived check runs a second time.
        lockReport(reportId, nextgenEntityId, true);
        amendmentRepository.deleteContractReport(nextgenEntityId, reportId);
        Context ctx = contextManagerService.getContext();
        // Conversations are removed using the workspace from the context, which is the same one
        // used for the delete.
        visiConversationCleanupService.deleteForCompareReport(
            ctx.getWorkspaceId(), EntityTypeEnum.CONTRACT, nextgenEntityId, reportId);

        ActivityEvent.Builder eventBuilder = ActivityEvent.builder()
            .actor(ctx.getUsername())
            .workspace(ctx.getWorkspaceId())
            .area(Area.CONTRACTS)
            .subArea(SubArea.AMENDMENT)
            .action(ActionType.DELETE)
            .entity(ActivityEntityType.AMENDMENT, reportId)
            .owner(ActivityEntityType.CONTRACT, nextgenEntityId);

        // The description needs the report name, so it is only attached when the earlier lookup
        // found one.
        if (reportName != null) {
            eventBuilder.describedAs(ActivityEventDescription.AMENDMENT_DELETE, reportName);
        }

        activityLogService.record(eventBuilder.build());
    }

    @Override
    void updateReport(CompareReport report) throws SQLException {
        Context ctx = contextManagerService.getContext();
        // Updates are scoped by the context's workspace and user, so the report object does not
        // need to carry them.
        amendmentRepository.updateContractReport(report, ctx.getWorkspaceId(), ctx.getUsername());
    }

    @Override
    public JobStoreStatus createCompareReport(HttpServletRequest request, String username, Integer workspaceId,
        Integer nextgenEntityId, Integer originalDocumentId, Integer revisedDocumentId, String reportName, IntercomEvents intercomEvent) {
        // Callers pass in the workspaceId here, and the archived check uses that value, not the
        // one in the context.
        contractService.assertContractNotArchived(nextgenEntityId, workspaceId);
        return super.createCompareReport(request, username, workspaceId, nextgenEntityId, originalDocumentId, revisedDocumentId, reportName, intercomEvent);
    }

    @Override
    public JobStoreStatus startCreateExcelCompareJob(HttpServletRequest request, String username, Integer workspaceId,
        Integer nextgenEntityId, Integer originalDocumentId, Integer revisedDocumentId, String reportName, IntercomEvents intercomEvent) {
        contractService.assertContractNotArchived(nextgenEntityId, workspaceId);
        return super.startCreateExcelCompareJob(request, username, workspaceId, nextgenEntityId, originalDocumentId, revisedDocumentId, reportName, intercomEvent);
    }

    @Override
    @Transactional(rollbackFor = SQLException.class)
    public void updateReportComparedParagraph(Integer nextgenEntityId, Integer id, Integer sheetIndex, Integer paragraphIndex, ComparedParagraphUpdateDTO comparedParagraphInfoDTO) throws SQLException {
        // From here on, each mutating override reads the workspace from the context, asserts the
        // contract is not archived, and only then calls the base implementation. An archived
        // contract therefore never reaches the shared logic.
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        contractService.assertContractNotArchived(nextgenEntityId, workspaceId);
        super.updateReportComparedParagraph(nextgenEntityId, id, sheetIndex, paragraphIndex, comparedParagraphInfoDTO);
    }

    @Override
    @Transactional(rollbackFor = SQLException.class)
    public void updateReportStatus(Integer nextgenEntityId, Integer id, ReportStatus status) throws SQLException {
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        contractService.assertContractNotArchived(nextgenEntityId, workspaceId);
        super.updateReportStatus(nextgenEntityId, id, status);
    }

    @Override
    @Transactional(rollbackFor = SQLException.class)
    public void lockReport(int reportId, int entityId, boolean lock) throws SQLException, LockedException {
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        contractService.assertContractNotArchived(entityId, workspaceId);
        super.lockReport(reportId, entityId, lock);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void saveReview(int entityId, int reportId, CompareReportReview reviewDTO, ReportStatus status) throws SQLException, ReportException, LockedException {
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        contractService.assertContractNotArchived(entityId, workspaceId);
        super.saveReview(entityId, reportId, reviewDTO, status);
    }

    public void validateReportName(Integer contractId, Integer workspaceId, String name, Integer excludeReportId)
            throws ReportNameValidationException {
        // The format check runs on the name as given, but the duplicate lookup uses the trimmed
        // name. For example, " Q1 " is looked up as "Q1". The excludeReportId is passed through,
        // and a rename supplies its own report id here.
        reportNameValidator.validateFormat(name);
        boolean duplicate = amendmentRepository.existsContractReportName(contractId, workspaceId, name.trim(), excludeReportId);
        reportNameValidator.rejectIfDuplicate(duplicate);
    }

    @Transactional(rollbackFor = SQLException.class)
    public CompareReport renameContractReport(Integer contractId, Integer reportId, String newName)
            throws ReportNameValidationException, ReportNotFoundException, SQLException {
        Context ctx = contextManagerService.getContext();
        Integer workspaceId = ctx.getWorkspaceId();
        contractService.assertContractNotArchived(contractId, workspaceId);
        // Validation runs before the update, so a badly formed or duplicate name leaves the row
        // untouched. The stored name is trimmed in the same way as it was for the duplicate check.
        validateReportName(contractId, workspaceId, newName, reportId);
        int updated = amendmentRepository.updateContractReportName(contractId, reportId, workspaceId, newName.trim());
        // If zero rows were updated, no report matched this contract, report id and workspace, and
        // that is reported as not found.
        if (updated == 0) {
            throw new ReportNotFoundException("No amendment report found for reportId: " + reportId);
        }
        // The report is re-read after the update, so the caller gets the stored state with the new
        // name.
        return amendmentRepository.getContractReport(contractId, reportId, workspaceId, ctx.getUsername());
    }
}
