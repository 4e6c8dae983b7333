/*
 * Runs contract shredding reports on top of the shared ShreddingService. It binds the base class's
 * hooks to the contract repositories, the contract lock service, the "Contract-" temp-file prefix
 * and the CONTRACT entity type. Every modifying entry point it overrides first calls
 * ContractDetailsSamGovService.assertContractNotArchived for the contract and workspace, and only
 * then delegates to the base method. Report renaming lives here: validateReportName checks the
 * name format and per-contract uniqueness before the row is updated and reloaded.
 */
package com.calvitra.nextgen.service.shredding;

import com.calvitra.activitylog.service.ActivityLogService;
import com.calvitra.common.ContextManagerService;
import com.calvitra.common.service.WorkspaceActivityService;
import com.calvitra.dictionary.service.DictionaryService;
import com.calvitra.dictionarysearch.service.DictionarySearchDocumentService;
import com.calvitra.dictionarysearch.validator.DictionarySearchValidator;
import com.calvitra.documentstore.db.tables.pojos.ShreddingReport;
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
import com.calvitra.nextgen.repository.shredding.ContractShreddingReportRepository;
import com.calvitra.nextgen.repository.shredding.ContractShreddingRepository;
import com.calvitra.nextgen.repository.shredding.ShreddingReportCellRepository;
import com.calvitra.nextgen.repository.shredding.ShreddingReportParagraphRepository;
import com.calvitra.nextgen.repository.shredding.ShreddingReportRepository;
import com.calvitra.nextgen.service.ContractDetailsSamGovService;
import com.calvitra.nextgen.service.DictionarySearchNextGenDocumentService;
import com.calvitra.nextgen.service.NextgenEntityManager;
import com.calvitra.nextgen.service.locking.LockService;
import com.calvitra.nextgen.service.validation.ReportNameValidator;
import com.calvitra.response.JobStoreStatus;

import jakarta.servlet.http.HttpServletRequest;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.jooq.JSONB;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Contract-side shredding. This subclass supplies the contract-specific repositories,
 * lock service, temp-file prefix, and entity type to the base {@link ShreddingService},
 * and rejects modifying operations on archived contracts.
 */
@Service
public class ContractShreddingService extends ShreddingService {

    // Prefix for temp files created by contract-side shredding.
    public static final String TEMP_FILE_PREFIX = "Contract-";

    /**
     * Contract-only repositories and lock service, held next to the shared ones that are passed to
     * the base constructor.
     */
    private final ContractShreddingRepository contractShreddingRepository;
    private final ContractShreddingReportRepository contractShreddingReportRepository;
    private final ContractShreddingLockService contractShreddingLockService;

    /**
     * Field-injected after construction, so neither reportNameValidator nor contractService can be
     * used inside the constructor. Both stay null if the class is built without Spring.
     */
    @Autowired private ReportNameValidator reportNameValidator;
    @Autowired private ContractDetailsSamGovService contractService;

    public ContractShreddingService(ShreddingReportRepository shreddingReportRepository,
                                    DictionarySearchNextGenDocumentService dictionarySearchNextGenDocumentService,
                                    NextgenDocumentRepository nextgenDocumentRepository,
                                    NextgenEntityManager nextgenEntityManager,
                                    DictionarySearchDocumentService dictionarySearchDocumentService,
                                    DictionaryService dictionaryService,
                                    NextgenDocumentParagraphRepository nextgenDocumentParagraphRepository,
                                    ShreddingReportParagraphRepository shreddingReportParagraphRepository,
                                    NextgenDocumentCellRepository nextgenDocumentCellRepository,
                                    ShreddingReportCellRepository shreddingReportCellRepository,
                                    DictionarySearchValidator dictionarySearchValidator,
                                    ContractShreddingRepository contractShreddingRepository,
                                    ContractShreddingReportRepository contractShreddingReportRepository,
                                    IntercomService intercomService,
                                    WorkspaceActivityService workspaceActivityService,
                                    ActivityLogService activityLogService,
                                    ContractShreddingLockService contractShreddingLockService,
                                    ContextManagerService contextManagerService,
                                    ParagraphAnalysisService paragraphAnalysisService,
                                    TransactionTemplate transactionTemplate
    ) {
        // The contract repositories and lock service are not passed up; the base class reaches
        // them only through the overridden hooks below.
        super(shreddingReportRepository, dictionarySearchNextGenDocumentService, nextgenDocumentRepository,
                nextgenEntityManager, dictionarySearchDocumentService, dictionaryService,
                nextgenDocumentParagraphRepository, shreddingReportParagraphRepository,
                nextgenDocumentCellRepository, shreddingReportCellRepository, dictionarySearchValidator,
                intercomService, workspaceActivityService, activityLogService,
                contextManagerService, paragraphAnalysisService, transactionTemplate);
        this.contractShreddingRepository = contractShreddingRepository;
        this.contractShreddingReportRepository = contractShreddingReportRepository;
        this.contractShreddingLockService = contractShreddingLockService;
    }

    @Override
    protected EntityTypeEnum getEntityType() {
        return EntityTypeEnum.CONTRACT;
    }

    @Override
    protected String getTempFilePrefix() {
        return TEMP_FILE_PREFIX;
    }

    @Override
    protected void createEntityShredding(int entityId, int shreddingReportId) {
        contractShreddingRepository.createLink(entityId, shreddingReportId);
    }

    @Override
    protected ShredReport fetchShredReport(Integer workspaceId, Integer entityId, Integer shredReportId) throws ReportNotFoundException {
        return contractShreddingReportRepository.fetchContractShredReport(workspaceId, entityId, shredReportId);
    }

    @Override
    protected List<ShredReport> fetchShredReports(Integer workspaceId, Integer entityId) {
        return contractShreddingReportRepository.fetchContractShredReports(workspaceId, entityId);
    }

    @Override
    protected ShreddingReport fetchShreddingReport(Integer workspaceId, Integer entityId, Integer shreddingReportId) {
        // Returns the raw report record, as opposed to the ShredReport view that fetchShredReport
        // gives.
        return contractShreddingReportRepository.fetchContractShreddingReport(workspaceId, entityId, shreddingReportId);
    }

    @Override
    protected LockService getReportLockService() {
        // Returned as the raw LockService type. The base class locks reports through it, so report
        // locking follows ContractShreddingLockService's rules.
        return contractShreddingLockService;
    }

    @Override
    protected void updateReportStatus(Integer reportId, ReportStatus status, int workspaceId) {
        contractShreddingReportRepository.updateContractShreddingStatus(reportId, status, workspaceId);
    }

    @Override
    protected void batchUpdateParagraphStats(int reportId, Map<Integer, JSONB> paragraphStats, int workspaceId) {
        // Uses the paragraph repository inherited from the base class, calling its
        // contract-specific batch update.
        shreddingReportParagraphRepository.batchUpdateContractParagraphStats(reportId, paragraphStats, workspaceId);
    }

    @Override
    protected void updateIsByParagraph(int reportId, boolean isByParagraph, int workspaceId) {
        contractShreddingReportRepository.updateContractShreddingIsByParagraph(reportId, isByParagraph, workspaceId);
    }

    @Override
    public JobStoreStatus createShredReport(HttpServletRequest request, Integer workspaceId,
                                            String username, NewShredRequest newShred)
            throws SQLException, ShredTemplateRequiredException, ShredTemplateNotFoundException,
                   ExcelSourceRejectedException {
        // Reject new shred reports against an archived contract.
        contractService.assertContractNotArchived(newShred.entityId(), workspaceId);
        // The archive check runs first; if it throws, this line is never reached and the base
        // class does not start the shred.
        return super.createShredReport(request, workspaceId, username, newShred);
    }

    /**
     * Rolls back on any exception, so a failure in the base refresh undoes the writes made in this
     * transaction.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void refreshStats(Integer workspaceId, Integer entityId, Integer reportId) throws Exception {
        contractService.assertContractNotArchived(entityId, workspaceId);   // see createShredReport
        super.refreshStats(workspaceId, entityId, reportId);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void changeDictionary(Integer workspaceId, Integer entityId, Integer reportId, Integer dictionaryId) throws Exception {
        contractService.assertContractNotArchived(entityId, workspaceId);   // see createShredReport
        super.changeDictionary(workspaceId, entityId, reportId, dictionaryId);
    }

    /**
     * Rollback here is declared for SQLException only, as on deleteShredReport; the other
     * overrides roll back on any Exception.
     */
    @Override
    @Transactional(rollbackFor = SQLException.class)
    public void lockReport(int reportId, int entityId, boolean lock) throws SQLException, LockedException {
        // entityId is the shred's contract. Reject locking or unlocking an archived contract's shreds.
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        // lockReport and deleteShredReport take no workspace argument, so the workspace comes from
        // the current request context before the archive check.
        contractService.assertContractNotArchived(entityId, workspaceId);
        super.lockReport(reportId, entityId, lock);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void saveReviewRequest(int entityId, int reportId, int workspaceId, ReportStatus status, ShredReviewSaveRequest request)
            throws SQLException, LockedException, ShredReviewValidationException, ReportNotFoundException, DocumentNotFoundException {
        contractService.assertContractNotArchived(entityId, workspaceId);   // see createShredReport
        super.saveReviewRequest(entityId, reportId, workspaceId, status, request);
    }

    @Override
    @Transactional(rollbackFor = SQLException.class)
    public void deleteShredReport(Integer reportId, Integer entityId) throws LockedException, SQLException {
        // The workspace comes from the request context, as in lockReport.
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        contractService.assertContractNotArchived(entityId, workspaceId);
        super.deleteShredReport(reportId, entityId);
    }

    @Override
    public void validateReportName(Integer contractId, Integer workspaceId, String name, Integer excludeReportId) throws ReportNameValidationException {
        // The format is checked first, so a badly formed name is rejected before any database
        // lookup.
        reportNameValidator.validateFormat(name);
        // The duplicate lookup uses the trimmed name and skips excludeReportId. So " Plan A "
        // clashes with an existing "Plan A", while a report keeping its own name does not clash
        // with itself.
        boolean duplicate = contractShreddingReportRepository.existsContractShreddingReportName(contractId, workspaceId, name.trim(), excludeReportId);
        reportNameValidator.rejectIfDuplicate(duplicate);
    }

    /**
     * Each step throws before the next runs, so an archived contract or an invalid name leaves the
     * stored report unchanged.
     */
    @Transactional(rollbackFor = SQLException.class)
    public ShredReport renameContractShredReport(Integer workspaceId, Integer contractId, Integer reportId, String newName, String updatedBy)
            throws ReportNameValidationException, ReportNotFoundException {
        // See createShredReport.
        contractService.assertContractNotArchived(contractId, workspaceId);
        // reportId is passed as the excluded id, so the report's current name does not count as a
        // duplicate.
        validateReportName(contractId, workspaceId, newName, reportId);
        int updated = contractShreddingReportRepository.updateContractShreddingReportName(contractId, reportId, workspaceId, newName.trim(), updatedBy);
        // Zero updated rows means no report matched this contract, report and workspace; that is
        // reported as not found.
        if (updated == 0) {
            throw new ReportNotFoundException("No shred report found for reportId: " + reportId);
        }
        // Reloaded after the update so the caller gets the stored trimmed name and the new
        // updatedBy.
        return contractShreddingReportRepository.fetchContractShredReport(workspaceId, contractId, reportId);
    }

    /**
     * Always returns 0, whatever the base name, so contract report names get no suffix.
     */
    @Override
    public int getNextAvailableReportSuffix(Integer entityId, Integer workspaceId, String baseName) {
        // Contract-side report names get no numeric suffix.
        return 0;
    }
}
