/*
 * Manages acronym reports attached to a misc analysis entity by filling in the hooks of
 * BaseAcronymReportService: which entity and document type to use, which repositories to read and
 * write, which lock service to use, and which analytics to send after generation. The base class
 * drives generation, regeneration, criticality updates and deletion, and calls these hooks along
 * the way. The collaborators it shares, such as contextManagerService, acronymReportRepository,
 * intercomService and activityLogService, are inherited fields that this class also uses directly.
 * Renaming is handled here: it validates the name, updates it, then reads the report back.
 */
package com.calvitra.nextgen.miscanalysis.service;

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
import com.calvitra.nextgen.dto.NextgenAcronymReport;
import com.calvitra.nextgen.dto.NextgenAcronymReportSummary;
import com.calvitra.nextgen.exception.ReportNameErrorCode;
import com.calvitra.nextgen.exception.ReportNameValidationException;
import com.calvitra.nextgen.exception.ReportNotFoundException;
import com.calvitra.nextgen.miscanalysis.repository.MiscAnalysisAcronymReportRepository;
import com.calvitra.nextgen.miscanalysis.repository.MiscAnalysisAcronymRepository;
import com.calvitra.nextgen.repository.NextgenDocumentRepository;
import com.calvitra.nextgen.repository.acronym.AcronymReportRepository;
import com.calvitra.nextgen.service.NextgenEntityManager;
import com.calvitra.nextgen.service.acronym.BaseAcronymReportService;
import com.calvitra.nextgen.service.locking.LockService;
import com.calvitra.nextgen.service.validation.ReportNameValidator;
import com.calvitra.report.excel.impl.acronym.AcronymExcelReport;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * A Spring service, so one shared instance handles every request; the workspace and user come from
 * the request context on each call rather than from fields.
 */
@Service
public class MiscAnalysisAcronymReportService extends BaseAcronymReportService {

    private final MiscAnalysisAcronymRepository miscAnalysisAcronymRepository;
    private final MiscAnalysisAcronymReportRepository miscAnalysisAcronymReportRepository;
    private final MiscAnalysisAcronymReportLockService miscAnalysisAcronymReportLockService;

    /**
     * Injected into the field after the constructor has run, so it is null inside the constructor
     * and is first used in validateReportName.
     */
    @Autowired
    private ReportNameValidator reportNameValidator;

    /**
     * The first nine collaborators go to the base class, which keeps them as the fields this class
     * later reads; only the three misc-analysis-specific ones are stored here.
     */
    public MiscAnalysisAcronymReportService(
            ContextManagerService contextManagerService,
            AcronymReportRepository acronymReportRepository,
            AcronymService acronymService,
            NextgenDocumentRepository nextgenDocumentRepository,
            NextgenEntityManager nextgenEntityManager,
            IntercomService intercomService,
            WorkspaceActivityService workspaceActivityService,
            ActivityLogService activityLogService,
            AcronymExcelReport acronymExcelReport,
            MiscAnalysisAcronymRepository miscAnalysisAcronymRepository,
            MiscAnalysisAcronymReportRepository miscAnalysisAcronymReportRepository,
            MiscAnalysisAcronymReportLockService miscAnalysisAcronymReportLockService) {

        super(contextManagerService, acronymReportRepository, acronymService,
              nextgenDocumentRepository, nextgenEntityManager, intercomService,
              workspaceActivityService, activityLogService, acronymExcelReport);

        this.miscAnalysisAcronymRepository = miscAnalysisAcronymRepository;
        this.miscAnalysisAcronymReportRepository = miscAnalysisAcronymReportRepository;
        this.miscAnalysisAcronymReportLockService = miscAnalysisAcronymReportLockService;
    }

    @Override
    protected EntityTypeEnum getEntityType() {
        return EntityTypeEnum.MISC_ANALYSIS;
    }

    @Override
    protected DocumentEntityType getDocumentEntityType() {
        return DocumentEntityType.MISC_ANALYSIS;
    }

    /**
     * Records the link row that ties a generated report to its misc analysis, so that later
     * per-entity lookups and listings can find it.
     */
    @Override
    protected void createEntityAcronymLink(Integer entityId, Integer reportId) throws SQLException {
        miscAnalysisAcronymRepository.saveMiscAnalysisAcronymLookup(entityId, reportId);
    }

    /**
     * The hook receives the workspace first, but the repository expects entity, report, workspace,
     * so the arguments are reordered here; swapping them would query the wrong ids without any
     * compile error.
     */
    @Override
    protected NextgenAcronymReport fetchReport(Integer workspaceId, Integer entityId, Integer reportId) {
        return miscAnalysisAcronymReportRepository.getReport(entityId, reportId, workspaceId);
    }

    /**
     * Same argument reordering as fetchReport; returns the ignore-list hash stored with the
     * report.
     */
    @Override
    protected String fetchReportIgnoreHash(Integer workspaceId, Integer entityId, Integer reportId) {
        return miscAnalysisAcronymReportRepository.getReportIgnoreHash(entityId, reportId, workspaceId);
    }

    /**
     * Lists summaries for one misc analysis, scoped to the workspace so reports from other
     * workspaces never appear.
     */
    @Override
    protected List<NextgenAcronymReportSummary> fetchReports(Integer workspaceId, Integer entityId) {
        return miscAnalysisAcronymReportRepository.getReports(entityId, workspaceId);
    }

    /**
     * Only the deletion is done here; any wider flow around it is driven by the base class.
     */
    @Override
    protected void deleteEntityReport(Integer entityId, Integer reportId, Integer workspaceId) throws SQLException {
        miscAnalysisAcronymReportRepository.deleteReport(entityId, reportId, workspaceId);
    }

    /**
     * The base class uses this to serialise concurrent work on the same misc analysis acronym
     * report.
     */
    @Override
    protected LockService<?> getLockService() {
        return miscAnalysisAcronymReportLockService;
    }

    /**
     * Delegates to the repository with arguments in the same order; the hash and user are
     * persisted with the rebuilt report.
     */
    @Override
    protected NextgenAcronymReport regenerateEntityReport(Integer reportId, AcronymReport report,
            String ignoreListHash, String username, Integer workspaceId) throws SQLException {
        return miscAnalysisAcronymReportRepository.regenerateReport(reportId, report, ignoreListHash, username, workspaceId);
    }

    @Override
    protected NextgenAcronymReport updateEntityReportCriticalities(AcronymReport report,
            Integer reportId, Integer workspaceId, ReportStatus status) throws SQLException {
        return miscAnalysisAcronymReportRepository.updateReportCriticalities(report, reportId, workspaceId, status);
    }

    /**
     * Runs after a report is generated: it first sends an ACRONYM_PROPOSAL user event stamped with
     * the current time, then writes an activity log entry. In that entry the report is the entity
     * and the misc analysis is the owner, so the log can be filtered either way.
     */
    @Override
    protected void sendAnalyticsEvents(String username, Integer workspaceId, Integer entityId,
            Integer reportId, String reportName) throws SQLException {
        intercomService.sendUserEvent(username, IntercomEvents.ACRONYM_PROPOSAL.toString(), new Date());
        activityLogService.record(ActivityEvent.builder()
                .actor(username)
                .workspace(workspaceId)
                .area(Area.MISC_ANALYSIS)
                .subArea(SubArea.ACRONYM)
                .action(ActionType.GENERATE)
                .describedAs(ActivityEventDescription.MISC_ANALYSIS_ACRONYM_GENERATE, reportName)
                .entity(ActivityEntityType.ACRONYM_REPORT, reportId)
                .owner(ActivityEntityType.MISC_ANALYSIS, entityId)
                .build());
    }

    /**
     * Checks the format first, then looks for a clash using the trimmed name within this misc
     * analysis and the caller's workspace. For example, renaming report 7 to " Draft " checks
     * "Draft" while excluding report 7, so keeping a report's own name is not a duplicate. A null
     * name reaches validateFormat before trim is called.
     */
    public void validateReportName(Integer miscAnalysisId, String reportName, Integer excludeReportId)
            throws ReportNameValidationException {
        Integer userWorkspaceId = contextManagerService.getContext().getWorkspaceId();

        reportNameValidator.validateFormat(reportName);

        boolean nameExists = acronymReportRepository.existsMiscAnalysisReportName(
                miscAnalysisId, userWorkspaceId, reportName.trim(), excludeReportId);

        reportNameValidator.rejectIfDuplicate(nameExists,
                ReportNameErrorCode.NAME_ALREADY_EXISTS_MISC_ANALYSIS);
    }

    /**
     * The name update and the read-back happen in one transaction; the workspace and modifying
     * user come from the current request context, not from the caller.
     */
    @Transactional(rollbackFor = SQLException.class)
    public NextgenAcronymReport renameAcronymReport(Integer miscAnalysisId, Integer reportId, String reportName)
            throws ReportNameValidationException, ReportNotFoundException {
        Integer userWorkspaceId = contextManagerService.getContext().getWorkspaceId();
        String modifiedBy = contextManagerService.getContext().getUsername();

        // Passing reportId as the exclusion lets a report keep its current name. Validation runs
        // before any write, so invalid names never reach the database.
        validateReportName(miscAnalysisId, reportName, reportId);

        // Stores the trimmed name, the same form the duplicate check used, so stored names and
        // checked names always agree.
        int updated = acronymReportRepository.updateMiscAnalysisReportName(
                miscAnalysisId, reportId, userWorkspaceId, reportName.trim(), modifiedBy);

        // Zero rows means no report with this id belongs to this misc analysis in this workspace,
        // which also covers ids from another workspace.
        if (updated == 0) {
            throw new ReportNotFoundException("No acronym report found for reportId: " + reportId);
        }

        // Reads the report back instead of building one from the inputs, so the caller gets the
        // stored state after the base class's applyInconsistentFormView has been applied.
        NextgenAcronymReport report = miscAnalysisAcronymReportRepository.getReport(
                miscAnalysisId, reportId, userWorkspaceId);
        applyInconsistentFormView(report, miscAnalysisId, userWorkspaceId);
        return report;
    }
}
