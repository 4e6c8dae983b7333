/*
 * Proposal-specific acronym report service that fills in the hooks of BaseAcronymReportService. It
 * names the proposal entity and document types, sends the base class's scoped repository calls to
 * the proposal-aware repository methods, supplies the acronym report lock service, and records
 * proposal analytics. It adds a proposal-archived check ahead of create, update, delete and
 * rename, so none of them can change reports on an archived proposal. Report-name checks combine a
 * format check with a per-proposal, per-workspace uniqueness query, and rename reuses that check
 * before writing the trimmed name.
 */
package com.calvitra.nextgen.service.acronym;

import com.calvitra.acronym.dto.AcronymReport;
import com.calvitra.acronym.service.AcronymService;
import com.calvitra.activitylog.dto.ActivityEvent;
import com.calvitra.activitylog.enums.ActionType;
import com.calvitra.activitylog.enums.ActivityEntityType;
import com.calvitra.activitylog.enums.ActivityEventDescription;
import com.calvitra.activitylog.enums.Area;
import com.calvitra.activitylog.enums.SubArea;
import com.calvitra.activitylog.service.ActivityLogService;
import com.calvitra.common.ContextManagerService;
import com.calvitra.common.service.WorkspaceActivityService;
import com.calvitra.documentstore.db.enums.DocumentEntityType;
import com.calvitra.intercom.enums.IntercomEvents;
import com.calvitra.intercom.service.IntercomService;
import com.calvitra.nextgen.domain.enums.EntityTypeEnum;
import com.calvitra.nextgen.domain.enums.ReportStatus;
import com.calvitra.nextgen.dto.AcronymUpdateRequest;
import com.calvitra.nextgen.dto.NextgenAcronymReport;
import com.calvitra.nextgen.dto.NextgenAcronymReportSummary;
import com.calvitra.nextgen.exception.AcronymReportViewChangedException;
import com.calvitra.nextgen.exception.LockedException;
import com.calvitra.nextgen.exception.ReportNameErrorCode;
import com.calvitra.nextgen.exception.ReportNameValidationException;
import com.calvitra.nextgen.exception.ReportNotFoundException;
import com.calvitra.nextgen.repository.NextgenDocumentRepository;
import com.calvitra.nextgen.repository.acronym.AcronymReportRepository;
import com.calvitra.nextgen.repository.acronym.ProposalAcronymRepository;
import com.calvitra.nextgen.service.NextgenEntityManager;
import com.calvitra.nextgen.service.ProposalService;
import com.calvitra.nextgen.service.locking.LockService;
import com.calvitra.nextgen.service.validation.ReportNameValidator;
import com.calvitra.report.excel.impl.acronym.AcronymExcelReport;
import com.calvitra.response.JobStoreStatus;

import jakarta.servlet.http.HttpServletRequest;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service for managing Acronym reports associated with Proposals.
 * <p>
 * Handles creation, updates, and retrieval of acronyms, linking reports to
 * proposals through the proposal-acronym repository.
 * </p>
 */
@Service
public class AcronymReportService extends BaseAcronymReportService {

    private final ProposalAcronymRepository proposalAcronymRepository;
    private final AcronymReportLockService acronymReportLockService;
    private final ProposalService proposalService;

    /**
     * The validator is field-injected by Spring after construction, unlike the constructor
     * arguments, so it cannot be used from inside the constructor.
     */
    @Autowired
    private ReportNameValidator reportNameValidator;

    /**
     * Constructs a new AcronymReportService.
     *
     * @param contextManagerService     Service for retrieving session context.
     * @param acronymReportRepository   Repository for accessing report data.
     * @param acronymService            Service for handling acronym logic.
     * @param nextgenDocumentRepository Repository for document access.
     * @param nextgenEntityManager      Manager for entity relations.
     * @param intercomService           Service for sending analytics events.
     * @param workspaceActivityService  Service for workspace activity.
     * @param activityLogService        Service for recording activity log events.
     * @param acronymExcelReport        Service for generating Excel reports.
     * @param proposalAcronymRepository Repository for proposal-acronym mappings.
     * @param acronymReportLockService  Service for acronym report locking.
     * @param proposalService           Service for proposal operations.
     */
    public AcronymReportService(ContextManagerService contextManagerService,
                                AcronymReportRepository acronymReportRepository,
                                AcronymService acronymService,
                                NextgenDocumentRepository nextgenDocumentRepository,
                                NextgenEntityManager nextgenEntityManager,
                                IntercomService intercomService,
                                WorkspaceActivityService workspaceActivityService,
                                ActivityLogService activityLogService,
                                AcronymExcelReport acronymExcelReport,
                                ProposalAcronymRepository proposalAcronymRepository,
                                AcronymReportLockService acronymReportLockService,
                                ProposalService proposalService) {

        // The shared collaborators go to the base class, which holds the repository, context,
        // Intercom and activity log services that the hooks below use.
        super(contextManagerService, acronymReportRepository, acronymService,
                nextgenDocumentRepository, nextgenEntityManager,
                intercomService, workspaceActivityService, activityLogService, acronymExcelReport);

        this.proposalAcronymRepository = proposalAcronymRepository;
        this.acronymReportLockService = acronymReportLockService;
        this.proposalService = proposalService;
    }

    /**
     * Returns the entity type this service handles.
     *
     * @return {@link EntityTypeEnum#PROPOSAL}
     */
    @Override
    protected EntityTypeEnum getEntityType() {
        // The base class uses this value to tell which kind of parent entity the reports belong
        // to.
        return EntityTypeEnum.PROPOSAL;
    }

    /**
     * Returns the document entity type associated with proposals.
     *
     * @return {@link DocumentEntityType#PROPOSAL}
     */
    @Override
    protected DocumentEntityType getDocumentEntityType() {
        return DocumentEntityType.PROPOSAL;
    }

    /**
     * Links an acronym report to a proposal in the lookup table.
     *
     * @param proposalId The proposal ID.
     * @param reportId   The acronym report ID.
     * @throws SQLException If a database access error occurs.
     */
    @Override
    protected void createEntityAcronymLink(Integer proposalId, Integer reportId) throws SQLException {
        // Creation stores the link in the proposal-acronym lookup, which joins a new report to its
        // proposal.
        proposalAcronymRepository.saveProposalAcronymLookup(proposalId, reportId);
    }

    @Override
    protected NextgenAcronymReport fetchReport(Integer workspaceId, Integer proposalId, Integer reportId) {
        // The hook receives workspace, proposal, report while the repository takes proposal,
        // report, workspace, so the order must be rearranged here and in the next two lookups.
        return acronymReportRepository.getReport(proposalId, reportId, workspaceId);
    }

    @Override
    protected String fetchReportIgnoreHash(Integer workspaceId, Integer proposalId, Integer reportId) {
        // Same argument reordering as fetchReport, for the repository call that returns a String
        // instead of a full report.
        return acronymReportRepository.getReportIgnoreHash(proposalId, reportId, workspaceId);
    }

    @Override
    protected List<NextgenAcronymReportSummary> fetchReports(Integer workspaceId, Integer proposalId) {
        return acronymReportRepository.getReports(proposalId, workspaceId);
    }

    @Override
    protected void deleteEntityReport(Integer proposalId, Integer reportId, Integer workspaceId) throws SQLException {
        acronymReportRepository.deleteReport(proposalId, reportId, workspaceId);
    }

    @Override
    protected LockService<?> getLockService() {
        return acronymReportLockService;
    }

    @Override
    protected void verifyLockOwnership(NextgenAcronymReport report, String username) throws LockedException {
        // Lock checks are delegated unchanged to the acronym lock service, which also serves as
        // this class's LockService.
        acronymReportLockService.verifyLockOwnership(report, username);
    }

    @Override
    protected NextgenAcronymReport regenerateEntityReport(Integer reportId, AcronymReport acronymReport,
                                                          String ignoreListHash, String username, Integer workspaceId) throws SQLException {
        // Regeneration does not pass the proposal id, so the repository call is keyed by report
        // and workspace only.
        return acronymReportRepository.regenerateReport(reportId, acronymReport, ignoreListHash, username, workspaceId);
    }

    @Override
    protected NextgenAcronymReport updateEntityReportCriticalities(AcronymReport acronymReport, Integer reportId,
                                                                   Integer workspaceId, ReportStatus status) throws SQLException {
        return acronymReportRepository.updateReportCriticalities(acronymReport, reportId, workspaceId, status);
    }

    @Override
    protected void sendAnalyticsEvents(String username, Integer workspaceId, Integer proposalId,
                                       Integer reportId, String reportName) {
        // One proposal acronym Intercom event is sent with the current time, then one GENERATE
        // activity entry that names the report and records the report as the entity and the
        // proposal as its owner.
        intercomService.sendUserEvent(username, IntercomEvents.ACRONYM_PROPOSAL.toString(), new Date());
        activityLogService.record(ActivityEvent.builder()
                .actor(username).workspace(workspaceId)
                .area(Area.PROPOSALS).subArea(SubArea.ACRONYM)
                .action(ActionType.GENERATE)
                .describedAs(ActivityEventDescription.PROPOSALS_ACRONYM_GENERATE, reportName)
                .entity(ActivityEntityType.ACRONYM_REPORT, reportId)
                .owner(ActivityEntityType.PROPOSAL, proposalId)
                .build());
    }

    /**
     * Validates a proposal acronym report name for format and uniqueness.
     *
     * @param proposalId      The ID of the proposal.
     * @param name            The name of the report to validate.
     * @param excludeReportId The ID of the report to exclude from the uniqueness check.
     * @throws ReportNameValidationException if the name is invalid or already exists.
     */
    public void validateReportName(Integer proposalId, String name, Integer excludeReportId)
            throws ReportNameValidationException {
        // Format is checked on the name as given and uniqueness on its trimmed form, so "  Bids "
        // is looked up as "Bids"; excludeReportId lets a report keep its own name during a rename.
        Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
        reportNameValidator.validateFormat(name);
        boolean exists = acronymReportRepository.existsProposalReportName(
                proposalId, workspaceId, name.trim(), excludeReportId);
        reportNameValidator.rejectIfDuplicate(exists, ReportNameErrorCode.NAME_ALREADY_EXISTS_PROPOSAL);
    }

    /**
     * Spring rolls back by default only on unchecked exceptions; listing SQLException makes that
     * checked failure roll back too.
     */
    @Transactional(rollbackFor = SQLException.class)
    public NextgenAcronymReport renameAcronymReport(Integer proposalId, Integer reportId,
                                                    String newName)
            throws ReportNameValidationException, ReportNotFoundException {
        // The archive check comes first, so an archived proposal fails before any name check or
        // write happens.
        proposalService.assertProposalNotArchived(proposalId);
        Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
        String username = contextManagerService.getContext().getUsername();
        validateReportName(proposalId, newName, reportId);
        // The trimmed name is stored, matching the value the uniqueness check tested.
        int updated = acronymReportRepository.updateProposalReportName(proposalId, reportId, workspaceId, newName.trim(), username);
        // Zero updated rows means no report matched this proposal, report and workspace together,
        // so a report id from another proposal or workspace is reported as not found.
        if (updated == 0) {
            throw new ReportNotFoundException("No acronym report found for reportId: " + reportId);
        }

        // The report is read again after the update so the returned copy holds the new name, and
        // is then passed through the base class's inconsistent-form view step before it is
        // returned.
        NextgenAcronymReport report = acronymReportRepository.getReport(proposalId, reportId, workspaceId);
        applyInconsistentFormView(report, proposalId, workspaceId);
        return report;
    }

    @Override
    @Transactional
    public JobStoreStatus createAcronymReport(HttpServletRequest request, Integer proposalId,
                                              Integer nextgenDocumentId, String reportName) {
        // Archived proposals are rejected before the base class starts report creation.
        proposalService.assertProposalNotArchived(proposalId);
        return super.createAcronymReport(request, proposalId, nextgenDocumentId, reportName);
    }

    @Override
    public NextgenAcronymReport updateAcronymReport(Integer proposalId, Integer reportId,
                                                    AcronymUpdateRequest acronymUpdateRequest,
                                                    ReportStatus reportState)
            throws SQLException, LockedException, AcronymReportViewChangedException {
        // The same archive check guards updates before the base class checks locks and applies the
        // change.
        proposalService.assertProposalNotArchived(proposalId);
        return super.updateAcronymReport(proposalId, reportId, acronymUpdateRequest, reportState);
    }

    @Override
    public void deleteAcronymReport(Integer proposalId, Integer reportId)
            throws SQLException, LockedException {
        // Deletion is likewise refused for archived proposals before the base class runs its own
        // delete logic.
        proposalService.assertProposalNotArchived(proposalId);
        super.deleteAcronymReport(proposalId, reportId);
    }
}
