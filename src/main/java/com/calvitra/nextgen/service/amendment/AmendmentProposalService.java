/*
 * The compare (amendment) reports of proposals, through the shared workflow of
 * RecordAmendmentService: documents are found among the proposal's own documents first, reports
 * are linked, read, written, locked and removed through the proposal repositories, and reports of
 * an archived proposal are not created or changed.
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
import com.calvitra.nextgen.repository.ProposalDocsRepository;
import com.calvitra.nextgen.repository.amendment.AmendmentRepository;
import com.calvitra.nextgen.repository.amendment.ProposalAmendmentRepository;
import com.calvitra.nextgen.service.ProposalService;
import com.calvitra.nextgen.service.locking.LockService;
import com.calvitra.report.excel.service.CompareReportService;

import java.sql.SQLException;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Spring bean that supplies the proposal-specific lookups, writes, lock service and archive check;
 * the inherited compare workflow decides when each is called.
 */
@Service
public class AmendmentProposalService extends RecordAmendmentService {

    /**
     * Used only to map a document id to the proposal that holds it in a workspace.
     */
    private final ProposalDocsRepository proposalDocsRepository;
    /**
     * Used only to write the link row between a proposal and a newly stored report.
     */
    private final ProposalAmendmentRepository proposalAmendmentRepository;
    /**
     * The proposal lock service, returned by getReportLockService as a
     * LockService<ReportLockedException>.
     */
    private final AmendmentProposalLockService lockService;

    @Lazy
    @Autowired
    private ProposalService proposalService;

    @Autowired
    public AmendmentProposalService(ObjectMapper objectMapper, AmendmentRepository amendmentRepository,
        ProposalAmendmentRepository proposalAmendmentRepository, CompareReportFactory compareReportFactory,
        ProposalDocsRepository proposalDocsRepository, CompareReportService compareReportService,
        IntercomService intercomService, ActivityLogService activityLogService,
        AmendmentProposalLockService lockService, ContextManagerService contextManagerService) {
        // The shared workflow receives the common collaborators; the three proposal-specific ones
        // stay in this class.
        super(objectMapper, amendmentRepository, compareReportFactory, compareReportService, intercomService, activityLogService, contextManagerService);
        this.proposalDocsRepository = proposalDocsRepository;
        this.proposalAmendmentRepository = proposalAmendmentRepository;
        this.lockService = lockService;
    }

    @Override
    Optional<Integer> findRecordIdByDocumentId(Integer workspaceId, Integer documentId) {
        // The workspace is passed with the document id, so the lookup only covers that workspace's
        // proposal documents; the Optional goes back to the caller unchanged.
        return proposalDocsRepository.findProposalIdByDocumentId(workspaceId, documentId);
    }

    @Override
    void createLink(Integer nextgenEntityId, Integer reportId) {
        proposalAmendmentRepository.createProposalAmendmentLink(nextgenEntityId, reportId);
    }

    @Override
    LockService<ReportLockedException> getReportLockService() {
        return lockService;
    }

    @Override
    protected ActivityEntityType getActivityEntityType() {
        return ActivityEntityType.PROPOSAL;
    }

    @Override
    EntityTypeEnum getEntityType() {
        return EntityTypeEnum.PROPOSAL;
    }

    @Override
    protected void assertNotArchived(int workspaceId, int nextgenEntityId) {
        proposalService.assertProposalNotArchived(workspaceId, nextgenEntityId);
    }

    @Override
    List<CompareReport> fetchReports(Integer nextgenEntityId, Integer workspaceId, String username) {
        return amendmentRepository.getProposalReports(nextgenEntityId, null, workspaceId, username);
    }

    /** A report that is not linked to the record in the workspace is a SQLException. */
    @Override
    public CompareReport getReport(Integer nextgenEntityId, Integer reportId) throws SQLException {
        // The workspace and user come from the current context; the lock service reads reports
        // with the same repository method and the same argument order.
        Context ctx = contextManagerService.getContext();
        return amendmentRepository.getProposalReport(nextgenEntityId, reportId, ctx.getWorkspaceId(), ctx.getUsername());
    }

    @Override
    void updateReport(CompareReport report) throws SQLException {
        Context ctx = contextManagerService.getContext();
        amendmentRepository.updateProposalReport(report, ctx.getWorkspaceId(), ctx.getUsername());
    }

    @Override
    void deleteReport(Integer nextgenEntityId, Integer reportId) throws SQLException {
        amendmentRepository.deleteProposalReport(nextgenEntityId, reportId);
    }

    @Override
    boolean existsReportName(Integer nextgenEntityId, Integer workspaceId, String name, Integer excludeReportId) {
        return amendmentRepository.existsProposalReportName(nextgenEntityId, workspaceId, name, excludeReportId);
    }

    @Override
    int updateReportName(Integer nextgenEntityId, Integer reportId, Integer workspaceId, String name) {
        return amendmentRepository.updateProposalReportName(nextgenEntityId, reportId, workspaceId, name);
    }
}
