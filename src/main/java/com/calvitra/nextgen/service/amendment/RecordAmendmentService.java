/*
 * The compare (amendment) reports of opportunities, proposals and misc analyses, through the shared
 * workflow of AmendmentService: documents are found among the record's own documents first, else
 * among the workspace's. Reports of an archived record are not created or changed. The workspace
 * and username come from the request context. Deleting a report also removes its conversations and
 * records an activity-log event; renaming checks the name's format and that no other report of the
 * record has it. Subclasses say which record holds a document and hand over their record's report
 * queries of AmendmentRepository; AmendmentContractService keeps its own checks for contracts.
 */
package com.calvitra.nextgen.service.amendment;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.activitylog.dto.ActivityEvent;
import com.calvitra.activitylog.enums.ActionType;
import com.calvitra.activitylog.enums.ActivityEntityType;
import com.calvitra.activitylog.enums.ActivityEventDescription;
import com.calvitra.activitylog.enums.SubArea;
import com.calvitra.activitylog.service.ActivityLogService;
import com.calvitra.activitylog.util.ActivityLogLookupUtils;
import com.calvitra.common.ContextManagerService;
import com.calvitra.compare.factory.CompareReportFactory;
import com.calvitra.entity.Context;
import com.calvitra.intercom.service.IntercomService;
import com.calvitra.nextgen.domain.enums.EntityTypeEnum;
import com.calvitra.nextgen.dto.CompareReport;
import com.calvitra.nextgen.dto.CompareReportSummary;
import com.calvitra.nextgen.dto.NextgenDocument;
import com.calvitra.nextgen.exception.LockedException;
import com.calvitra.nextgen.exception.ReportNameValidationException;
import com.calvitra.nextgen.exception.ReportNotFoundException;
import com.calvitra.nextgen.mapper.CompareReportMapper;
import com.calvitra.nextgen.repository.amendment.AmendmentRepository;
import com.calvitra.nextgen.service.validation.ReportNameValidator;
import com.calvitra.report.excel.service.CompareReportService;
import com.calvitra.visi.everywhere.service.VisiConversationCleanupService;

import java.sql.SQLException;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implements AmendmentService's document lookups and adds the listing, removal and renaming flows.
 * Each flow calls the abstract hooks, which hand the work to the subclass's record-specific
 * queries. Removal runs in one transaction in a fixed order: archive check, name lookup, lock,
 * delete, conversation cleanup, then activity event. Renaming runs the archive check, validation
 * and update, then reads the report again. The record-specific queries come from the subclasses,
 * while this class keeps the order of steps and the checks.
 */
@Slf4j
public abstract class RecordAmendmentService extends AmendmentService {

    /**
     * Protected, so subclasses run their own report queries on the same repository and context
     * that the base workflow uses.
     */
    protected final AmendmentRepository amendmentRepository;
    protected final ContextManagerService contextManagerService;
    private final ActivityLogService activityLogService;

    @Autowired
    private ReportNameValidator reportNameValidator;

    @Lazy
    @Autowired
    private VisiConversationCleanupService visiConversationCleanupService;

    protected RecordAmendmentService(ObjectMapper objectMapper, AmendmentRepository amendmentRepository,
        CompareReportFactory compareReportFactory, CompareReportService compareReportService,
        IntercomService intercomService, ActivityLogService activityLogService, ContextManagerService contextManagerService) {
        super(objectMapper, amendmentRepository, compareReportFactory, compareReportService, intercomService, activityLogService, contextManagerService);
        this.amendmentRepository = amendmentRepository;
        this.contextManagerService = contextManagerService;
        this.activityLogService = activityLogService;
    }

    /** The record of this kind that holds the document in the workspace, if one does. */
    abstract Optional<Integer> findRecordIdByDocumentId(Integer workspaceId, Integer documentId);

    abstract EntityTypeEnum getEntityType();

    /**
     * Feeds getReports, where each result is mapped to a summary before it leaves this class.
     */
    abstract List<CompareReport> fetchReports(Integer nextgenEntityId, Integer workspaceId, String username);

    /**
     * Called by removeReport after the report is locked, inside that method's transaction.
     */
    abstract void deleteReport(Integer nextgenEntityId, Integer reportId) throws SQLException;

    /**
     * Receives the name after validateReportName has trimmed it. The report given as
     * excludeReportId is left out of the search.
     */
    abstract boolean existsReportName(Integer nextgenEntityId, Integer workspaceId, String name, Integer excludeReportId);

    /** The number of reports renamed: 0 when the record has no such report in the workspace. */
    abstract int updateReportName(Integer nextgenEntityId, Integer reportId, Integer workspaceId, String name);

    @Override
    NextgenDocument fetchOriginalDocument(Integer workspaceId, Integer nextgenEntityId, Integer originalDocumentId) {
        // Original and revised documents go through the same record-scoped lookup.
        return fetchDocument(workspaceId, nextgenEntityId, originalDocumentId);
    }

    @Override
    NextgenDocument fetchRevisedDocument(Integer workspaceId, Integer nextgenEntityId, Integer revisedDocumentId) {
        return fetchDocument(workspaceId, nextgenEntityId, revisedDocumentId);
    }

    private NextgenDocument fetchDocument(Integer workspaceId, Integer nextgenEntityId, Integer documentId) {
        // A document counts as the record's own only when the record found for it equals
        // nextgenEntityId. Example: document 7, held by record 3, is fetched when nextgenEntityId
        // is 3; with 5 the Optional stays empty and resolveDocument receives the empty value.
        // equals compares Integer values, not references. A null nextgenEntityId throws
        // NullPointerException as soon as the method reference is evaluated.
        Optional<NextgenDocument> entityScopedDocument = findRecordIdByDocumentId(workspaceId, documentId)
            .filter(nextgenEntityId::equals)
            .map(id -> fetchNextgenDocument(documentId));
        return resolveDocument(workspaceId, entityScopedDocument, documentId);
    }

    private NextgenDocument fetchNextgenDocument(Integer documentId) {
        // A SQLException is rewrapped as IllegalStateException, with the cause kept, because this
        // runs inside Optional.map, whose Function cannot throw checked exceptions.
        try {
            return nextgenDocumentRepository.fetchNextgenDocumentAsDto(documentId);
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to fetch document", e);
        }
    }

    public List<CompareReportSummary> getReports(Integer nextgenEntityId) {
        Context ctx = contextManagerService.getContext();
        // The workspace and username come from the request context, and the subclass's rows are
        // mapped to summaries.
        return CompareReportMapper.toCompareReportSummary(fetchReports(nextgenEntityId, ctx.getWorkspaceId(), ctx.getUsername()));
    }

    @Override
    @Transactional(rollbackFor = SQLException.class)
    public void removeReport(Integer nextgenEntityId, Integer reportId) throws SQLException, LockedException {
        Context ctx = contextManagerService.getContext();
        // Checked first, so a refusal happens before any lock, delete or event.
        assertNotArchived(ctx.getWorkspaceId(), nextgenEntityId);
        // The name is read before deleteReport removes the report. A null report gives a null
        // name.
        String reportName = ActivityLogLookupUtils.fetchQuietly(
                () -> {
                    CompareReport report = getReport(nextgenEntityId, reportId);
                    return report == null ? null : report.getName();
                },
                log,
                "compare report " + reportId);
        // The true flag asks for a lock, which is taken before the delete and the conversation
        // cleanup.
        lockReport(reportId, nextgenEntityId, true);
        deleteReport(nextgenEntityId, reportId);
        visiConversationCleanupService.deleteForCompareReport(
            ctx.getWorkspaceId(), getEntityType(), nextgenEntityId, reportId);
        ActivityEvent.Builder eventBuilder = ActivityEvent.builder()
            .actor(ctx.getUsername())
            .workspace(ctx.getWorkspaceId())
            .area(area())
            .subArea(SubArea.AMENDMENT)
            .action(ActionType.DELETE)
            .entity(ActivityEntityType.AMENDMENT, reportId)
            .owner(getActivityEntityType(), nextgenEntityId);
        // Without a name the event is still recorded, only without a description.
        if (reportName != null) {
            eventBuilder.describedAs(ActivityEventDescription.AMENDMENT_DELETE, reportName);
        }
        activityLogService.record(eventBuilder.build());
    }

    /** Refuses a badly formed name and one that another report of the record has (compared trimmed). */
    public void validateReportName(Integer nextgenEntityId, Integer workspaceId, String name, Integer excludeReportId)
            throws ReportNameValidationException {
        // The format is checked on the name as given, but the duplicate check uses the trimmed
        // name, so "Draft " clashes with an existing "Draft".
        reportNameValidator.validateFormat(name);
        boolean duplicate = existsReportName(nextgenEntityId, workspaceId, name.trim(), excludeReportId);
        reportNameValidator.rejectIfDuplicate(duplicate);
    }

    @Transactional(rollbackFor = SQLException.class)
    public CompareReport renameReport(Integer nextgenEntityId, Integer reportId, String newName)
            throws ReportNameValidationException, ReportNotFoundException, SQLException {
        Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
        assertNotArchived(workspaceId, nextgenEntityId);
        // Passing reportId as excludeReportId lets a report keep its own name. For example,
        // renaming "Draft" to " Draft" is not a duplicate.
        validateReportName(nextgenEntityId, workspaceId, newName, reportId);
        // The trimmed name is stored. Zero rows updated means the record has no such report in
        // this workspace, and that becomes ReportNotFoundException.
        if (updateReportName(nextgenEntityId, reportId, workspaceId, newName.trim()) == 0) {
            throw new ReportNotFoundException("No amendment report found for reportId: " + reportId);
        }
        // The report is read again, so the caller gets the stored state rather than echoing the
        // request.
        return getReport(nextgenEntityId, reportId);
    }
}
