/*
 * The compare (amendment) reports of misc analyses, through the shared workflow of
 * RecordAmendmentService: documents are found among the misc analysis's own documents first,
 * reports are linked, read, written, locked and removed through the misc analysis repositories,
 * and reports of an archived misc analysis are not created or changed.
 */
package com.calvitra.nextgen.service.amendment;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.activitylog.enums.ActivityEntityType;
import com.calvitra.activitylog.service.ActivityLogService;
import com.calvitra.common.ContextManagerService;
import com.calvitra.compare.factory.CompareReportFactory;
import com.calvitra.entity.Context;
import com.calvitra.intercom.service.IntercomService;
import com.calvitra.nextgen.domain.enums.EntityTypeEnum;
import com.calvitra.nextgen.dto.CompareReport;
import com.calvitra.nextgen.exception.ArchivedEntityType;
import com.calvitra.nextgen.exception.EntityIsArchivedException;
import com.calvitra.nextgen.exception.ReportLockedException;
import com.calvitra.nextgen.miscanalysis.repository.MiscAnalysisAmendmentRepository;
import com.calvitra.nextgen.miscanalysis.repository.MiscAnalysisDocsRepository;
import com.calvitra.nextgen.miscanalysis.repository.MiscAnalysisRepository;
import com.calvitra.nextgen.repository.amendment.AmendmentRepository;
import com.calvitra.nextgen.service.locking.LockService;
import com.calvitra.report.excel.service.CompareReportService;

import java.sql.SQLException;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Supplies the misc-analysis side of RecordAmendmentService's abstract hooks. Each override passes
 * straight through to one repository call, and takes the workspace and username from the request
 * context where the query needs them. The base class decides the order of calls. This class adds
 * the archive check, which looks the analysis up through MiscAnalysisRepository, and returns
 * MiscAnalysisAmendmentLockService so the shared workflow locks reports through it.
 */
@Service
public class MiscAnalysisAmendmentService extends RecordAmendmentService {

    private final MiscAnalysisDocsRepository miscAnalysisDocsRepository;
    private final MiscAnalysisAmendmentRepository miscAnalysisAmendmentRepository;
    /**
     * Returned by getReportLockService, so every lock taken by the shared workflow for these
     * reports goes through MiscAnalysisAmendmentLockService.
     */
    private final MiscAnalysisAmendmentLockService lockService;

    /**
     * This field is injected, unlike the constructor arguments, so it is set only after
     * construction and must not be used from the constructor. In this class only assertNotArchived
     * reads it.
     */
    @Autowired
    private MiscAnalysisRepository miscAnalysisRepository;

    @Autowired
    public MiscAnalysisAmendmentService(ObjectMapper objectMapper, AmendmentRepository amendmentRepository,
        MiscAnalysisAmendmentRepository miscAnalysisAmendmentRepository, CompareReportFactory compareReportFactory,
        MiscAnalysisDocsRepository miscAnalysisDocsRepository, CompareReportService compareReportService,
        IntercomService intercomService, ActivityLogService activityLogService,
        MiscAnalysisAmendmentLockService lockService, ContextManagerService contextManagerService) {
        super(objectMapper, amendmentRepository, compareReportFactory, compareReportService, intercomService, activityLogService, contextManagerService);
        this.miscAnalysisDocsRepository = miscAnalysisDocsRepository;
        this.miscAnalysisAmendmentRepository = miscAnalysisAmendmentRepository;
        this.lockService = lockService;
    }

    @Override
    Optional<Integer> findRecordIdByDocumentId(Integer workspaceId, Integer documentId) {
        // Says which misc analysis holds the document. RecordAmendmentService.fetchDocument
        // compares this id with the requested record, and only on a match fetches the document as
        // that record's own.
        return miscAnalysisDocsRepository.findMiscAnalysisIdByDocumentId(workspaceId, documentId);
    }

    @Override
    void createLink(Integer nextgenEntityId, Integer reportId) {
        // The link is written through MiscAnalysisAmendmentRepository, not through the
        // AmendmentRepository that the report queries use.
        miscAnalysisAmendmentRepository.createLink(nextgenEntityId, reportId);
    }

    @Override
    LockService<ReportLockedException> getReportLockService() {
        return lockService;
    }

    @Override
    protected ActivityEntityType getActivityEntityType() {
        // This enum tags activity-log events with the report's owner kind. getEntityType below is
        // a separate enum, which the base class passes to conversation cleanup.
        return ActivityEntityType.MISC_ANALYSIS;
    }

    @Override
    EntityTypeEnum getEntityType() {
        return EntityTypeEnum.MISC_ANALYSIS;
    }

    @Override
    protected void assertNotArchived(int workspaceId, int nextgenEntityId) {
        // Nothing is thrown when the analysis is missing from the workspace or has no archivedAt.
        // Only a found analysis with archivedAt set throws, and the exception carries its id.
        miscAnalysisRepository.findById(workspaceId, nextgenEntityId)
            .filter(analysis -> analysis.getArchivedAt() != null)
            .ifPresent(analysis -> {
                throw new EntityIsArchivedException(ArchivedEntityType.MISC_ANALYSIS, nextgenEntityId);
            });
    }

    @Override
    List<CompareReport> fetchReports(Integer nextgenEntityId, Integer workspaceId, String username) {
        // Passes null in the report-id position of the query, where getReport passes a single
        // report id.
        return amendmentRepository.getMiscAnalysisReports(nextgenEntityId, null, workspaceId, username);
    }

    /** A report that is not linked to the record in the workspace is a SQLException. */
    @Override
    public CompareReport getReport(Integer nextgenEntityId, Integer reportId) throws SQLException {
        // The workspace and username come from the request context rather than from parameters.
        // The lock service reads lock state through this same repository method.
        Context ctx = contextManagerService.getContext();
        return amendmentRepository.getMiscAnalysisReport(nextgenEntityId, reportId, ctx.getWorkspaceId(), ctx.getUsername());
    }

    @Override
    void updateReport(CompareReport report) throws SQLException {
        Context ctx = contextManagerService.getContext();
        // The report is written as the context's user, within the context's workspace.
        amendmentRepository.updateMiscAnalysisReport(report, ctx.getWorkspaceId(), ctx.getUsername());
    }

    @Override
    void deleteReport(Integer nextgenEntityId, Integer reportId) throws SQLException {
        // Unlike the other report calls, the delete takes no workspace or username, only the
        // analysis and report ids.
        amendmentRepository.deleteMiscAnalysisReport(nextgenEntityId, reportId);
    }

    @Override
    boolean existsReportName(Integer nextgenEntityId, Integer workspaceId, String name, Integer excludeReportId) {
        // excludeReportId is the report being renamed, so that report's own current name does not
        // count as a duplicate.
        return amendmentRepository.existsMiscAnalysisReportName(nextgenEntityId, workspaceId, name, excludeReportId);
    }

    @Override
    int updateReportName(Integer nextgenEntityId, Integer reportId, Integer workspaceId, String name) {
        // renameReport checks the returned row count and treats 0 as a missing report.
        return amendmentRepository.updateMiscAnalysisReportName(nextgenEntityId, reportId, workspaceId, name);
    }
}
