/*
 * The compare (amendment) reports of misc analyses, through the shared workflow of
 * AmendmentService: documents are found among the misc analysis's own documents first, else among
 * the workspace's, and reports are linked, read, written, locked and removed through the misc
 * analysis repositories. Reports of an archived misc analysis are not created or changed. The
 * workspace and username come from the request context. Deleting a report also removes its
 * conversations and records an activity-log event; renaming checks the name's format and that no
 * other report of the misc analysis has it.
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
import com.calvitra.intercom.service.IntercomService;
import com.calvitra.nextgen.domain.enums.EntityTypeEnum;
import com.calvitra.nextgen.dto.CompareReport;
import com.calvitra.nextgen.dto.CompareReportSummary;
import com.calvitra.nextgen.dto.NextgenDocument;
import com.calvitra.nextgen.exception.ArchivedEntityType;
import com.calvitra.nextgen.exception.EntityIsArchivedException;
import com.calvitra.nextgen.exception.LockedException;
import com.calvitra.nextgen.exception.ReportLockedException;
import com.calvitra.nextgen.exception.ReportNameValidationException;
import com.calvitra.nextgen.exception.ReportNotFoundException;
import com.calvitra.nextgen.mapper.CompareReportMapper;
import com.calvitra.nextgen.miscanalysis.repository.MiscAnalysisAmendmentRepository;
import com.calvitra.nextgen.miscanalysis.repository.MiscAnalysisDocsRepository;
import com.calvitra.nextgen.miscanalysis.repository.MiscAnalysisRepository;
import com.calvitra.nextgen.repository.amendment.AmendmentRepository;
import com.calvitra.nextgen.service.locking.LockService;
import com.calvitra.nextgen.service.validation.ReportNameValidator;
import com.calvitra.report.excel.service.CompareReportService;
import com.calvitra.visi.everywhere.service.VisiConversationCleanupService;

import java.sql.SQLException;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class MiscAnalysisAmendmentService extends AmendmentService {

    private final MiscAnalysisDocsRepository miscAnalysisDocsRepository;
    private final MiscAnalysisAmendmentRepository miscAnalysisAmendmentRepository;
    private final AmendmentRepository amendmentRepository;
    private final MiscAnalysisAmendmentLockService lockService;
    private final ContextManagerService contextManagerService;
    private final ActivityLogService activityLogService;

    @Autowired
    private ReportNameValidator reportNameValidator;

    @Autowired
    private MiscAnalysisRepository miscAnalysisRepository;

    @Lazy
    @Autowired
    private VisiConversationCleanupService visiConversationCleanupService;

    @Autowired
    public MiscAnalysisAmendmentService(ObjectMapper objectMapper, AmendmentRepository amendmentRepository,
        MiscAnalysisAmendmentRepository miscAnalysisAmendmentRepository, CompareReportFactory compareReportFactory,
        MiscAnalysisDocsRepository miscAnalysisDocsRepository, CompareReportService compareReportService,
        IntercomService intercomService, ActivityLogService activityLogService,
        MiscAnalysisAmendmentLockService lockService, ContextManagerService contextManagerService) {
        super(objectMapper, amendmentRepository, compareReportFactory, compareReportService, intercomService, activityLogService, contextManagerService);
        this.miscAnalysisDocsRepository = miscAnalysisDocsRepository;
        this.miscAnalysisAmendmentRepository = miscAnalysisAmendmentRepository;
        this.amendmentRepository = amendmentRepository;
        this.lockService = lockService;
        this.contextManagerService = contextManagerService;
        this.activityLogService = activityLogService;
    }

    @Override
    NextgenDocument fetchOriginalDocument(Integer workspaceId, Integer nextgenEntityId, Integer originalDocumentId) {
        return fetchDocument(workspaceId, nextgenEntityId, originalDocumentId);
    }

    @Override
    NextgenDocument fetchRevisedDocument(Integer workspaceId, Integer nextgenEntityId, Integer revisedDocumentId) {
        return fetchDocument(workspaceId, nextgenEntityId, revisedDocumentId);
    }

    private NextgenDocument fetchDocument(Integer workspaceId, Integer nextgenEntityId, Integer documentId) {
        Optional<NextgenDocument> entityScopedDocument = miscAnalysisDocsRepository.findMiscAnalysisIdByDocumentId(workspaceId, documentId)
            .filter(nextgenEntityId::equals)
            .map(id -> fetchNextgenDocument(documentId));
        return resolveDocument(workspaceId, entityScopedDocument, documentId);
    }

    private NextgenDocument fetchNextgenDocument(Integer documentId) {
        try {
            return nextgenDocumentRepository.fetchNextgenDocumentAsDto(documentId);
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to fetch document", e);
        }
    }

    @Override
    void createLink(Integer nextgenEntityId, Integer reportId) {
        miscAnalysisAmendmentRepository.createLink(nextgenEntityId, reportId);
    }

    @Override
    LockService<ReportLockedException> getReportLockService() {
        return lockService;
    }

    @Override
    protected ActivityEntityType getActivityEntityType() {
        return ActivityEntityType.MISC_ANALYSIS;
    }

    @Override
    protected void assertNotArchived(int workspaceId, int nextgenEntityId) {
        miscAnalysisRepository.findById(workspaceId, nextgenEntityId)
            .filter(analysis -> analysis.getArchivedAt() != null)
            .ifPresent(analysis -> {
                throw new EntityIsArchivedException(ArchivedEntityType.MISC_ANALYSIS, nextgenEntityId);
            });
    }

    public List<CompareReportSummary> getReports(Integer nextgenEntityId) {
        Context ctx = contextManagerService.getContext();
        return CompareReportMapper.toCompareReportSummary(
            amendmentRepository.getMiscAnalysisReports(nextgenEntityId, null, ctx.getWorkspaceId(), ctx.getUsername()));
    }

    /** A report that is not linked to the record in the workspace is a SQLException. */
    @Override
    public CompareReport getReport(Integer nextgenEntityId, Integer reportId) throws SQLException {
        Context ctx = contextManagerService.getContext();
        return amendmentRepository.getMiscAnalysisReport(nextgenEntityId, reportId, ctx.getWorkspaceId(), ctx.getUsername());
    }

    @Override
    @Transactional(rollbackFor = SQLException.class)
    public void removeReport(Integer nextgenEntityId, Integer reportId) throws SQLException, LockedException {
        Context ctx = contextManagerService.getContext();
        assertNotArchived(ctx.getWorkspaceId(), nextgenEntityId);
        String reportName = ActivityLogLookupUtils.fetchQuietly(
                () -> {
                    CompareReport report = getReport(nextgenEntityId, reportId);
                    return report == null ? null : report.getName();
                },
                log,
                "compare report " + reportId);
        lockReport(reportId, nextgenEntityId, true);
        amendmentRepository.deleteMiscAnalysisReport(nextgenEntityId, reportId);
        visiConversationCleanupService.deleteForCompareReport(
            ctx.getWorkspaceId(), EntityTypeEnum.MISC_ANALYSIS, nextgenEntityId, reportId);
        ActivityEvent.Builder eventBuilder = ActivityEvent.builder()
            .actor(ctx.getUsername())
            .workspace(ctx.getWorkspaceId())
            .area(Area.MISC_ANALYSIS)
            .subArea(SubArea.AMENDMENT)
            .action(ActionType.DELETE)
            .entity(ActivityEntityType.AMENDMENT, reportId)
            .owner(ActivityEntityType.MISC_ANALYSIS, nextgenEntityId);
        if (reportName != null) {
            eventBuilder.describedAs(ActivityEventDescription.AMENDMENT_DELETE, reportName);
        }
        activityLogService.record(eventBuilder.build());
    }

    @Override
    void updateReport(CompareReport report) throws SQLException {
        Context ctx = contextManagerService.getContext();
        amendmentRepository.updateMiscAnalysisReport(report, ctx.getWorkspaceId(), ctx.getUsername());
    }

    /** Refuses a badly formed name and one that another report of the misc analysis has (compared trimmed). */
    public void validateReportName(Integer nextgenEntityId, Integer workspaceId, String name, Integer excludeReportId)
            throws ReportNameValidationException {
        reportNameValidator.validateFormat(name);
        boolean duplicate = amendmentRepository.existsMiscAnalysisReportName(nextgenEntityId, workspaceId, name.trim(), excludeReportId);
        reportNameValidator.rejectIfDuplicate(duplicate);
    }

    @Transactional(rollbackFor = SQLException.class)
    public CompareReport renameReport(Integer nextgenEntityId, Integer reportId, String newName)
            throws ReportNameValidationException, ReportNotFoundException, SQLException {
        Context ctx = contextManagerService.getContext();
        Integer workspaceId = ctx.getWorkspaceId();
        assertNotArchived(workspaceId, nextgenEntityId);
        validateReportName(nextgenEntityId, workspaceId, newName, reportId);
        if (amendmentRepository.updateMiscAnalysisReportName(nextgenEntityId, reportId, workspaceId, newName.trim()) == 0) {
            throw new ReportNotFoundException("No amendment report found for reportId: " + reportId);
        }
        return amendmentRepository.getMiscAnalysisReport(nextgenEntityId, reportId, workspaceId, ctx.getUsername());
    }
}
