/*
 * Binds the generic shredding workflow in ShreddingService to opportunities. The abstract hooks
 * send report fetches, status and flag updates, paragraph-stat writes, entity links and the lock
 * service to opportunity-specific repositories and services. Every public operation that changes
 * data first asserts that the opportunity is not archived and then hands off to the base
 * implementation. As a result, creation, refresh, dictionary change, locking, review saving,
 * renaming and deletion all reject archived opportunities. Report names are checked for format and
 * for uniqueness within one opportunity and workspace. Deletion also cleans up related
 * conversations and writes an activity-log event.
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
import com.calvitra.nextgen.exception.ReportNameValidationException;
import com.calvitra.nextgen.exception.ReportNotFoundException;
import com.calvitra.nextgen.exception.ShredReviewValidationException;
import com.calvitra.nextgen.exception.ShredTemplateNotFoundException;
import com.calvitra.nextgen.exception.ShredTemplateRequiredException;
import com.calvitra.nextgen.repository.NextgenDocumentCellRepository;
import com.calvitra.nextgen.repository.NextgenDocumentParagraphRepository;
import com.calvitra.nextgen.repository.NextgenDocumentRepository;
import com.calvitra.nextgen.repository.shredding.OpportunityShreddingReportRepository;
import com.calvitra.nextgen.repository.shredding.OpportunityShreddingRepository;
import com.calvitra.nextgen.repository.shredding.ShreddingReportCellRepository;
import com.calvitra.nextgen.repository.shredding.ShreddingReportParagraphRepository;
import com.calvitra.nextgen.repository.shredding.ShreddingReportRepository;
import com.calvitra.nextgen.service.DictionarySearchNextGenDocumentService;
import com.calvitra.nextgen.service.NextgenEntityManager;
import com.calvitra.nextgen.service.OpportunityService;
import com.calvitra.nextgen.service.locking.LockService;
import com.calvitra.nextgen.service.validation.ReportNameValidator;
import com.calvitra.response.JobStoreStatus;

import jakarta.servlet.http.HttpServletRequest;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jooq.JSONB;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

@Slf4j
@Service
public class OpportunityShreddingService extends ShreddingService {

    /**
     * Writes the link between an opportunity and a shredding report, and computes the next free
     * numeric suffix for default report names.
     */
    private final OpportunityShreddingRepository opportunityShreddingRepository;
    /**
     * Reads opportunity-scoped shred reports and updates their status, name and by-paragraph flag;
     * each call passes the workspace id along.
     */
    private final OpportunityShreddingReportRepository opportunityShreddingReportRepository;
    /**
     * Handed to the base class through getReportLockService, so report locking uses the
     * opportunity-specific lock service.
     */
    private final OpportunityShreddingLockService opportunityShreddingLockService;
    /**
     * Used here only for the archive guard that precedes every data-changing operation.
     */
    private final OpportunityService opportunityService;

    /**
     * Checks name format and turns the repository's duplicate flag into a
     * ReportNameValidationException.
     */
    @Autowired private ReportNameValidator reportNameValidator;

    /**
     * Returned by getTempFilePrefix, so temporary files the base class creates for opportunity
     * reports carry this prefix.
     */
    public static final String TEMP_FILE_PREFIX = "Opportunity-";

    public OpportunityShreddingService(
            ShreddingReportRepository shreddingReportRepository,
            DictionarySearchNextGenDocumentService dictionarySearchNextGenDocumentService,
            NextgenDocumentRepository nextgenDocumentRepository, NextgenEntityManager nextgenEntityManager,
            DictionarySearchDocumentService dictionarySearchDocumentService,
            DictionaryService dictionaryService,
            NextgenDocumentParagraphRepository nextgenDocumentParagraphRepository,
            ShreddingReportParagraphRepository shreddingReportParagraphRepository,
            NextgenDocumentCellRepository nextgenDocumentCellRepository,
            ShreddingReportCellRepository shreddingReportCellRepository,
            DictionarySearchValidator dictionarySearchValidator,
            OpportunityShreddingRepository opportunityShreddingRepository,
            OpportunityShreddingReportRepository opportunityShreddingReportRepository, IntercomService intercomService,
            WorkspaceActivityService workspaceActivityService, ActivityLogService activityLogService,
            OpportunityShreddingLockService opportunityShreddingLockService,
            ContextManagerService contextManagerService,
            ParagraphAnalysisService paragraphAnalysisService,
            TransactionTemplate transactionTemplate, OpportunityService opportunityService) {
        // Shared dependencies go to the base class. This class later uses the base-class fields
        // shreddingReportParagraphRepository, contextManagerService, shreddingReportRepository and
        // activityLogService. Only the four opportunity-specific collaborators are kept here.
        super(shreddingReportRepository, dictionarySearchNextGenDocumentService, nextgenDocumentRepository,
                nextgenEntityManager, dictionarySearchDocumentService, dictionaryService,
                nextgenDocumentParagraphRepository, shreddingReportParagraphRepository, nextgenDocumentCellRepository,
                shreddingReportCellRepository, dictionarySearchValidator, intercomService, workspaceActivityService,
                activityLogService, contextManagerService, paragraphAnalysisService, transactionTemplate);
        this.opportunityShreddingRepository = opportunityShreddingRepository;
        this.opportunityShreddingReportRepository = opportunityShreddingReportRepository;
        this.opportunityShreddingLockService = opportunityShreddingLockService;
        this.opportunityService = opportunityService;
    }

    /**
     * Tells the base workflow which entity type this subclass serves; deleteShredReport also
     * passes OPPORTUNITY explicitly for conversation cleanup.
     */
    @Override
    protected EntityTypeEnum getEntityType() {
        return EntityTypeEnum.OPPORTUNITY;
    }

    @Override
    protected String getTempFilePrefix() {
        return TEMP_FILE_PREFIX;
    }

    /**
     * Links the shredding report to the opportunity given as entityId; the base class decides when
     * this hook runs.
     */
    @Override
    protected void createEntityShredding(int entityId, int shreddingReportId) {
        opportunityShreddingRepository.createSaveNewOpportunityShredding(entityId, shreddingReportId);
    }

    /**
     * Returns whatever the repository gives for the workspace, opportunity and report ids.
     * deleteShredReport treats a null result as a report with no name.
     */
    @Override
    protected ShredReport fetchShredReport(Integer workspaceId, Integer entityId, Integer shredReportId)
            throws ReportNotFoundException {
        return opportunityShreddingReportRepository.fetchOpportunityShredReport(
                workspaceId, entityId, shredReportId);
    }

    @Override
    protected List<ShredReport> fetchShredReports(Integer workspaceId, Integer entityId) {
        return opportunityShreddingReportRepository.fetchOpportunityShredReports(workspaceId, entityId);
    }

    /**
     * Returns the jOOQ ShreddingReport row, not the ShredReport DTO that fetchShredReport returns,
     * scoped by the same three ids.
     */
    @Override
    protected ShreddingReport fetchShreddingReport(Integer workspaceId, Integer entityId, Integer shreddingReportId) {
        return opportunityShreddingReportRepository.fetchOpportunityShreddingReport(
                workspaceId, entityId, shreddingReportId);
    }

    @Override
    protected LockService getReportLockService() {
        return opportunityShreddingLockService;
    }

    /**
     * Status, by-paragraph flag and paragraph-stats updates all pass workspaceId to the repository
     * together with the report id.
     */
    @Override
    protected void updateReportStatus(Integer reportId, ReportStatus status, int workspaceId) {
        opportunityShreddingReportRepository.updateOpportunityShreddingStatus(reportId, status, workspaceId);
    }

    @Override
    protected void updateIsByParagraph(int reportId, boolean isByParagraph, int workspaceId) {
        opportunityShreddingReportRepository.updateOpportunityShreddingIsByParagraph(
                reportId, isByParagraph, workspaceId);
    }

    /**
     * Writes one JSONB stats value per paragraph id in a single batch, using the opportunity
     * variant of the paragraph repository method.
     */
    @Override
    protected void batchUpdateParagraphStats(int reportId, Map<Integer, JSONB> paragraphStats, int workspaceId) {
        shreddingReportParagraphRepository.batchUpdateOpportunityParagraphStats(reportId, paragraphStats, workspaceId);
    }


    /**
     * See {@link ShreddingService#validateReportName(Integer, Integer, String, Integer)} for the contract.
     */
    @Override
    public void validateReportName(Integer opportunityId, Integer workspaceId, String name, Integer excludeReportId) throws ReportNameValidationException {
        // Format is checked on the name as given; the duplicate check then uses the trimmed name,
        // scoped to this opportunity and workspace. renameOpportunityShredReport passes the report
        // being renamed as excludeReportId.
        reportNameValidator.validateFormat(name);
        String trimmed = name.trim();
        boolean duplicate = opportunityShreddingReportRepository.existsOpportunityShreddingReportName(opportunityId, workspaceId, trimmed, excludeReportId);
        reportNameValidator.rejectIfDuplicate(duplicate);
    }

    @Transactional(rollbackFor = SQLException.class)
    public ShredReport renameOpportunityShredReport(Integer workspaceId, Integer opportunityId, Integer reportId, String newName, String updatedBy) throws ReportNameValidationException, ReportNotFoundException {
        // The archive check runs first, so an archived opportunity is rejected before any name
        // validation or write.
        opportunityService.assertOpportunityNotArchived(workspaceId, opportunityId);
        validateReportName(opportunityId, workspaceId, newName, reportId);
        String trimmed = newName.trim();
        // The trimmed name is what gets stored. A count of zero means no row matched the given
        // opportunity, report and workspace ids, and this is reported as ReportNotFoundException.
        int updated = opportunityShreddingReportRepository.updateOpportunityShreddingReportName(opportunityId, reportId, workspaceId, trimmed, updatedBy);
        if (updated == 0) {
            throw new ReportNotFoundException("No shred report found for reportId: " + reportId);
        }
        // Re-reads the report inside the same transaction, so the caller gets the stored state
        // after the rename.
        return opportunityShreddingReportRepository.fetchOpportunityShredReport(workspaceId, opportunityId, reportId);
    }

    // ---------- Archive-blocked mutation overrides ----------
    //
    // Each method below asserts the opportunity is not archived before
    // delegating to super. The entityId here IS the opportunityId.

    @Override
    public JobStoreStatus createShredReport(HttpServletRequest request, Integer workspaceId, String username,
                                            NewShredRequest newShred)
            throws SQLException, ShredTemplateRequiredException,
                   ShredTemplateNotFoundException, ExcelSourceRejectedException {
        // The opportunity id comes from the request body, since this method has no entityId
        // parameter.
        opportunityService.assertOpportunityNotArchived(workspaceId, newShred.entityId());
        return super.createShredReport(request, workspaceId, username, newShred);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void refreshStats(Integer workspaceId, Integer entityId, Integer reportId) throws Exception {
        // As in the other guarded overrides, the archive assertion runs before the base
        // implementation is reached.
        opportunityService.assertOpportunityNotArchived(workspaceId, entityId);
        super.refreshStats(workspaceId, entityId, reportId);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void changeDictionary(Integer workspaceId, Integer entityId, Integer reportId, Integer dictionaryId)
            throws Exception {
        opportunityService.assertOpportunityNotArchived(workspaceId, entityId);
        super.changeDictionary(workspaceId, entityId, reportId, dictionaryId);
    }

    @Override
    @Transactional(rollbackFor = SQLException.class)
    public void lockReport(int reportId, int entityId, boolean lock) throws SQLException, LockedException {
        // lockReport has no workspace parameter, so the workspace for the archive check is read
        // from the request context.
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        opportunityService.assertOpportunityNotArchived(workspaceId, entityId);
        super.lockReport(reportId, entityId, lock);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void saveReviewRequest(int entityId, int reportId, int workspaceId, ReportStatus status,
                                  ShredReviewSaveRequest request)
            throws SQLException, LockedException, ShredReviewValidationException,
                   ReportNotFoundException, DocumentNotFoundException {
        opportunityService.assertOpportunityNotArchived(workspaceId, entityId);
        super.saveReviewRequest(entityId, reportId, workspaceId, status, request);
    }

    // ---------- Lifecycle override ----------

    @Override
    @Transactional(rollbackFor = SQLException.class)
    public void deleteShredReport(Integer reportId, Integer entityId) throws LockedException, SQLException {
        // The context supplies both the workspace for the archive check and the username recorded
        // as the actor of the delete event.
        Context ctx = contextManagerService.getContext();
        int workspaceId = ctx.getWorkspaceId();
        opportunityService.assertOpportunityNotArchived(workspaceId, entityId);
        // The name is read before the row is deleted, so the activity entry can still describe the
        // report. A missing report yields a null name, and fetchQuietly receives the log and a
        // label for this lookup.
        String reportName = ActivityLogLookupUtils.fetchQuietly(
                () -> {
                    var report = fetchShredReport(workspaceId, entityId, reportId);
                    return report == null ? null : report.getName();
                }, log, "shred report " + reportId);

        // Calls the base lockReport directly rather than this class's override, because that
        // override's archive check and context lookup were already done above.
        super.lockReport(reportId, entityId, true);

        // Deletes through the shared report repository, by report id alone.
        shreddingReportRepository.deleteShredReport(reportId);

        // Removes conversations tied to this report, identified by workspace, the OPPORTUNITY
        // type, the opportunity id and the report id.
        visiConversationCleanupService.deleteForShredReport(
                workspaceId, EntityTypeEnum.OPPORTUNITY, entityId, reportId);

        // The event records the deleted report as the entity and the opportunity as its owner,
        // under BD capture shredding.
        ActivityEvent.Builder eventBuilder = ActivityEvent.builder()
                .actor(ctx.getUsername())
                .workspace(workspaceId)
                .area(Area.BD_CAPTURE)
                .subArea(SubArea.SHREDDING)
                .action(ActionType.DELETE)
                .entity(ActivityEntityType.SHRED_REPORT, reportId)
                .owner(ActivityEntityType.OPPORTUNITY, entityId);
        // The description needs the name, so it is added only when the earlier lookup found one;
        // otherwise the event is recorded without a description.
        if (reportName != null) eventBuilder.describedAs(ActivityEventDescription.SHREDDING_DELETE, reportName);
        activityLogService.record(eventBuilder.build());
    }

    // ---------- Report-name default override ----------

    @Override
    public int getNextAvailableReportSuffix(Integer entityId, Integer workspaceId, String baseName) {
        // Suffix computation is delegated to the opportunity repository, scoped by opportunity,
        // workspace and base name.
        return opportunityShreddingRepository.getNextAvailableReportSuffix(entityId, workspaceId, baseName);
    }

}
