/*
 * Plugs misc-analysis storage into the shared shredding flow. Each protected override answers a
 * hook inherited from ShreddingService by calling the misc-analysis repositories, link table or
 * lock service, so the inherited code can work on misc-analysis reports. Beyond those hooks, the
 * class checks report names for format and for duplicates within one analysis, and renames a
 * report inside one transaction. The three misc-analysis collaborators are set once in the
 * constructor. reportNameValidator is field-injected, so Spring sets it only after construction
 * and the constructor must not use it.
 */
package com.calvitra.nextgen.miscanalysis.service;

import com.calvitra.activitylog.service.ActivityLogService;
import com.calvitra.common.ContextManagerService;
import com.calvitra.common.service.WorkspaceActivityService;
import com.calvitra.dictionary.service.DictionaryService;
import com.calvitra.dictionarysearch.service.DictionarySearchDocumentService;
import com.calvitra.dictionarysearch.validator.DictionarySearchValidator;
import com.calvitra.intercom.service.IntercomService;
import com.calvitra.nextgen.domain.enums.EntityTypeEnum;
import com.calvitra.nextgen.exception.ReportNameValidationException;
import com.calvitra.nextgen.exception.ReportNotFoundException;
import com.calvitra.nextgen.miscanalysis.repository.MiscAnalysisShreddingReportRepository;
import com.calvitra.nextgen.miscanalysis.repository.MiscAnalysisShreddingRepository;
import com.calvitra.nextgen.repository.NextgenDocumentCellRepository;
import com.calvitra.nextgen.repository.NextgenDocumentParagraphRepository;
import com.calvitra.nextgen.repository.NextgenDocumentRepository;
import com.calvitra.nextgen.repository.shredding.ShreddingReportCellRepository;
import com.calvitra.nextgen.repository.shredding.ShreddingReportParagraphRepository;
import com.calvitra.nextgen.repository.shredding.ShreddingReportRepository;
import com.calvitra.nextgen.service.DictionarySearchNextGenDocumentService;
import com.calvitra.nextgen.service.NextgenEntityManager;
import com.calvitra.nextgen.service.locking.LockService;
import com.calvitra.nextgen.service.shredding.ParagraphAnalysisService;
import com.calvitra.nextgen.service.shredding.ShreddingService;
import com.calvitra.nextgen.service.validation.ReportNameValidator;

import java.sql.SQLException;
import java.util.Map;

import org.jooq.JSONB;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Misc Analysis shredding service - extends common ShreddingService
 */
@Service
public class MiscAnalysisShreddingService extends ShreddingService {

    /**
     * Holds the link between a misc analysis and its shredding reports, and also computes the next
     * free report-name suffix.
     */
    private final MiscAnalysisShreddingRepository miscAnalysisShreddingRepository;
    /**
     * Report reads and writes that all take the workspace id together with the misc analysis or
     * report id.
     */
    private final MiscAnalysisShreddingReportRepository miscAnalysisShreddingReportRepository;
    /**
     * Handed to the base class through getReportLockService.
     */
    private final MiscAnalysisShreddingLockService miscAnalysisShreddingLockService;

    @Autowired
    private ReportNameValidator reportNameValidator;

    /**
     * Supplied to the base class through getTempFilePrefix; being public, other code can refer to
     * the same value.
     */
    public static final String TEMP_FILE_PREFIX = "MiscAnalysis-";

    /**
     * Most arguments go straight to ShreddingService; only the three misc-analysis collaborators
     * are kept here.
     */
    public MiscAnalysisShreddingService(ShreddingReportRepository shreddingReportRepository,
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
                                       MiscAnalysisShreddingRepository miscAnalysisShreddingRepository,
                                       MiscAnalysisShreddingReportRepository miscAnalysisShreddingReportRepository,
                                       IntercomService intercomService,
                                       WorkspaceActivityService workspaceActivityService,
                                       ActivityLogService activityLogService,
                                       MiscAnalysisShreddingLockService miscAnalysisShreddingLockService,
                                       ContextManagerService contextManagerService,
                                       ParagraphAnalysisService paragraphAnalysisService,
                                       TransactionTemplate transactionTemplate) {
        // Java requires the super call to come first, so the base-class collaborators are in place
        // before the subclass fields are assigned.
        super(shreddingReportRepository, dictionarySearchNextGenDocumentService, nextgenDocumentRepository,
              nextgenEntityManager, dictionarySearchDocumentService, dictionaryService, nextgenDocumentParagraphRepository,
              shreddingReportParagraphRepository, nextgenDocumentCellRepository, shreddingReportCellRepository,
              dictionarySearchValidator, intercomService, workspaceActivityService, activityLogService, contextManagerService,
              paragraphAnalysisService, transactionTemplate);
        this.miscAnalysisShreddingRepository = miscAnalysisShreddingRepository;
        this.miscAnalysisShreddingReportRepository = miscAnalysisShreddingReportRepository;
        this.miscAnalysisShreddingLockService = miscAnalysisShreddingLockService;
    }

    @Override
    protected EntityTypeEnum getEntityType() {
        // Tells the shared shredding code which entity kind this subclass handles.
        return EntityTypeEnum.MISC_ANALYSIS;
    }

    @Override
    protected String getTempFilePrefix() {
        return TEMP_FILE_PREFIX;
    }

    @Override
    protected void createEntityShredding(int entityId, int shreddingReportId) {
        // Records that the shredding report belongs to the misc analysis identified by entityId.
        miscAnalysisShreddingRepository.createLink(entityId, shreddingReportId);
    }

    /**
     * The DTO and list types are fully qualified here and below, so no imports are needed for
     * them.
     */
    @Override
    protected com.calvitra.nextgen.dto.ShredReport fetchShredReport(Integer workspaceId, Integer entityId, Integer shredReportId) throws ReportNotFoundException {
        // Looks the report up by workspace, misc analysis and report id together.
        return miscAnalysisShreddingReportRepository.fetchMiscAnalysisShredReport(workspaceId, entityId, shredReportId);
    }

    @Override
    protected java.util.List<com.calvitra.nextgen.dto.ShredReport> fetchShredReports(Integer workspaceId, Integer entityId) {
        // Returns every shred report of one misc analysis in the workspace.
        return miscAnalysisShreddingReportRepository.fetchMiscAnalysisShredReports(workspaceId, entityId);
    }

    @Override
    protected com.calvitra.documentstore.db.tables.pojos.ShreddingReport fetchShreddingReport(Integer workspaceId, Integer entityId, Integer shreddingReportId) {
        // Returns the database table POJO rather than the ShredReport DTO that fetchShredReport
        // returns.
        return miscAnalysisShreddingReportRepository.fetchMiscAnalysisShreddingReport(workspaceId, entityId, shreddingReportId);
    }

    @Override
    protected LockService getReportLockService() {
        // Returns the misc-analysis lock service given to the constructor, so the base class locks
        // reports through it.
        return miscAnalysisShreddingLockService;
    }

    @Override
    protected void updateReportStatus(Integer reportId, com.calvitra.nextgen.domain.enums.ReportStatus status, int workspaceId) {
        // Passes workspaceId along with reportId and the new status to the repository.
        miscAnalysisShreddingReportRepository.updateMiscAnalysisShreddingStatus(reportId, status, workspaceId);
    }

    @Override
    protected void updateIsByParagraph(int reportId, boolean isByParagraph, int workspaceId) {
        miscAnalysisShreddingReportRepository.updateMiscAnalysisShreddingIsByParagraph(reportId, isByParagraph, workspaceId);
    }

    @Override
    protected void batchUpdateParagraphStats(int reportId, Map<Integer, JSONB> paragraphStats, int workspaceId) {
        // Uses the paragraph repository inherited from the base class, but calls its misc-analysis
        // batch method; the whole Integer-keyed map goes to one call.
        shreddingReportParagraphRepository.batchUpdateMiscAnalysisParagraphStats(reportId, paragraphStats, workspaceId);
    }

    @Override
    public void validateReportName(Integer miscAnalysisId, Integer workspaceId, String name, Integer excludeReportId)
            throws ReportNameValidationException {
        // The format check runs first, so a badly formed name fails before any database lookup.
        reportNameValidator.validateFormat(name);
        // The duplicate query uses the trimmed name, so " Q1 " clashes with an existing "Q1".
        // excludeReportId leaves one report out of the check; the rename passes its own id so that
        // keeping the same name is not flagged.
        boolean duplicate = miscAnalysisShreddingReportRepository.existsMiscAnalysisShreddingReportName(
                miscAnalysisId, workspaceId, name.trim(), excludeReportId);
        // Throws only when duplicate is true, using the misc-analysis error code.
        reportNameValidator.rejectIfDuplicate(duplicate,
                com.calvitra.nextgen.exception.ReportNameErrorCode.NAME_ALREADY_EXISTS_MISC_ANALYSIS);
    }

    /**
     * SQLException is checked, and Spring does not roll back on checked exceptions by default;
     * naming it here makes it roll the transaction back.
     */
    @Transactional(rollbackFor = SQLException.class)
    public com.calvitra.nextgen.dto.ShredReport renameMiscAnalysisShredReport(
            Integer workspaceId, Integer miscAnalysisId, Integer reportId, String newName, String updatedBy)
            throws ReportNameValidationException, ReportNotFoundException {
        // Passing reportId as the excluded id lets a report be renamed to its current name, or to
        // a different spacing of it.
        validateReportName(miscAnalysisId, workspaceId, newName, reportId);
        // The stored name is trimmed the same way as the name checked for duplicates, so the check
        // and the write agree.
        String trimmed = newName.trim();
        int updated = miscAnalysisShreddingReportRepository.updateMiscAnalysisShreddingReportName(
                miscAnalysisId, reportId, workspaceId, trimmed, updatedBy);
        // Zero updated rows means no report matched these workspace, analysis and report ids. For
        // example, a report id from another analysis updates nothing and ends here.
        if (updated == 0) {
            throw new ReportNotFoundException("No shred report found for reportId: " + reportId);
        }
        // Reads the report again so the caller gets its stored state, including the new name.
        return miscAnalysisShreddingReportRepository.fetchMiscAnalysisShredReport(workspaceId, miscAnalysisId, reportId);
    }

    @Override
    public int getNextAvailableReportSuffix(Integer entityId, Integer workspaceId, String baseName) {
        // The suffix is computed entirely by the repository from the entity, workspace and base
        // name.
        return miscAnalysisShreddingRepository.getNextAvailableReportSuffix(entityId, workspaceId, baseName);
    }
}
