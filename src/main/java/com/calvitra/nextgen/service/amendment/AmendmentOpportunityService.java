/*
 * The compare (amendment) reports of opportunities, through the shared workflow of
 * RecordAmendmentService: documents are found among the opportunity's own documents first, reports
 * are linked, read, written, locked and removed through the opportunity repositories, and reports
 * of an archived opportunity are not created or changed.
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
import com.calvitra.nextgen.exception.ReportLockedException;
import com.calvitra.nextgen.repository.OpportunityDocsRepository;
import com.calvitra.nextgen.repository.amendment.AmendmentRepository;
import com.calvitra.nextgen.repository.amendment.OpportunityAmendmentRepository;
import com.calvitra.nextgen.service.OpportunityService;
import com.calvitra.nextgen.service.locking.LockService;
import com.calvitra.report.excel.service.CompareReportService;

import java.sql.SQLException;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Spring bean that supplies the opportunity-specific lookups, writes, lock service and archive
 * check; the inherited compare workflow decides when each is called.
 */
@Service
public class AmendmentOpportunityService extends RecordAmendmentService {

    /**
     * Used only to map a document id to the opportunity that holds it in a workspace.
     */
    private final OpportunityDocsRepository opportunityDocsRepository;
    /**
     * Used only to write the link row between an opportunity and a newly stored report.
     */
    private final OpportunityAmendmentRepository opportunityAmendmentRepository;
    /**
     * Handed out by getReportLockService, where it is exposed as a
     * LockService<ReportLockedException>.
     */
    private final AmendmentOpportunityLockService lockService;

    @Lazy
    @Autowired
    private OpportunityService opportunityService;

    @Autowired
    public AmendmentOpportunityService(ObjectMapper objectMapper, AmendmentRepository amendmentRepository,
        OpportunityAmendmentRepository opportunityAmendmentRepository, CompareReportFactory compareReportFactory,
        OpportunityDocsRepository opportunityDocsRepository, CompareReportService compareReportService,
        IntercomService intercomService, ActivityLogService activityLogService,
        AmendmentOpportunityLockService lockService, ContextManagerService contextManagerService) {
        // The shared workflow receives the common collaborators; the three opportunity-specific
        // ones stay in this class.
        super(objectMapper, amendmentRepository, compareReportFactory, compareReportService, intercomService, activityLogService, contextManagerService);
        this.opportunityDocsRepository = opportunityDocsRepository;
        this.opportunityAmendmentRepository = opportunityAmendmentRepository;
        this.lockService = lockService;
    }

    @Override
    Optional<Integer> findRecordIdByDocumentId(Integer workspaceId, Integer documentId) {
        // The workspace is passed along with the document id, so the lookup only covers that
        // workspace's opportunity documents; the Optional is returned unchanged to the caller.
        return opportunityDocsRepository.findOpportunityIdByDocumentId(workspaceId, documentId);
    }

    @Override
    void createLink(Integer nextgenEntityId, Integer reportId) {
        opportunityAmendmentRepository.createOpportunityAmendmentLink(nextgenEntityId, reportId);
    }

    @Override
    LockService<ReportLockedException> getReportLockService() {
        return lockService;
    }

    @Override
    protected ActivityEntityType getActivityEntityType() {
        return ActivityEntityType.OPPORTUNITY;
    }

    @Override
    EntityTypeEnum getEntityType() {
        return EntityTypeEnum.OPPORTUNITY;
    }

    @Override
    protected void assertNotArchived(int workspaceId, int nextgenEntityId) {
        opportunityService.assertOpportunityNotArchived(workspaceId, nextgenEntityId);
    }

    @Override
    List<CompareReport> fetchReports(Integer nextgenEntityId, Integer workspaceId, String username) {
        return amendmentRepository.getOpportunityReports(nextgenEntityId, null, workspaceId, username);
    }

    /** A report that is not linked to the record in the workspace is a SQLException. */
    @Override
    public CompareReport getReport(Integer nextgenEntityId, Integer reportId) throws SQLException {
        // The workspace and user come from the current context, so a report of another workspace
        // is not returned for these ids.
        Context ctx = contextManagerService.getContext();
        return amendmentRepository.getOpportunityReport(nextgenEntityId, reportId, ctx.getWorkspaceId(), ctx.getUsername());
    }

    @Override
    void updateReport(CompareReport report) throws SQLException {
        Context ctx = contextManagerService.getContext();
        amendmentRepository.updateOpportunityReport(report, ctx.getWorkspaceId(), ctx.getUsername());
    }

    @Override
    void deleteReport(Integer nextgenEntityId, Integer reportId) throws SQLException {
        amendmentRepository.deleteOpportunityReport(nextgenEntityId, reportId);
    }

    @Override
    boolean existsReportName(Integer nextgenEntityId, Integer workspaceId, String name, Integer excludeReportId) {
        return amendmentRepository.existsOpportunityReportName(nextgenEntityId, workspaceId, name, excludeReportId);
    }

    @Override
    int updateReportName(Integer nextgenEntityId, Integer reportId, Integer workspaceId, String name) {
        return amendmentRepository.updateOpportunityReportName(nextgenEntityId, reportId, workspaceId, name);
    }
}
