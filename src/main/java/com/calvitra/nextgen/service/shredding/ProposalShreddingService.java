/*
 * Adapts the shared shredding workflow of ShreddingService to proposals. It supplies the proposal
 * entity type, temp-file prefix and lock service, and sends report reads and writes to
 * proposal-scoped repositories. Each public operation that changes a report first calls
 * proposalService.assertProposalNotArchived with the proposal id and only then delegates to the
 * base class, so a throwing check stops the work before anything is written. Renaming checks the
 * name's format and uniqueness, stores the trimmed name and re-reads the report. Deletion reads
 * the report name, locks and deletes the report, clears its conversations and records an activity
 * event.
 */
package com.calvitra.nextgen.service.shredding;

import com.calvitra.activitylog.dto.ActivityEvent;
import com.calvitra.activitylog.enums.ActionType;
import com.calvitra.activitylog.enums.ActivityEntityType;
import com.calvitra.activitylog.enums.ActivityEventDescription;
import com.calvitra.activitylog.enums.Area;
import com.calvitra.activitylog.enums.SubArea;
import com.calvitra.activitylog.service.ActivityLogService;
import com.calvitra.activitylog.util.ActivityLogLookupUtils;
import com.calvitra.common.ContextManagerService;
import com.calvitra.common.service.WorkspaceActivityService;
import com.calvitra.dictionary.service.DictionaryService;
import com.calvitra.dictionarysearch.service.DictionarySearchDocumentService;
import com.calvitra.dictionarysearch.validator.DictionarySearchValidator;
import com.calvitra.documentstore.db.tables.pojos.ShreddingReport;
import com.calvitra.entity.Context;
import com.calvitra.intercom.service.IntercomService;
import com.calvitra.nextgen.domain.enums.EntityTypeEnum;
import com.calvitra.nextgen.domain.enums.ReportStatus;
import com.calvitra.nextgen.dto.ShredReport;
import com.calvitra.nextgen.dto.shredding.NewShredRequest;
import com.calvitra.nextgen.dto.shredding.ShredReviewSaveRequest;
import com.calvitra.nextgen.exception.DocumentNotFoundException;
import com.calvitra.nextgen.exception.ExcelSourceRejectedException;
import com.calvitra.nextgen.exception.LockedException;
import com.calvitra.nextgen.exception.ReportNameErrorCode;
import com.calvitra.nextgen.exception.ReportNameValidationException;
import com.calvitra.nextgen.exception.ReportNotFoundException;
import com.calvitra.nextgen.exception.ShredReviewValidationException;
import com.calvitra.nextgen.exception.ShredTemplateNotFoundException;
import com.calvitra.nextgen.exception.ShredTemplateRequiredException;
import com.calvitra.nextgen.repository.NextgenDocumentCellRepository;
import com.calvitra.nextgen.repository.NextgenDocumentParagraphRepository;
import com.calvitra.nextgen.repository.NextgenDocumentRepository;
import com.calvitra.nextgen.repository.shredding.ProposalShreddingReportRepository;
import com.calvitra.nextgen.repository.shredding.ProposalShreddingRepository;
import com.calvitra.nextgen.repository.shredding.ShreddingReportCellRepository;
import com.calvitra.nextgen.repository.shredding.ShreddingReportParagraphRepository;
import com.calvitra.nextgen.repository.shredding.ShreddingReportRepository;
import com.calvitra.nextgen.service.DictionarySearchNextGenDocumentService;
import com.calvitra.nextgen.service.NextgenEntityManager;
import com.calvitra.nextgen.service.ProposalService;
import com.calvitra.nextgen.service.locking.LockService;
import com.calvitra.nextgen.service.validation.ReportNameValidator;
import com.calvitra.response.JobStoreStatus;

import jakarta.servlet.http.HttpServletRequest;

import java.sql.SQLException;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.jooq.JSONB;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

@Slf4j
@Service
public class ProposalShreddingService extends ShreddingService {

    /**
     * Holds the link rows between a proposal and its shredding reports; used when a report is
     * created and when the next free name suffix is computed.
     */
    private final ProposalShreddingRepository proposalShreddingRepository;
    /**
     * Proposal-scoped report queries; every call here is filtered by workspace id and proposal id
     * as well as report id.
     */
    private final ProposalShreddingReportRepository proposalShreddingReportRepository;
    /**
     * Handed to the base class through getReportLockService, so the inherited lock handling works
     * on proposal report locks.
     */
    private final ProposalShreddingLockService proposalShreddingLockService;
    private ProposalService proposalService;

    @Autowired
    private ReportNameValidator reportNameValidator;

    /**
     * Returned by getTempFilePrefix for the base class's temporary files.
     */
    public static final String TEMP_FILE_PREFIX = "Proposal-";

    /**
     * Passes the shared repositories and services up to ShreddingService and keeps only the
     * proposal-specific ones here.
     */
    public ProposalShreddingService(final ShreddingReportRepository shreddingReportRepository,
            final DictionarySearchNextGenDocumentService dictionarySearchNextGenDocumentService,
            final NextgenDocumentRepository nextgenDocumentRepository,
            final NextgenEntityManager nextgenEntityManager,
            final DictionarySearchDocumentService dictionarySearchDocumentService,
            final DictionaryService dictionaryService,
            final NextgenDocumentParagraphRepository nextgenDocumentParagraphRepository,
            final ShreddingReportParagraphRepository shreddingReportParagraphRepository,
            final NextgenDocumentCellRepository nextgenDocumentCellRepository,
            final ShreddingReportCellRepository shreddingReportCellRepository,
            final DictionarySearchValidator dictionarySearchValidator,
            final ProposalShreddingRepository proposalShreddingRepository,
            final ProposalShreddingReportRepository proposalShreddingReportRepository,
            final IntercomService intercomService, final WorkspaceActivityService workspaceActivityService,
            final ActivityLogService activityLogService, final ProposalShreddingLockService proposalShreddingLockService,
            final ContextManagerService contextManagerService, final ParagraphAnalysisService paragraphAnalysisService,
            final TransactionTemplate transactionTemplate, final ProposalService proposalService) {
        super(shreddingReportRepository, dictionarySearchNextGenDocumentService, nextgenDocumentRepository,
                nextgenEntityManager, dictionarySearchDocumentService, dictionaryService,
                nextgenDocumentParagraphRepository, shreddingReportParagraphRepository, nextgenDocumentCellRepository,
                shreddingReportCellRepository, dictionarySearchValidator, intercomService, workspaceActivityService,
                activityLogService,
                contextManagerService, paragraphAnalysisService, transactionTemplate);
        this.proposalShreddingRepository = proposalShreddingRepository;
        this.proposalShreddingReportRepository = proposalShreddingReportRepository;
        this.proposalShreddingLockService = proposalShreddingLockService;
        this.proposalService  = proposalService;
    }

    @Override
    protected EntityTypeEnum getEntityType() {
        return EntityTypeEnum.PROPOSAL;
    }

    @Override
    protected String getTempFilePrefix() {
        return TEMP_FILE_PREFIX;
    }

    /**
     * Called by the base class after a report row exists, to tie the new report id to its
     * proposal.
     */
    @Override
    protected void createEntityShredding(int entityId, int shreddingReportId) {
        proposalShreddingRepository.createSaveNewProposalShredding(entityId, shreddingReportId);
    }

    /**
     * The lookup matches workspace, proposal and report together, so a report id from another
     * proposal or workspace is not returned.
     */
    @Override
    protected ShredReport fetchShredReport(Integer workspaceId, Integer entityId, Integer shredReportId)
            throws ReportNotFoundException {
        return proposalShreddingReportRepository.fetchProposalShredReport(workspaceId, entityId, shredReportId);
    }

    @Override
    protected List<ShredReport> fetchShredReports(Integer workspaceId, Integer entityId) {
        return proposalShreddingReportRepository.fetchProposalShredReports(workspaceId, entityId);
    }

    @Override
    protected ShreddingReport fetchShreddingReport(Integer workspaceId, Integer entityId, Integer shreddingReportId) {
        return proposalShreddingReportRepository.fetchProposalShreddingReport(workspaceId, entityId, shreddingReportId);
    }

    @Override
    protected LockService getReportLockService() {
        return proposalShreddingLockService;
    }

    /**
     * Status changes are also scoped by workspace id, so a report id alone cannot change another
     * workspace's report.
     */
    @Override
    protected void updateReportStatus(Integer reportId, ReportStatus status, int workspaceId) throws SQLException {
        proposalShreddingReportRepository.updateProposalShreddingStatus(reportId, status, workspaceId);
    }

    /**
     * Uses the inherited paragraph repository's proposal variant; each Integer key is paired with
     * the JSONB stats to store, in one batch for the report.
     */
    @Override
    protected void batchUpdateParagraphStats(
            int reportId,
            java.util.Map<Integer, JSONB> paragraphStats,
            int workspaceId) {
        shreddingReportParagraphRepository.batchUpdateProposalParagraphStats(
                reportId, paragraphStats, workspaceId);
    }

    @Override
    protected void updateIsByParagraph(int reportId, boolean isByParagraph, int workspaceId) {
        proposalShreddingReportRepository.updateProposalShreddingIsByParagraph(
                reportId, isByParagraph, workspaceId);
    }

    /**
     * The format check runs first, then the duplicate check on the trimmed name within the same
     * proposal and workspace. Rename passes its own report id as excludeReportId so the report
     * being renamed can be left out of the duplicate count.
     */
    @Override
    public void validateReportName(Integer proposalId, Integer workspaceId,
            String name, Integer excludeReportId) throws ReportNameValidationException {
        reportNameValidator.validateFormat(name);
        boolean duplicate = proposalShreddingReportRepository.existsProposalShreddingReportName(
                proposalId, workspaceId, name.trim(), excludeReportId);
        reportNameValidator.rejectIfDuplicate(duplicate,
                ReportNameErrorCode.NAME_ALREADY_EXISTS_PROPOSAL);
    }

    /**
     * Order matters: archive check, then name validation, then update, then a re-read. The update
     * and the re-read are both scoped to proposal and workspace, so the returned report reflects
     * the row just written.
     */
    @Transactional(rollbackFor = SQLException.class)
    public ShredReport renameProposalShredReport(
            Integer workspaceId,
            Integer proposalId,
            Integer reportId,
            String newName,
            String updatedBy
    ) throws ReportNameValidationException, ReportNotFoundException {
        proposalService.assertProposalNotArchived(proposalId);
        validateReportName(proposalId, workspaceId, newName, reportId);
        // Stores the same trimmed form that the duplicate check compared against, so "  Draft "
        // and "Draft" count as one name.
        String trimmed = newName.trim();
        int updated = proposalShreddingReportRepository.updateProposalShreddingReportName(
                proposalId, reportId, workspaceId, trimmed, updatedBy);
        // Zero rows means no report with this id exists under this proposal and workspace, for
        // example a report id that belongs to another proposal.
        if (updated == 0) {
            throw new ReportNotFoundException("No shred report found for reportId: " + reportId);
        }
        return proposalShreddingReportRepository.fetchProposalShredReport(workspaceId, proposalId, reportId);
    }

    /**
     * The archive check runs before the base class starts any template or document work for the
     * new report.
     */
    @Override
    public JobStoreStatus createShredReport(HttpServletRequest request, Integer workspaceId, String username,
            NewShredRequest newShred) throws SQLException, ShredTemplateRequiredException,
            ShredTemplateNotFoundException, ExcelSourceRejectedException {
        proposalService.assertProposalNotArchived(newShred.entityId());
        return super.createShredReport(request, workspaceId, username, newShred);
    }

    /**
     * Because the base method is reached through super, Spring's proxy applies only this
     * override's transaction, so the check and the refresh share one transaction.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void refreshStats(Integer workspaceId, Integer entityId, Integer reportId) throws Exception {
        proposalService.assertProposalNotArchived(entityId);
        super.refreshStats(workspaceId, entityId, reportId);
    }

    /**
     * Same pattern as refreshStats: check the proposal, then let the base class swap the
     * dictionary inside this method's transaction.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void changeDictionary(Integer workspaceId, Integer entityId, Integer reportId, Integer dictionaryId) throws Exception {
        proposalService.assertProposalNotArchived(entityId);
        super.changeDictionary(workspaceId, entityId, reportId, dictionaryId);
    }

    /**
     * Locking and unlocking are both refused by the archive check before the base lock logic runs.
     */
    @Override
    @Transactional(rollbackFor = SQLException.class)
    public void lockReport(int reportId, int entityId, boolean lock) throws SQLException, LockedException {
        proposalService.assertProposalNotArchived(entityId);
        super.lockReport(reportId, entityId, lock);
    }

    /**
     * The archive check precedes the base review save, so a review is never partly written for a
     * proposal that fails the check.
     */
    @Override
    @org.springframework.transaction.annotation.Transactional(rollbackFor = Exception.class)
    public void saveReviewRequest(int entityId, int reportId, int workspaceId,
                                  ReportStatus status,
                                  ShredReviewSaveRequest request)
            throws SQLException, LockedException, ShredReviewValidationException,
                   ReportNotFoundException, DocumentNotFoundException {
        proposalService.assertProposalNotArchived(entityId);
        super.saveReviewRequest(entityId, reportId, workspaceId, status, request);
    }

    @Transactional
    @Override
    public void deleteShredReport(Integer reportId, Integer entityId) throws LockedException, SQLException {
        proposalService.assertProposalNotArchived(entityId);
        // The context is read once; its workspace id drives the name lookup, the conversation
        // cleanup and the activity event.
        Context ctx = contextManagerService.getContext();
        // The name must be read before the delete, since the row is gone afterwards; the lookup
        // goes through fetchQuietly with the logger and a label, and a null result only drops the
        // event description.
        String reportName = ActivityLogLookupUtils.fetchQuietly(
                () -> {
                    ShredReport shredReport = fetchShredReport(ctx.getWorkspaceId(), entityId, reportId);
                    return shredReport == null ? null : shredReport.getName();
                },
                log,
                "shred report " + reportId);

        // Calls super directly, bypassing this class's lockReport override so the archive check is
        // not repeated, and locks the report before it is deleted.
        super.lockReport(reportId, entityId, true);
        shreddingReportRepository.deleteShredReport(reportId);

        // Removes the conversations tied to this report, keyed by workspace, proposal entity type,
        // proposal id and report id.
        visiConversationCleanupService.deleteForShredReport(
                ctx.getWorkspaceId(),
                com.calvitra.nextgen.domain.enums.EntityTypeEnum.PROPOSAL,
                entityId,
                reportId);

        // The event names the shred report as the entity and the proposal as its owner, under the
        // proposals area and shredding sub-area.
        ActivityEvent.Builder eventBuilder =
            ActivityEvent.builder()
                .actor(ctx.getUsername())
                .workspace(ctx.getWorkspaceId())
                .area(Area.PROPOSALS)
                .subArea(SubArea.SHREDDING)
                .action(ActionType.DELETE)
                .entity(ActivityEntityType.SHRED_REPORT, reportId)
                .owner(ActivityEntityType.PROPOSAL, entityId);

        // A description is attached only when the earlier lookup produced a name; otherwise the
        // event is recorded without one.
        if (reportName != null) {
            eventBuilder.describedAs(ActivityEventDescription.SHREDDING_DELETE, reportName);
        }

        activityLogService.record(eventBuilder.build());
    }

    /**
     * Delegates to the proposal link repository, which counts existing names with this base name
     * under the proposal.
     */
    @Override
    public int getNextAvailableReportSuffix(Integer entityId, Integer workspaceId, String baseName) {
        return proposalShreddingRepository.getNextAvailableReportSuffix(entityId, workspaceId, baseName);
    }
}
