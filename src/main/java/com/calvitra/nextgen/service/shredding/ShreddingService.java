/*
 * Creates, reads, exports, reviews and deletes shredding reports built from an analysed document,
 * a dictionary and a template, leaving the entity-specific queries, status writes and locking to
 * subclasses. Creation is checked on the request thread, then run either on a worker thread that
 * reports through an async job, or synchronously; both paths share one transactional step that
 * copies the document's paragraphs and cells, snapshots the template and computes dictionary
 * stats. Reads enrich the subclass's report with lock state, hit totals, template values, formula
 * values and review marks. A review save needs the caller to hold the report's lock. It applies
 * column changes before cell changes, gathers every validation error before writing anything, then
 * updates status, unlocks and records activity. Request context (user, workspace, activity source)
 * must be set on the current thread before most methods run, since several read it from the
 * context manager.
 */
package com.calvitra.nextgen.service.shredding;

import com.calvitra.activitylog.dto.ActivityChangeMetadata;
import com.calvitra.activitylog.dto.ActivityEvent;
import com.calvitra.activitylog.enums.ActionType;
import com.calvitra.activitylog.enums.ActivityEntityType;
import com.calvitra.activitylog.enums.ActivityEventDescription;
import com.calvitra.activitylog.enums.ActivitySourceType;
import com.calvitra.activitylog.enums.Area;
import com.calvitra.activitylog.enums.SubArea;
import com.calvitra.activitylog.service.ActivityLogService;
import com.calvitra.activitylog.util.ActivityChangeMetadataUtils;
import com.calvitra.activitylog.util.ActivityLogLookupUtils;
import com.calvitra.activitylog.util.ActivityRequestSource;
import com.calvitra.common.ContextManagerService;
import com.calvitra.common.service.WorkspaceActivityService;
import com.calvitra.dictionary.service.DictionaryService;
import com.calvitra.dictionarysearch.exception.ValidateException;
import com.calvitra.dictionarysearch.service.DictionarySearchDocumentService;
import com.calvitra.dictionarysearch.validator.DictionarySearchValidator;
import com.calvitra.discovery.dto.ShredOptionsRequest;
import com.calvitra.documentstore.db.tables.pojos.NextgenDocument;
import com.calvitra.documentstore.db.tables.pojos.NextgenDocumentCell;
import com.calvitra.documentstore.db.tables.pojos.NextgenDocumentParagraph;
import com.calvitra.documentstore.db.tables.pojos.ShreddingReport;
import com.calvitra.documentstore.db.tables.pojos.ShreddingReportCell;
import com.calvitra.documentstore.db.tables.pojos.ShreddingReportParagraph;
import com.calvitra.dto.response.dictionary.DictionaryErrorCode;
import com.calvitra.entity.Context;
import com.calvitra.entityassignment.EntityType;
import com.calvitra.exception.dictionary.DictionaryNotFoundException;
import com.calvitra.intercom.service.IntercomService;
import com.calvitra.nextgen.domain.enums.EntityTypeEnum;
import com.calvitra.nextgen.domain.enums.ReportStatus;
import com.calvitra.nextgen.domain.enums.TermInstanceType;
import com.calvitra.nextgen.domain.shredding.ShredItemKey;
import com.calvitra.nextgen.domain.shredding.ShredReportTemplate;
import com.calvitra.nextgen.domain.shredding.ShredReviewData;
import com.calvitra.nextgen.dto.AnnotatedDocumentExportRequest;
import com.calvitra.nextgen.dto.Categories;
import com.calvitra.nextgen.dto.ParagraphUpdateRequest;
import com.calvitra.nextgen.dto.ShredReport;
import com.calvitra.nextgen.dto.ShredReportWithTermInstances;
import com.calvitra.nextgen.dto.ShreddingTermInstancesResponse;
import com.calvitra.nextgen.dto.TermInstances;
import com.calvitra.nextgen.dto.shredding.NewShredRequest;
import com.calvitra.nextgen.dto.shredding.ShredCellChange;
import com.calvitra.nextgen.dto.shredding.ShredColumnChange;
import com.calvitra.nextgen.dto.shredding.ShredReviewError;
import com.calvitra.nextgen.dto.shredding.ShredReviewErrorCode;
import com.calvitra.nextgen.dto.shredding.ShredReviewSaveRequest;
import com.calvitra.nextgen.exception.DocumentNotAnalysedException;
import com.calvitra.nextgen.exception.DocumentNotFoundException;
import com.calvitra.nextgen.exception.ExcelSourceRejectedException;
import com.calvitra.nextgen.exception.LockedException;
import com.calvitra.nextgen.exception.OpportunityApiException;
import com.calvitra.nextgen.exception.ReportLockedException;
import com.calvitra.nextgen.exception.ReportNameValidationException;
import com.calvitra.nextgen.exception.ReportNotFoundException;
import com.calvitra.nextgen.exception.ShredExportFilterException;
import com.calvitra.nextgen.exception.ShredReviewValidationException;
import com.calvitra.nextgen.exception.ShredTemplateNotFoundException;
import com.calvitra.nextgen.exception.ShredTemplateRequiredException;
import com.calvitra.nextgen.mapper.ShreddingMapper;
import com.calvitra.nextgen.repository.NextgenDocumentCellRepository;
import com.calvitra.nextgen.repository.NextgenDocumentParagraphRepository;
import com.calvitra.nextgen.repository.NextgenDocumentRepository;
import com.calvitra.nextgen.repository.shredding.ShredReportTemplateRepository;
import com.calvitra.nextgen.repository.shredding.ShreddingReportCellRepository;
import com.calvitra.nextgen.repository.shredding.ShreddingReportParagraphRepository;
import com.calvitra.nextgen.repository.shredding.ShreddingReportRepository;
import com.calvitra.nextgen.service.DictionarySearchNextGenDocumentService;
import com.calvitra.nextgen.service.NextgenEntityManager;
import com.calvitra.nextgen.service.locking.LockService;
import com.calvitra.nextgen.service.shredding.export.ShredExportFilter;
import com.calvitra.nextgen.service.shredding.formula.ShredFormulaValues;
import com.calvitra.nextgen.service.shredding.review.ShredCellChangeApplier;
import com.calvitra.nextgen.service.shredding.review.ShredColumnChangeApplier;
import com.calvitra.nextgen.service.shredding.review.ShredColumnRef;
import com.calvitra.nextgen.service.shredding.review.ShredCopyMaterialiser;
import com.calvitra.nextgen.service.shredding.review.ShredRowAssignmentNotifier;
import com.calvitra.nextgen.service.shredding.validation.ExcelSourceRejection;
import com.calvitra.nextgen.service.shredding.validation.ExcelSourceValidator;
import com.calvitra.notification.reportcreated.ReportCreatedNotifier;
import com.calvitra.notification.reportcreated.ReportKind;
import com.calvitra.report.ReportType;
import com.calvitra.report.TermListManager;
import com.calvitra.response.DocumentResponse;
import com.calvitra.response.JobStoreStatus;
import com.calvitra.service.dictionary.model.Dictionary;
import com.calvitra.shreddingtemplate.dto.ShreddingTemplateResponse;
import com.calvitra.shreddingtemplate.repository.ShreddingTemplateRepository;
import com.calvitra.usermanagement.UserManagementException;
import com.calvitra.utils.BackgroundJobRequestAttributes;
import com.calvitra.visi.everywhere.service.VisiConversationCleanupService;
import com.calvitra.workers.AsyncJob;
import com.calvitra.workers.AsyncJobHelper;
import com.calvitra.workers.AsyncJobStore;
import com.calvitra.workers.WorkerThreadPool;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jooq.JSONB;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpStatus;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.request.RequestContextHolder;

@RequiredArgsConstructor
@Slf4j
public abstract class ShreddingService {

    protected final ShreddingReportRepository shreddingReportRepository;
    protected final DictionarySearchNextGenDocumentService dictionarySearchNextGenDocumentService;
    protected final NextgenDocumentRepository nextgenDocumentRepository;
    protected final NextgenEntityManager nextgenEntityManager;
    protected final DictionarySearchDocumentService dictionarySearchDocumentService;
    protected final DictionaryService dictionaryService;
    protected final NextgenDocumentParagraphRepository nextgenDocumentParagraphRepository;
    protected final ShreddingReportParagraphRepository shreddingReportParagraphRepository;
    protected final NextgenDocumentCellRepository nextgenDocumentCellRepository;
    protected final ShreddingReportCellRepository shreddingReportCellRepository;
    protected final DictionarySearchValidator dictionarySearchValidator;
    protected final IntercomService intercomService;
    protected final WorkspaceActivityService workspaceActivityService;
    protected final ActivityLogService activityLogService;
    protected final ContextManagerService contextManagerService;
    protected final ParagraphAnalysisService paragraphAnalysisService;
    /**
     * Used for programmatic transactions during creation, so an expected failure can mark the
     * transaction rollback-only and return null instead of throwing through the worker.
     */
    protected final TransactionTemplate transactionTemplate;

    /**
     * Only used on delete, and only for entity types other than UNLINKED.
     */
    @Lazy
    @Autowired
    protected VisiConversationCleanupService visiConversationCleanupService;

    /**
     * Put in the failed job's metadata when the source document has gone; shredFailureMessage
     * returns the same text on the synchronous path.
     */
    private static final String DOCUMENT_NOT_FOUND_MESSAGE =
            "The document has been deleted and is no longer available.";
    private static final String DOCUMENT_NOT_FOUND_ERROR_CODE = "DOCUMENT_NOT_FOUND";

    /**
     * Package-visible together with requireAnalysed; used both in the async job metadata and as
     * the synchronous failure message.
     */
    static final String DOCUMENT_NOT_ANALYSED_MESSAGE =
            "This document hasn't been analysed yet. Upload it again to shred it.";
    static final String DOCUMENT_NOT_ANALYSED_ERROR_CODE = "DOCUMENT_NOT_ANALYSED";

    // Template id reported when the workspace has no default template.
    private static final int NO_TEMPLATE_ID = 0;

    /**
     * Raised by requireReportHeldBy when the report isn't locked at all.
     */
    private static final String REVIEW_NOT_STARTED_MESSAGE =
            "Start a review before saving changes to this shredding report";
    /**
     * The %s is filled with the report's updatedBy, the user currently holding the lock.
     */
    private static final String REVIEW_HELD_BY_ANOTHER_MESSAGE =
            "Shredding report is currently being reviewed by %s";


    /**
     * Subclass hook that persists the status; the private two-argument overload fills the
     * workspace from the current context.
     */
    protected abstract void updateReportStatus(Integer reportId, ReportStatus reportStatus, int workspaceId) throws SQLException;

    /**
     * Drives entity access checks, the activity area and descriptions, and whether events and
     * notifications are skipped (UNLINKED). Any value other than OPPORTUNITY, PROPOSAL,
     * MISC_ANALYSIS, CONTRACT or UNLINKED makes the activity helpers throw.
     */
    protected abstract EntityTypeEnum getEntityType();

    /**
     * Combined with the entity id to name the temporary file used when streaming the original
     * document.
     */
    protected abstract String getTempFilePrefix();

    // Creates the entity-side shredding rows linking the entity to the new report.
    protected abstract void createEntityShredding(int entityId, int shredReportId);

    /**
     * Reads the report scoped to workspace and entity; used to build responses, to check who holds
     * the review lock and to look up the name for activity events.
     */
    protected abstract ShredReport fetchShredReport(Integer workspaceId, Integer entityId, Integer reportId) throws DocumentNotFoundException, ReportNotFoundException;

    /**
     * Used by getShredReports; each returned report then gets lock state and stats filled in one
     * by one.
     */
    protected abstract List<ShredReport> fetchShredReports(Integer workspaceId, Integer entityId);
    /**
     * Returns the stored report row that exports, stats refreshes and term-instance reads start
     * from.
     */
    protected abstract ShreddingReport fetchShreddingReport(Integer workspaceId, Integer entityId, Integer reportId);
    /**
     * Lock service that lockReport delegates to; the same lock is checked by requireReportHeldBy
     * through the report's locked and updatedBy values.
     */
    protected abstract LockService getReportLockService();

    /**
     * Batch write of per-paragraph stats keyed by paragraph id.
     */
    protected abstract void batchUpdateParagraphStats(int shredReportId, Map<Integer, JSONB> paragraphStats, int workspaceId);
    /**
     * Persists whether the report is viewed by paragraph; called from reads as well as saves.
     */
    protected abstract void updateIsByParagraph(int shredReportId, boolean isByParagraph, int workspaceId);

    /**
     * Produces Excel exports in the async-job, job-store and synchronous variants.
     */
    @Lazy
    @Autowired
    private ShreddingExcelService shreddingExcelService;
    /**
     * Produces the annotated copy of the source document.
     */
    @Lazy
    @Autowired
    private ShreddingAnnotatedDocumentService shreddingAnnotatedDocumentService;
    /**
     * Told about a new report once it has been created for a linked entity type.
     */
    @Lazy
    @Autowired
    private ReportCreatedNotifier reportCreatedNotifier;

    // The template a new report is seeded from.
    @Lazy
    @Autowired
    private ShreddingTemplateRepository shreddingTemplateRepository;
    /**
     * Loads a workspace template and copies it onto a new report.
     */
    @Lazy
    @Autowired
    private ShredReportTemplateSnapshotService snapshotService;

    // Loads the report's template, values and people for the review reads.
    @Lazy
    @Autowired
    private ShredReviewDataLoader shredReviewDataLoader;

    // Review saves: column changes on the report's template copy and cell saves.
    @Lazy
    @Autowired
    private ShredReportTemplateRepository shredReportTemplateRepository;
    /**
     * Validates cell changes in prepare and writes them in write, so nothing is written until
     * every error is known.
     */
    @Lazy
    @Autowired
    private ShredCellChangeApplier shredCellChangeApplier;
    /**
     * Creates the report's own template copy on the first review edit and returns the mapping from
     * request refs to copied refs.
     */
    @Lazy
    @Autowired
    private ShredCopyMaterialiser shredCopyMaterialiser;
    /**
     * Applies column changes to the report's template copy, returning errors, the edited copy, a
     * ref mapping and change entries.
     */
    @Lazy
    @Autowired
    private ShredColumnChangeApplier shredColumnChangeApplier;
    /**
     * Sends row-assignment notifications once the transaction commits.
     */
    @Lazy
    @Autowired
    private ShredRowAssignmentNotifier shredRowAssignmentNotifier;

    // Rejects Excel source documents that cannot be shredded.
    @Lazy
    @Autowired
    private ExcelSourceValidator excelSourceValidator;

    /**
     * Request-thread entry point: checks run in order of entity access, template id present,
     * template in the workspace, then Excel source usability. Only after all pass is the job
     * queued, using the job store kept on the servlet context as "asyncJobStore". Each failure
     * throws straight to the caller, so no job exists for a rejected request.
     */
    public JobStoreStatus createShredReport(HttpServletRequest request, Integer workspaceId, String username,
                                              NewShredRequest newShred) throws SQLException, ShredTemplateRequiredException, ShredTemplateNotFoundException, ExcelSourceRejectedException {
        validateNextgenEntity(workspaceId, newShred.entityId());
        // A template id is mandatory on this path; the synchronous path falls back to the
        // workspace default instead.
        if (newShred.templateId() == null) {
            throw new ShredTemplateRequiredException(null);
        }
        // Fast-fail before the job is queued; the worker checks the template again.
        if (!shreddingTemplateRepository.existsInWorkspace(newShred.templateId(), workspaceId)) {
            throw new ShredTemplateNotFoundException(newShred.templateId());
        }
        // Runs before queueing so an unusable spreadsheet is refused synchronously instead of
        // surfacing later as a failed job.
        rejectUnusableExcelSource(workspaceId, newShred);
        AsyncJobStore jobStore = (AsyncJobStore) request.getServletContext().getAttribute("asyncJobStore");
        return createShredReport(jobStore, workspaceId, username, newShred);
    }

    /**
     * Returns as soon as the task is handed to the pool, so the status is always QUEUED; the
     * caller polls the job for the outcome and report id.
     */
    JobStoreStatus createShredReport(final AsyncJobStore jobStore, Integer workspaceId, String username,
                                       NewShredRequest newShred) {
        AsyncJob job = AsyncJobHelper.createJob(jobStore, username, workspaceId, AsyncJob.JobType.REPORT, "Job queued.");
        // Captured on the request thread so the worker can attribute activity to the originating source.
        job.setActivitySourceType(ActivityRequestSource.current());
        // The job, user and request are captured by the lambda; nothing from the request thread's
        // context is available inside it.
        WorkerThreadPool.runTask(() -> runShredReportJob(jobStore, job, workspaceId, username, newShred));
        return new JobStoreStatus(job.getJobId(), AsyncJob.JobStatus.QUEUED.toString());
    }

    /**
     * Two nested try blocks: the inner one turns the expected template and Excel rejections into
     * failures with a user message and code. The outer one catches everything else, including the
     * IllegalStateException thrown from a rolled-back transaction, and records a failure without
     * metadata.
     */
    private void runShredReportJob(AsyncJobStore jobStore, AsyncJob job, Integer workspaceId,
                                   String username, NewShredRequest newShred) {
        try {
            // The RUNNING status is stored before any work, so pollers can tell a started job from
            // a queued one.
            job.setStatus(AsyncJob.JobStatus.RUNNING);
            jobStore.updateJob(job);

            // The worker thread has no request context: rebuild it from the job.
            contextManagerService.initContext(username, workspaceId);
            // Reapplies the activity source captured on the request thread, so activity recorded
            // by the worker is attributed to the original caller's source.
            BackgroundJobRequestAttributes.determineFrom(job);

            try {
                // The template is loaded outside the transaction that creates the report.
                ShreddingTemplateResponse template = snapshotService.loadTemplate(workspaceId, newShred.templateId());
                // Re-checked here, as the document may have changed since the job was queued.
                rejectUnusableExcelSource(workspaceId, newShred);
                // Returns null when shredReportOrRecordFailure has already failed the job and
                // rolled back; only a non-null id means the report committed. For example, a
                // missing dictionary yields null, the job holds the dictionary-not-found meta and
                // the completion update is skipped.
                Integer committedReportId = transactionTemplate.execute(status ->
                        shredReportOrRecordFailure(status, jobStore, job, workspaceId, username, newShred, template));
                if (committedReportId != null) {
                    AsyncJobHelper.updateCompletedJobWithReport(jobStore, job, committedReportId);
                }
            } catch (ShredTemplateNotFoundException e) {
                log.error(e.getMessage(), e);
                // The template may have been deleted between queueing and running; the job records
                // the template-not-found message and code.
                AsyncJobHelper.updateFailedJob(jobStore, job, templateNotFoundMeta());
            } catch (ExcelSourceRejectedException e) {
                log.warn(e.getMessage());
                AsyncJobHelper.updateFailedJob(jobStore, job, excelSourceRejectedMeta(e.getRejection()));
            } finally {
                // Clears the request attributes set for this job, so the pooled thread doesn't
                // carry them into its next task.
                RequestContextHolder.resetRequestAttributes();
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            AsyncJobHelper.updateFailedJob(jobStore, job);
        }
    }

    // Expected failures roll the transaction back and fail the job with a user-facing
    // message, returning null. Anything else rolls back by throwing.
    private Integer shredReportOrRecordFailure(TransactionStatus status, AsyncJobStore jobStore, AsyncJob job,
                                               Integer workspaceId, String username,
                                               NewShredRequest newShred, ShreddingTemplateResponse template) {
        // The expected failures below return null after rollBackAndFail; anything else is thrown
        // out of the callback so TransactionTemplate rolls back.
        try {
            return shredReportInTransaction(workspaceId, username, newShred, template);
        } catch (DictionaryNotFoundException e) {
            log.error(e.getMessage(), e);
            return rollBackAndFail(status, jobStore, job, dictionaryNotFoundMeta());
        } catch (DocumentNotAnalysedException e) {
            // A distinct code lets the front-end suggest re-uploading the document.
            log.warn(e.getMessage());
            return rollBackAndFail(status, jobStore, job, documentNotAnalysedMeta());
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
            if (!isDocumentNotFound(e)) {
                throw new IllegalStateException(e);
            }
            return rollBackAndFail(status, jobStore, job, documentNotFoundMeta());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * setRollbackOnly makes TransactionTemplate roll back even though the callback returns
     * normally. The job is marked failed before returning null, which the caller reads as "already
     * handled".
     */
    private static Integer rollBackAndFail(TransactionStatus status, AsyncJobStore jobStore, AsyncJob job,
                                           HashMap<String, String> meta) {
        status.setRollbackOnly();
        AsyncJobHelper.updateFailedJob(jobStore, job, meta);
        return null;
    }

    // The rejection's own user message and code, passed through unchanged.
    private static HashMap<String, String> excelSourceRejectedMeta(ExcelSourceRejection rejection) {
        HashMap<String, String> meta = new HashMap<>();
        meta.put("error", rejection.getUserMessage());
        meta.put("errorCode", rejection.getCode());
        return meta;
    }

    /**
     * Called on the request thread and again on the worker. A document that is missing or not yet
     * analysed passes here, and the creating transaction reports it with its own, more specific
     * error.
     */
    private void rejectUnusableExcelSource(Integer workspaceId, NewShredRequest newShred)
            throws ExcelSourceRejectedException {
        NextgenDocument document = nextgenDocumentRepository.findByIdAndWorkspace(newShred.nextgenDocumentId(), workspaceId);
        // Skipped when the document is missing or not analysed yet.
        if (document != null && document.getAnalysis() != null) {
            rejectUnusableExcelSource(document);
        }
    }

    /**
     * The validator answers with an optional rejection; when present it is thrown together with
     * the document id, carrying its own user message and code.
     */
    private void rejectUnusableExcelSource(NextgenDocument document) throws ExcelSourceRejectedException {
        Optional<ExcelSourceRejection> rejection = excelSourceValidator.check(document.getId(), document.getName());
        if (rejection.isPresent()) {
            throw new ExcelSourceRejectedException(rejection.get(), document.getId());
        }
    }

    // Recognises the missing-document SQLException by its message.
    private static boolean isDocumentNotFound(SQLException e) {
        // Matches the exact, case-sensitive prefix; a null message counts as some other SQL
        // failure.
        return e.getMessage() != null && e.getMessage().startsWith("No NextgenDocument found with id ");
    }

    /**
     * Every failure meta uses the keys "error" for the user-facing text and "errorCode" for the
     * machine code.
     */
    private static HashMap<String, String> dictionaryNotFoundMeta() {
        HashMap<String, String> meta = new HashMap<>();
        meta.put("error", "Failed - dictionary Not Found");
        meta.put("errorCode", DictionaryErrorCode.DICTIONARY_NOT_FOUND.getErrorCode());
        return meta;
    }

    private static HashMap<String, String> documentNotFoundMeta() {
        HashMap<String, String> meta = new HashMap<>();
        meta.put("error", DOCUMENT_NOT_FOUND_MESSAGE);
        meta.put("errorCode", DOCUMENT_NOT_FOUND_ERROR_CODE);
        return meta;
    }

    /**
     * Synchronous creation. Runs the same creating transaction as the async worker and lets
     * failures throw rather than landing on an async job.
     */
    public Integer createShredReportSync(Integer workspaceId, String username, NewShredRequest newShred, ActivitySourceType activitySourceType) throws UserManagementException {
        // Unlike the worker, the workspace is given here, since there is no request to derive it
        // from.
        contextManagerService.initContext(username, workspaceId);

        // The activity source comes from the caller rather than a job, because this can run
        // outside a request.
        BackgroundJobRequestAttributes.determineFrom(activitySourceType);
        try {
            // The template is loaded and the Excel source rechecked outside the transaction,
            // matching the worker's order.
            ShreddingTemplateResponse template = snapshotService.loadTemplate(workspaceId, templateIdOrWorkspaceDefault(workspaceId, newShred));
            rejectUnusableExcelSource(workspaceId, newShred);
            // Returns the committed report id. Any failure inside the callback becomes an
            // IllegalStateException whose message is the user-facing text from
            // shredFailureMessage, which also rolls the transaction back.
            return transactionTemplate.execute(status -> {
                try {
                    return shredReportInTransaction(workspaceId, username, newShred, template);
                } catch (Exception failure) {
                    log.error(failure.getMessage(), failure);
                    throw new IllegalStateException(shredFailureMessage(failure), failure);
                }
            });
        } catch (ShredTemplateNotFoundException | ExcelSourceRejectedException e) {
            log.error(e.getMessage(), e);
            throw new IllegalStateException(shredFailureMessage(e), e);
        } finally {
            // Always clears the attributes set above, on success or failure.
            RequestContextHolder.resetRequestAttributes();
        }
    }

    /**
     * Used only by the synchronous path. When the workspace has no default template, the exception
     * carries NO_TEMPLATE_ID, so the error names template 0 rather than a real id.
     */
    private int templateIdOrWorkspaceDefault(Integer workspaceId, NewShredRequest newShred) throws ShredTemplateNotFoundException {
        // Without an explicit id, fall back to the workspace's default template.
        if (newShred.templateId() != null) {
            return newShred.templateId();
        }
        return shreddingTemplateRepository.findDefaultId(workspaceId)
                .orElseThrow(() -> new ShredTemplateNotFoundException(NO_TEMPLATE_ID));
    }

    private static HashMap<String, String> templateNotFoundMeta() {
        HashMap<String, String> meta = new HashMap<>();
        meta.put("error", ShredReviewErrorCode.SHRED_TEMPLATE_NOT_FOUND.getUserMessage());
        meta.put("errorCode", ShredReviewErrorCode.SHRED_TEMPLATE_NOT_FOUND.getCode());
        return meta;
    }

    private static HashMap<String, String> documentNotAnalysedMeta() {
        HashMap<String, String> meta = new HashMap<>();
        meta.put("error", DOCUMENT_NOT_ANALYSED_MESSAGE);
        meta.put("errorCode", DOCUMENT_NOT_ANALYSED_ERROR_CODE);
        return meta;
    }

    // Shredding is only defined on an analysed document.
    static void requireAnalysed(NextgenDocument nextgenDocument) throws DocumentNotAnalysedException {
        // A document without analysis is refused before any report row is written.
        if (nextgenDocument.getAnalysis() == null) {
            throw new DocumentNotAnalysedException(nextgenDocument.getId());
        }
    }

    // Maps a creation failure to the message shown to the user.
    private static String shredFailureMessage(Exception e) {
        if (e instanceof DictionaryNotFoundException) {
            return "Failed - dictionary Not Found";
        }
        if (e instanceof ShredTemplateNotFoundException) {
            return ShredReviewErrorCode.SHRED_TEMPLATE_NOT_FOUND.getUserMessage();
        }
        if (e instanceof DocumentNotAnalysedException) {
            return DOCUMENT_NOT_ANALYSED_MESSAGE;
        }
        if (e instanceof ExcelSourceRejectedException rejected) {
            return rejected.getRejection().getUserMessage();
        }
        if (e instanceof SQLException && e.getMessage() != null
                && e.getMessage().startsWith("No NextgenDocument found with id ")) {
            return "The document has been deleted and is no longer available.";
        }
        return e.getMessage();
    }

    // Creates the report, its template snapshot, paragraphs and cells within the caller's transaction.
    private Integer shredReportInTransaction(Integer workspaceId, String username,
                                            NewShredRequest newShred, ShreddingTemplateResponse template) throws Exception {
        // The steps below must keep their order: each one uses the report id or data written by an
        // earlier step, and all run inside the caller's transaction, so a failure anywhere undoes
        // the report, snapshot, paragraphs and cells together.
        Integer entityId = newShred.entityId();
        String shredName = newShred.shredName();

        NextgenDocument nextgenDocument = nextgenDocumentRepository.fetchNextgenDocument(workspaceId, newShred.nextgenDocumentId());
        // Checked after fetching but before anything is created, so an unanalysed document leaves
        // no partial report behind.
        requireAnalysed(nextgenDocument);

        // A missing dictionary surfaces as DictionaryNotFoundException, which the worker maps to
        // its dictionary-not-found meta.
        Dictionary dictionary = dictionaryService.getDictionaryById(newShred.dictionaryId());
        ShreddingReport shreddingReport = shreddingReportRepository.createShredReport(shredName, username, dictionary, nextgenDocument);

        // Snapshot the template onto the new report.
        snapshotService.snapshot(shreddingReport.getId(), template);

        // Step 1: Process paragraphs
        processParagraphs(nextgenDocument, shreddingReport.getId());

        // Step 2: Process cells if document has spreadsheet content
        processCells(nextgenDocument, shreddingReport.getId());

        // Step 3: Update shredding run with the document's analysis and word count
        shreddingReport = shreddingReportRepository.updateDocumentAnalysis(shreddingReport.getId(), nextgenDocument.getAnalysis().data(), nextgenDocument.getWordCount());

        // Step 4: Create entity-level shredding configuration (e.g. opportunity_shredding)
        createEntityShredding(entityId, shreddingReport.getId());

        // Step 5: Sync terms with the dictionary and recalculate hit counts/criticality.
        // For the initial creation this performs the first-time term-stat population.
        reanalyzeStatsAndSyncWithDictionary(shreddingReport, dictionary, nextgenDocument.getName());

        // Step 6: Build the complete response with hit counts and criticality data
        ShredReport shredReport = fetchShredReport(workspaceId, entityId, shreddingReport.getId());
        // The creator is the one comparing with updatedBy, so this is false unless the report is
        // locked and last updated by someone else.
        shredReport.setIsLockedByAnotherUser(shredReport.getLocked() && !username.equals(shredReport.getUpdatedBy()));

        // Performs the category lookup that fills total hits; the synchronous and async paths only
        // return the report id.
        fillStats(shredReport, workspaceId, entityId);
        // Notify Intercom with the request's event
        intercomService.sendUserEvent(username, newShred.intercomEvent().toString(), new Date());

        // Record the analyse event and notify that the report was created.
        EntityTypeEnum entityType = getEntityType();
        // UNLINKED reports have no owning entity, so no activity event or creation notice is
        // produced. For other types, areaForEntityType and shredAnalyseDescription throw on
        // anything outside the four supported types, which would roll the creation back.
        if (entityType != EntityTypeEnum.UNLINKED) {
            activityLogService.record(ActivityEvent.builder()
                    .actor(username)
                    .workspace(workspaceId)
                    .area(areaForEntityType(entityType))
                    .subArea(SubArea.SHREDDING)
                    .action(ActionType.ANALYSE)
                    .entity(ActivityEntityType.SHRED_REPORT, shreddingReport.getId())
                    .owner(toActivityEntityType(entityType), entityId)
                    .describedAs(shredAnalyseDescription(entityType), shredName)
                    .build());
            // Requires the entity type's constant name to exist in EntityType as well; valueOf
            // throws otherwise.
            reportCreatedNotifier.notifyReportCreated(workspaceId, EntityType.valueOf(entityType.name()),
                    entityId, ReportKind.SHRED, shredName, username, shreddingReport.getId());
        }

        return shreddingReport.getId();
    }

    /**
     * Export a shredding report to Excel via the async-job path.
     */
    public JobStoreStatus exportToExcel(HttpServletRequest request, Integer workspaceId, Integer entityId,
            Integer reportId, ReportType reportType, ShredOptionsRequest shredOptions) throws Exception {
        rejectMixedFilters(shredOptions);
        validateNextgenEntity(workspaceId, entityId);
        ShreddingReport shreddingReport = fetchShreddingReport(workspaceId, entityId, reportId);
        rejectUnknownFilterColumns(workspaceId, shreddingReport, shredOptions);
        NextgenDocument nextgenDocument = nextgenDocumentRepository.fetchNextgenDocument(shreddingReport.getNextgenDocumentId());
        return shreddingExcelService.generateShreddingExcel(request, shreddingReport, nextgenDocument, reportType, shredOptions);
    }

    /**
     * Same as the request variant, but takes the job store directly for callers that hold one.
     */
    public JobStoreStatus exportToExcel(AsyncJobStore jobStore, Integer workspaceId, Integer entityId,
            Integer reportId, ReportType reportType, ShredOptionsRequest shredOptions) throws Exception {
        rejectMixedFilters(shredOptions);
        validateNextgenEntity(workspaceId, entityId);
        ShreddingReport shreddingReport = fetchShreddingReport(workspaceId, entityId, reportId);
        rejectUnknownFilterColumns(workspaceId, shreddingReport, shredOptions);
        NextgenDocument nextgenDocument = nextgenDocumentRepository.fetchNextgenDocument(shreddingReport.getNextgenDocumentId());
        return shreddingExcelService.generateShreddingExcel(jobStore, shreddingReport, nextgenDocument, reportType, shredOptions);
    }

    /**
     * Sync export path: generates the Excel export in-process and returns its result directly.
     * {@code username} and {@code activitySourceType} are supplied by the caller because this
     * can run outside a request.
     */
    public String exportToExcelSync(Integer workspaceId, Integer entityId, Integer reportId, ReportType reportType,
            ShredOptionsRequest shredOptions, String username, ActivitySourceType activitySourceType) throws Exception {
        // The result string comes straight from the Excel service; username and activity source
        // are passed through for attribution.
        rejectMixedFilters(shredOptions);
        validateNextgenEntity(workspaceId, entityId);
        ShreddingReport shreddingReport = fetchShreddingReport(workspaceId, entityId, reportId);
        rejectUnknownFilterColumns(workspaceId, shreddingReport, shredOptions);
        NextgenDocument nextgenDocument = nextgenDocumentRepository.fetchNextgenDocument(shreddingReport.getNextgenDocumentId());
        return shreddingExcelService.generateShreddingExcelSync(shreddingReport, nextgenDocument, reportType,
                shredOptions, username, workspaceId, activitySourceType);
    }

    // Rejects a body that mixes filter shapes, before anything is read.
    private static void rejectMixedFilters(ShredOptionsRequest shredOptions) throws ShredExportFilterException {
        // Null options are allowed and mean no filters.
        if (shredOptions != null && shredOptions.mixesFilterShapes()) {
            throw ShredExportFilterException.mixedBody();
        }
    }

    /**
     * Validates column filters against the report's template before an export is generated.
     */
    private void rejectUnknownFilterColumns(int workspaceId, ShreddingReport shreddingReport,
                                            ShredOptionsRequest shredOptions) throws ShredExportFilterException {
        // The template is loaded only when at least one column filter exists, so exports without
        // column filters skip that read.
        if (shredOptions != null && shredOptions.getFilters() != null
                && !shredOptions.getFilters().columnFiltersOrEmpty().isEmpty()) {
            ShredExportFilter.validate(shredOptions.getFilters(),
                    shredReviewDataLoader.loadTemplate(workspaceId, shreddingReport.getId()));
        }
    }

    /**
     * Export the annotated original document via the async-job path.
     */
    public JobStoreStatus exportAnnotatedDocument(HttpServletRequest request, Integer workspaceId, Integer entityId,
            Integer reportId, AnnotatedDocumentExportRequest body) throws Exception {
        // No filter checks here: the annotated export takes its own request body.
        validateNextgenEntity(workspaceId, entityId);
        ShreddingReport shreddingReport = fetchShreddingReport(workspaceId, entityId, reportId);
        NextgenDocument nextgenDocument = nextgenDocumentRepository.fetchNextgenDocument(shreddingReport.getNextgenDocumentId());
        return shreddingAnnotatedDocumentService.generateAnnotatedDocument(request, shreddingReport, nextgenDocument, body);
    }

    /**
     * The username is read from the current context, so a caller without context fails here. Each
     * report triggers its own category lookup in fillStats, so cost grows with the number of
     * reports.
     */
    public List<ShredReport> getShredReports(Integer workspaceId, Integer entityId) throws SQLException, DictionaryNotFoundException, ValidateException {
        String username = contextManagerService.getContext().getUsername();
        List<ShredReport> result = fetchShredReports(workspaceId, entityId);
        for (ShredReport report : result) {
            // Null-safe on both fields: a report with locked null or updatedBy null is never shown
            // as locked by another user.
            report.setIsLockedByAnotherUser(Boolean.TRUE.equals(report.getLocked()) && report.getUpdatedBy() != null && !report.getUpdatedBy().equals(username));
            fillStats(report, workspaceId, entityId);
        }
        return result;
    }

    public ShredReport getShredReport(Integer workspaceId, Integer entityId, Integer reportId) throws SQLException, DictionaryNotFoundException, ValidateException, ReportNotFoundException, DocumentNotFoundException {
        ShredReport shredReport = fetchShredReport(workspaceId, entityId, reportId);
        // Same lock rule as the list read, checked against the current context's user.
        shredReport.setIsLockedByAnotherUser(Boolean.TRUE.equals(shredReport.getLocked()) && shredReport.getUpdatedBy() != null && !shredReport.getUpdatedBy().equals(contextManagerService.getContext().getUsername()));
        fillStats(shredReport, workspaceId, entityId);
        return shredReport;
    }

    /**
     * fillStats calls this with validate false and null categories; other callers pass both
     * through to the dictionary search unchanged.
     */
    public List<DocumentResponse> getShredDocumentCategories(Integer reportId, Integer workspaceId, Integer entityId, boolean validate, Categories categories) throws SQLException, DictionaryNotFoundException, ValidateException {
        // Validate access to the entity and fetch the shredding report
        validateNextgenEntity(workspaceId, entityId);
        ShreddingReport shreddingReport = fetchShreddingReport(workspaceId, entityId, reportId);
        NextgenDocument nextgenDocument = nextgenDocumentRepository.fetchNextgenDocument(shreddingReport.getNextgenDocumentId());

        return dictionarySearchNextGenDocumentService.getDictionaryTerms(shreddingReport, nextgenDocument.getName(), nextgenDocument.getId(), validate, categories);
    }

    /**
     * fetchAndValidateShreddingReport also checks the report against its dictionary before the
     * term lookup.
     */
    public List<ShreddingTermInstancesResponse> getSections(Integer workspaceId, String username, Integer entityId, Integer reportId) throws SQLException, DictionaryNotFoundException, ValidateException {
        // Validate and get shredding report
        ShreddingReport shreddingReport = fetchAndValidateShreddingReport(workspaceId, entityId, reportId);
        // The DTO form of the document is what the term-instance searches take, unlike the table
        // pojo used elsewhere.
        com.calvitra.nextgen.dto.NextgenDocument nextgenDocument = nextgenDocumentRepository.fetchNextgenDocumentAsDto(shreddingReport.getNextgenDocumentId());

        List<String> allMatchingTerms = dictionarySearchNextGenDocumentService.extractAllMatchingTerms(shreddingReport, nextgenDocument);

        // Return as sections
        return dictionarySearchDocumentService.getNextgenShreddingTermInstancesAsSections(
                username, allMatchingTerms, shreddingReport, nextgenDocument);
    }

    public List<ShreddingTermInstancesResponse> getTermInstances(Integer workspaceId, String username, Integer entityId, Integer reportId, TermInstances termInstances) throws SQLException, DictionaryNotFoundException, ValidateException {
        // Validate and get shredding report
        ShreddingReport shreddingReport = fetchAndValidateShreddingReport(workspaceId, entityId, reportId);
        com.calvitra.nextgen.dto.NextgenDocument nextgenDocument = nextgenDocumentRepository.fetchNextgenDocumentAsDto(shreddingReport.getNextgenDocumentId());

        List<String> allMatchingTerms = dictionarySearchNextGenDocumentService.extractAllMatchingTerms(shreddingReport, nextgenDocument);

        // Stores the caller's by-paragraph choice as a side effect of this read, keyed by the
        // reportId argument.
        updateIsByParagraph(reportId, termInstances.getByParagraph(), workspaceId);
        return dictionarySearchDocumentService.getNextgenShreddingTermInstances(
                username, allMatchingTerms, shreddingReport, nextgenDocument, termInstances.getByParagraph(), termInstances.getHiddenParagraphs());
    }

    /**
     * Assembles the full review view in steps: the report with lock state and hits, the paragraph
     * and sentence rows, then the template, people and cell values. Values are attached before
     * formulas and marks because both of those read each row's values.
     */
    public ShredReportWithTermInstances getShredReportWithTermInstances(Integer workspaceId, String username, Integer entityId,
            Integer reportId, TermInstances termInstances) throws SQLException, DictionaryNotFoundException,
            ValidateException, ReportNotFoundException, DocumentNotFoundException {
        // Get the shred report basic info
        ShredReport shredReport = getShredReport(workspaceId, entityId, reportId);

        // Get both paragraph and sentence term instances
        Map<TermInstanceType, List<ShreddingTermInstancesResponse>> termInstancesMap =
                getParagraphAndSentenceTermInstances(workspaceId, username, entityId, reportId, termInstances);

        // Either list may be missing from the map; the helpers below skip a null list.
        List<ShreddingTermInstancesResponse> paragraphRows = termInstancesMap.get(TermInstanceType.PARAGRAPH);
        List<ShreddingTermInstancesResponse> sentenceRows = termInstancesMap.get(TermInstanceType.SENTENCE);

        // The report's template, cell values and people, returned alongside the rows.
        ShredReviewData reviewData = shredReviewDataLoader.load(workspaceId, reportId);

        shredReport.setTemplate(reviewData.template());
        // People are only returned when the report has a template.
        shredReport.setPeople(reviewData.template() == null ? null : reviewData.people());
        shredReport.setIsTemplateEdited(
                reviewData.template() != null && reviewData.template().isTemplateEdited()
        );

        // Attach each row's template cell values at paragraph and sentence level.
        attachValues(paragraphRows, ShredRowKeys::paragraphLevel, reviewData);
        attachValues(sentenceRows, ShredRowKeys::sentenceLevel, reviewData);

        // Formula column values computed from each row's values.
        ShredFormulaValues formulaValues = ShredFormulaValues.of(reviewData.template());
        attachFormulaValues(paragraphRows, formulaValues);
        attachFormulaValues(sentenceRows, formulaValues);

        // Review marks, when the template has them, override the rows' criticality.
        ShredReviewMarks.of(reviewData.template()).ifPresent(marks -> {
            overrideCriticality(paragraphRows, marks);
            overrideCriticality(sentenceRows, marks);
        });

        return ShredReportWithTermInstances.builder()
                .report(shredReport)
                .paragraphTermInstances(paragraphRows)
                .sentenceTermInstances(sentenceRows)
                .build();
    }

    /**
     * cellKeyOf chooses the row's key, so one method serves both levels; each row's values are
     * replaced with what the review data holds for that key.
     */
    private static void attachValues(List<ShreddingTermInstancesResponse> rows,
                                     Function<ShreddingTermInstancesResponse, ShredItemKey> cellKeyOf,
                                     ShredReviewData reviewData) {
        if (rows == null) {
            return;
        }
        rows.forEach(row -> row.setValues(reviewData.valuesAt(cellKeyOf.apply(row))));
    }

    /**
     * Each row's formula values are computed from the values attached earlier; this must run after
     * attachValues.
     */
    private static void attachFormulaValues(List<ShreddingTermInstancesResponse> rows, ShredFormulaValues formulaValues) {
        if (rows != null && !formulaValues.isEmpty()) {
            rows.forEach(row -> row.setFormulaValues(formulaValues.forRow(row.getValues())));
        }
    }

    // Replaces each row's criticality with the mark derived from its values.
    private static void overrideCriticality(List<ShreddingTermInstancesResponse> rows, ShredReviewMarks marks) {
        if (rows == null) {
            return;
        }
        rows.forEach(row -> row.setCriticality(marks.markOf(row.getValues())));
    }

    /**
     * Both levels come back from one search keyed by TermInstanceType; hidden paragraphs are
     * passed through, while the by-paragraph flag is not used here.
     */
    private Map<TermInstanceType, List<ShreddingTermInstancesResponse>> getParagraphAndSentenceTermInstances(
            Integer workspaceId, String username, Integer entityId, Integer reportId, TermInstances termInstances) throws SQLException, DictionaryNotFoundException, ValidateException {
        ShreddingReport shreddingReport = fetchAndValidateShreddingReport(workspaceId, entityId, reportId);
        com.calvitra.nextgen.dto.NextgenDocument nextgenDocument = nextgenDocumentRepository.fetchNextgenDocumentAsDto(shreddingReport.getNextgenDocumentId());

        List<String> allMatchingTerms = dictionarySearchNextGenDocumentService.extractAllMatchingTerms(shreddingReport, nextgenDocument);

        return dictionarySearchDocumentService.getParagraphAndSentenceTermInstances(
                username, allMatchingTerms, shreddingReport, nextgenDocument, termInstances.getHiddenParagraphs());
    }

    /**
     * Recomputes stats against the report's current dictionary; any exception rolls back the
     * dictionary fields written during the sync.
     */
    @Transactional(rollbackFor = Exception.class)
    public void refreshStats(Integer workspaceId, Integer entityId, Integer reportId) throws Exception {
        refreshStatsWithOptionalDictionaryChange(workspaceId, entityId, reportId, Optional.empty());
    }

    /**
     * The new dictionary id is written onto the report by reanalyzeStatsAndSyncWithDictionary
     * before stats are recomputed, so both roll back together on failure.
     */
    @Transactional(rollbackFor = Exception.class)
    public void changeDictionary(Integer workspaceId, Integer entityId, Integer reportId, Integer dictionaryId) throws Exception {
        refreshStatsWithOptionalDictionaryChange(workspaceId, entityId, reportId, Optional.of(dictionaryId));
    }

    /**
     * The stored content is first written to a temporary file, then streamed to the response under
     * the document's name.
     */
    public void streamShreddingDocumentById(Integer workspaceId, Integer entityId, Integer reportId, HttpServletRequest request, HttpServletResponse response) throws SQLException, IOException {
        validateNextgenEntity(workspaceId, entityId);
        ShreddingReport shreddingReport = fetchShreddingReport(workspaceId, entityId, reportId);
        NextgenDocument nextgenDocument = nextgenDocumentRepository.fetchNextgenDocument(shreddingReport.getNextgenDocumentId());

        // The name is the subclass prefix plus the entity id; createTempFile adds a random part,
        // so concurrent downloads for one entity don't collide.
        Path tmpFilePath = Files.createTempFile(getTempFilePrefix() + entityId, "");

        try {
            nextgenDocumentRepository.streamDocumentContentToFile(nextgenDocument.getId(), tmpFilePath.toFile());
            TermListManager manager = new TermListManager(request);
            manager.streamDocument(nextgenDocument.getName(), tmpFilePath.toFile(), false, request, response);
        } finally {
            // Removes the file even when writing or streaming fails.
            Files.deleteIfExists(tmpFilePath);
        }
    }

    protected void refreshStatsWithOptionalDictionaryChange(Integer workspaceId, Integer entityId, Integer reportId, Optional<Integer> newDictionaryId) throws Exception {
        validateNextgenEntity(workspaceId, entityId);
        ShreddingReport shreddingReport = fetchShreddingReport(workspaceId, entityId, reportId);
        // Uses the new dictionary when one is given, otherwise the report's current one.
        Dictionary dictionary = dictionaryService.getDictionaryById(newDictionaryId.orElse(shreddingReport.getDictionaryId()));
        NextgenDocument nextgenDocument = nextgenDocumentRepository.fetchNextgenDocument(shreddingReport.getNextgenDocumentId());

        reanalyzeStatsAndSyncWithDictionary(shreddingReport, dictionary, nextgenDocument.getName());
    }

    protected void fillStats(ShredReport shredReport, Integer workspaceId, Integer entityId) throws SQLException, DictionaryNotFoundException, ValidateException {
        // Only the first category response is used; an empty result becomes a NOT_FOUND API error.
        DocumentResponse documentResponse = getShredDocumentCategories(shredReport.getReportId(), workspaceId, entityId, false, null).stream()
                .findFirst()
                .orElseThrow(() -> new OpportunityApiException("Not Found", HttpStatus.NOT_FOUND));

        // Set total hits for the report
        shredReport.setTotalHits(documentResponse.getOccurrences());
    }

    /**
     * Copies cell data from a NextgenDocument to a shredding report. Where several cells
     * share a position (sheet, row, cell), only the one with the highest id is copied.
     *
     * @param nextgenDocument The document whose cells to copy
     * @param shredReportId   The shredding report to copy cells to
     */
    protected void processCells(NextgenDocument nextgenDocument, int shredReportId) {
        // Cells are streamed rather than loaded as a list; per position the highest id wins.
        Map<CellPosition, NextgenDocumentCell> newestUniquePositions =
                new LinkedHashMap<>();
        try (var cellsStream = nextgenDocumentCellRepository.streamCellsByDocumentId(nextgenDocument.getId())) {
            cellsStream.forEach(cell -> {
                CellPosition position = CellPosition.of(cell);
                newestUniquePositions.merge(position, cell, (existingCell, incomingCell) ->
                        incomingCell.getId() > existingCell.getId() ? incomingCell : existingCell);
            });
        }

        // A document with no cells still calls batchCreateCells, with an empty list.
        List<ShreddingReportCell> cells = new ArrayList<>(newestUniquePositions.size());
        for (NextgenDocumentCell cell : newestUniquePositions.values()) {
            cells.add(ShreddingMapper.toShreddingReportCell(cell, shredReportId));
        }

        shreddingReportCellRepository.batchCreateCells(cells);
    }

    /**
     * Processes paragraphs from a NextgenDocument and copies them to a shredding report.
     * Streams paragraphs instead of loading all into memory.
     *
     * @param nextgenDocument The document whose paragraphs to copy
     * @param shredReportId   The shredding report to copy paragraphs to
     * @return The total number of paragraphs processed
     */
    protected int processParagraphs(NextgenDocument nextgenDocument, int shredReportId) {
        // Source rows are streamed, but the mapped paragraphs are gathered in this list so they
        // can be inserted in one batch.
        List<ShreddingReportParagraph> paragraphs = new ArrayList<>();
        try (Stream<NextgenDocumentParagraph> paragraphsStream = nextgenDocumentParagraphRepository.streamParagraphsByDocumentId(nextgenDocument.getId())) {
            paragraphsStream.forEach(paragraphRow -> {
                ShreddingReportParagraph paragraph = ShreddingMapper.toShreddingReportParagraph(paragraphRow, shredReportId);
                // Sentences are set up on each paragraph before insert, using the document name.
                paragraphAnalysisService.initializeParagraphSentences(paragraph, nextgenDocument.getName());
                paragraphs.add(paragraph);
            });
        }
        shreddingReportParagraphRepository.batchCreateParagraphs(paragraphs);
        return paragraphs.size();
    }

    /**
     * The report's dictionary id and hash are written before stats are recomputed, so the
     * recomputation and the stored dictionary reference refer to the same dictionary.
     */
    protected void reanalyzeStatsAndSyncWithDictionary(ShreddingReport shredReport, Dictionary dictionary, String docName) throws Exception {
        shredReport.setDictionaryId(dictionary.getId());
        shredReport.setDictionaryHash(dictionary.getHash());
        shreddingReportRepository.updateShredReport(shredReport);

        dictionarySearchDocumentService.reanalyzeStatsForShreddingReport(dictionary, docName, shredReport);
    }

    private void validateNextgenEntity(Integer workspaceId, Integer entityId) throws SQLException {
        // Checks that the workspace can reach this entity under the subclass's entity type; used
        // before reads, exports and refreshes.
        nextgenEntityManager.validateNextgenEntityAccess(workspaceId, entityId, getEntityType());
    }

    /**
     * Loads the report's own dictionary and lets the validator check it against the report; a
     * missing dictionary throws DictionaryNotFoundException.
     */
    private void validateNextgenDocumentWithDictionary(ShreddingReport shreddingReport) throws SQLException, DictionaryNotFoundException, ValidateException {
        Dictionary dictionary = dictionaryService.getDictionaryById(shreddingReport.getDictionaryId());
        dictionarySearchValidator.validateForNextgenDocument(dictionary, shreddingReport);
    }

    /**
     * Locks or unlocks a shredding report for the current user.
     *
     * @param reportId The shredding report id
     * @param entityId The owning entity id
     * @param lock     Whether to lock (true) or unlock (false)
     *
     * @throws SQLException    If any database operation fails
     * @throws LockedException If the lock cannot be changed by the current user
     */
    @Transactional(rollbackFor = SQLException.class)
    public void lockReport(int reportId, int entityId, boolean lock) throws SQLException, LockedException {
        // User and workspace come from the current context, not from parameters, so the lock is
        // always taken or released on behalf of the current user.
        Context ctx = contextManagerService.getContext();
        String username = ctx.getUsername();
        Integer workspaceId = ctx.getWorkspaceId();
        getReportLockService().updateLock(reportId, entityId, lock, username, workspaceId);
    }

    /** Saves a review: changes, status, unlock and activity event, in one transaction. */
    @Transactional(rollbackFor = Exception.class)
    public void saveReviewRequest(int entityId, int reportId, int workspaceId, ReportStatus status,
                                  ShredReviewSaveRequest request)
            throws SQLException, LockedException, ShredReviewValidationException,
            ReportNotFoundException, DocumentNotFoundException {
        // A mixed body trusts neither half.
        if (request.isMixed()) {
            throw ShredReviewValidationException.mixedBody();
        }
        // Legacy bodies go through the legacy save.
        if (request.isLegacy()) {
            saveReview(entityId, reportId, workspaceId, status, request.toLegacyRequest());
            return;
        }
        saveReviewChanges(entityId, reportId, workspaceId, status, request);
    }

    /**
     * The changes body: column changes against the report's template copy, then cell saves.
     * All validation errors are reported together and nothing is saved on refusal. The caller
     * must hold the report's review lock.
     */
    private void saveReviewChanges(int entityId, int reportId, int workspaceId, ReportStatus status,
                                   ShredReviewSaveRequest request)
            throws SQLException, LockedException, ShredReviewValidationException,
            ReportNotFoundException, DocumentNotFoundException {
        // The lock check below uses the context user, and the same name is recorded on column and
        // cell changes.
        String username = contextManagerService.getContext().getUsername();
        // Throws before any change is read if the report isn't locked, or is locked by someone
        // else.
        requireReportHeldBy(workspaceId, entityId, reportId, username);

        // The first edit materialises the report's own template copy; the request's refs
        // are remapped onto it.
        List<ShredColumnChange> columnChanges = request.columnChangesOrEmpty();
        List<ShredCellChange> cellChanges = request.cellChangesOrEmpty();
        // An existing copy is used as is. Otherwise one is created now, and the column and cell
        // refs in the request are remapped onto it, with cell refs remapped in light of the
        // remapped column changes.
        Optional<ShredReportTemplate> materialised = shredReportTemplateRepository.findByReportId(reportId);
        ShredReportTemplate copy = materialised.orElse(null);
        if (copy == null) {
            ShredCopyMaterialiser.Materialised created = shredCopyMaterialiser.materialise(workspaceId, reportId, username);
            copy = created.copy();
            columnChanges = created.mapping().remapColumns(columnChanges);
            cellChanges = created.mapping().remap(cellChanges, copy, columnChanges);
        }

        // Column changes apply first, so cell refs resolve against the edited columns.
        List<ShredReviewError> errors = new ArrayList<>();
        // A refused batch throws; partial problems come back as errors on the result instead.
        ShredColumnChangeApplier.Applied columnOps;
        try {
            columnOps = shredColumnChangeApplier.apply(reportId, copy, columnChanges, username);
        } catch (ShredReviewValidationException refused) {
            // Refused changes are reported with the request's original refs.
            throw new ShredReviewValidationException(ShredCopyMaterialiser.withOriginalRefs(
                    refused.getErrors(), request.columnChangesOrEmpty(), request.cellChangesOrEmpty()));
        }
        errors.addAll(columnOps.errors());

        // Only when every column change succeeded is the edited copy adopted and cell refs
        // remapped onto new columns; otherwise cells are checked against the copy before the
        // column changes.
        if (errors.isEmpty()) {
            copy = columnOps.copy();
            cellChanges = columnOps.mapping().remap(cellChanges, copy);
        }

        // Validates the cell changes without writing; the prepared result is written later, only
        // if no error at all was found.
        ShredCellChangeApplier.Prepared prepared =
                shredCellChangeApplier.prepare(reportId, workspaceId, copy, cellChanges);
        // When column errors exist, every column change in the request counts as refused, since
        // none were adopted above.
        List<ShredReviewError> cellErrors = errors.isEmpty()
                ? prepared.errors()
                // Cells aimed at a refused column would only repeat that column's error.
                : withoutCellsOnRefusedColumnOps(prepared.errors(), columnChanges);
        errors.addAll(cellErrors);

        // All column and cell errors go out in one exception. The exception rolls back the
        // transaction, including any template copy created above.
        if (!errors.isEmpty()) {
            throw new ShredReviewValidationException(ShredCopyMaterialiser.withOriginalRefs(
                    errors, request.columnChangesOrEmpty(), request.cellChangesOrEmpty()));
        }

        // Marks the template as edited only when columns changed; cell-only saves leave the flag
        // alone.
        if (!columnChanges.isEmpty()) {
            shredReportTemplateRepository.markAsEdited(reportId);
        }

        ShredCellChangeApplier.Written written = shredCellChangeApplier.write(prepared, username);

        // Column change entries come first, then cell entries, in the order the activity metadata
        // records them.
        List<ActivityChangeMetadata.ChangeEntry> allChanges = new ArrayList<>(columnOps.changes());
        allChanges.addAll(written.changes());
        // Status, view mode, unlock and activity run only after a successful write; the unlock
        // goes through the lock service as the context user.
        updateReportStatus(reportId, status);
        updateIsByParagraph(reportId, request.isByParagraph(), workspaceId);
        lockReport(reportId, entityId, false);
        String reportName = recordReviewActivity(entityId, reportId, workspaceId, status, allChanges);

        // People newly assigned to rows are notified after the transaction commits.
        notifyRowAssignments(entityId, reportId, workspaceId, reportName, username, written.personDeltas());
    }

    // Drops unknown-column cell errors that target a column whose change was refused.
    private static List<ShredReviewError> withoutCellsOnRefusedColumnOps(
            List<ShredReviewError> cellErrors, List<ShredColumnChange> refusedColumnChanges) {
        // Bare client keys of every refused change and of the columns it carries.
        Set<String> refusedClientKeys = refusedColumnChanges.stream()
                .filter(Objects::nonNull)
                .flatMap(change -> Stream.concat(
                        Stream.of(change.clientKey()),
                        change.columnsOrEmpty().stream()
                                .filter(Objects::nonNull)
                                .map(ShredColumnChange.GroupColumnCopy::clientKey)))
                .map(ShredColumnRef::bareClientKey)
                .filter(key -> !key.isEmpty())
                .collect(Collectors.toSet());
        return cellErrors.stream()
                .filter(error -> error.code() != ShredReviewError.Code.UNKNOWN_COLUMN
                        || !targetsClientKey(error, refusedClientKeys))
                .toList();
    }

    /**
     * A column ref that can't be parsed, or that points at a report column already on the copy,
     * never matches, so its error is kept.
     */
    private static boolean targetsClientKey(ShredReviewError error, Set<String> clientKeys) {
        return ShredColumnRef.parse(error.columnRef())
                .filter(ref -> !ref.isReportColumn())
                .map(ref -> clientKeys.contains(ref.clientKey()))
                .orElse(false);
    }

    /**
     * Notifications are handed off for after commit, so a rolled-back save sends none.
     */
    private void notifyRowAssignments(int entityId, int reportId, int workspaceId, String reportName,
                                      String username, List<ShredCellChangeApplier.PersonDelta> personDeltas) {
        EntityTypeEnum entityType = getEntityType();
        // UNLINKED shredding has no owning entity.
        if (entityType == EntityTypeEnum.UNLINKED || personDeltas.isEmpty()) {
            return;
        }
        shredRowAssignmentNotifier.notifyAfterCommit(
                new ShredRowAssignmentNotifier.ShredRef(
                        workspaceId, EntityType.valueOf(entityType.name()), entityId, reportId, reportName),
                username, personDeltas);
    }

    private void requireReportHeldBy(int workspaceId, int entityId, int reportId, String username)
            throws DocumentNotFoundException, ReportNotFoundException, ReportLockedException {
        // Reads the current lock state through the subclass query; a missing report or document
        // throws here.
        ShredReport report = fetchShredReport(workspaceId, entityId, reportId);
        if (!Boolean.TRUE.equals(report.getLocked())) {
            throw new ReportLockedException(REVIEW_NOT_STARTED_MESSAGE);
        }
        // The report must be locked by the caller.
        if (!username.equals(report.getUpdatedBy())) {
            throw new ReportLockedException(String.format(REVIEW_HELD_BY_ANOTHER_MESSAGE, report.getUpdatedBy()));
        }
    }

    /**
     * Legacy review save. Paragraph mark updates in the body are ignored with a warning.
     */
    @Transactional(rollbackFor = Exception.class)
    public void saveReview(int entityId, int reportId, int workspaceId, ReportStatus status,
                           ParagraphUpdateRequest updateRequest) throws SQLException, LockedException {
        ignoreLegacyMarkUpdates(reportId, updateRequest);
        updateReportStatus(reportId, status);
        updateIsByParagraph(reportId, updateRequest.isByParagraph(), workspaceId);
        lockReport(reportId, entityId, false);
        recordReviewActivity(entityId, reportId, workspaceId, status, List.of());
    }

    /**
     * @return the report's name, or {@code null} when no event is recorded or the name
     * lookup failed.
     */
    private String recordReviewActivity(int entityId, int reportId, int workspaceId, ReportStatus status,
                                        List<ActivityChangeMetadata.ChangeEntry> changes) {
        EntityTypeEnum entityType = getEntityType();
        // UNLINKED shredding has no owning entity to hang the event on
        if (entityType == EntityTypeEnum.UNLINKED) {
            return null;
        }
        String username = contextManagerService.getContext().getUsername();
        // Best-effort: a failed name lookup yields null and does not fail the save.
        String reportName = ActivityLogLookupUtils.fetchQuietly(
                () -> {
                    ShredReport shredReport = fetchShredReport(workspaceId, entityId, reportId);
                    return shredReport == null ? null : shredReport.getName();
                },
                log, "shred report " + reportId);
        // COMPLETE status records a COMPLETE action; every other status records UPDATE.
        ActivityEvent.Builder eventBuilder = ActivityEvent.builder()
                .actor(username)
                .workspace(workspaceId)
                .area(areaForEntityType(entityType))
                .subArea(SubArea.SHREDDING)
                .action(status == ReportStatus.COMPLETE ? ActionType.COMPLETE : ActionType.UPDATE)
                .entity(ActivityEntityType.SHRED_REPORT, reportId)
                .owner(toActivityEntityType(entityType), entityId);
        if (reportName != null) {
            // Contracts get their own wording; every other linked type uses the generic shredding
            // description.
            ActivityEventDescription descriptionTemplate = shredReviewDescription(entityType, status);
            // The description template formatted with the report name.
            String descriptionText = descriptionTemplate.format(reportName);
            eventBuilder
                    .describedAs(descriptionTemplate, reportName)
                    .metadata(ActivityChangeMetadataUtils.of(descriptionText, reportName, changes));
        }
        activityLogService.record(eventBuilder.build());
        return reportName;
    }

    /**
     * Only the four linked entity types have an analyse description; UNLINKED never reaches here,
     * since callers skip it first.
     */
    private static ActivityEventDescription shredAnalyseDescription(EntityTypeEnum entityType) {
        return switch (entityType) {
            case OPPORTUNITY -> ActivityEventDescription.BD_CAPTURE_SHREDDING_ANALYSE;
            case PROPOSAL -> ActivityEventDescription.PROPOSALS_SHREDDING_ANALYSE;
            case MISC_ANALYSIS -> ActivityEventDescription.MISC_ANALYSIS_SHREDDING_ANALYSE;
            case CONTRACT -> ActivityEventDescription.CONTRACTS_SHREDDING_ANALYSE;
            default -> throw new IllegalStateException("Unexpected value: " + entityType);
        };
    }

    /**
     * Contracts get contract-specific wording; every other type gets the generic shredding
     * wording, chosen by whether the status is COMPLETE.
     */
    private static ActivityEventDescription shredReviewDescription(EntityTypeEnum entityType, ReportStatus status) {
        if (entityType == EntityTypeEnum.CONTRACT) {
            return status == ReportStatus.COMPLETE
                    ? ActivityEventDescription.CONTRACTS_SHREDDING_COMPLETE
                    : ActivityEventDescription.CONTRACTS_SHREDDING_UPDATE;
        }
        // Other entity types share the generic wording
        return status == ReportStatus.COMPLETE
                ? ActivityEventDescription.SHREDDING_COMPLETE
                : ActivityEventDescription.SHREDDING_UPDATE;
    }

    /**
     * Contract reports get their own delete wording; every other type gets the generic one.
     */
    private static ActivityEventDescription shredDeleteDescription(EntityTypeEnum entityType) {
        return entityType == EntityTypeEnum.CONTRACT
                ? ActivityEventDescription.CONTRACTS_SHREDDING_DELETE
                : ActivityEventDescription.SHREDDING_DELETE;
    }

    /**
     * Relies on ActivityEntityType having a constant with the same name; valueOf throws
     * IllegalArgumentException otherwise.
     */
    private static ActivityEntityType toActivityEntityType(EntityTypeEnum entityType) {
        return ActivityEntityType.valueOf(entityType.name());
    }

    /**
     * Maps each linked entity type to its activity area; any other type, UNLINKED included,
     * throws.
     */
    private static Area areaForEntityType(EntityTypeEnum entityType) {
        return switch (entityType) {
            case OPPORTUNITY -> Area.BD_CAPTURE;
            case PROPOSAL -> Area.PROPOSALS;
            case MISC_ANALYSIS -> Area.MISC_ANALYSIS;
            case CONTRACT -> Area.CONTRACTS;
            default -> throw new IllegalStateException("Unexpected value: " + entityType);
        };
    }

    private static void ignoreLegacyMarkUpdates(int reportId, ParagraphUpdateRequest updateRequest) {
        // Paragraph mark updates are no longer applied; only a warning is logged.
        List<ParagraphUpdateRequest.ParagraphUpdate> updates = updateRequest.getParagraphUpdates();
        // A null or empty update list logs nothing.
        if (updates != null && !updates.isEmpty()) {
            log.warn("Ignored {} legacy review mark update(s) on shred report {}: marks are template cells now",
                    updates.size(), reportId);
        }
    }

    private void updateReportStatus(Integer reportId, ReportStatus reportStatus) throws SQLException {
        // The workspace comes from the context here, even where the caller has a workspaceId
        // parameter of its own.
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        updateReportStatus(reportId, reportStatus, workspaceId);
    }

    /**
     * Runs entity access, report lookup and the dictionary check in that order, so term-instance
     * reads fail early when the report's dictionary is unusable.
     */
    private ShreddingReport fetchAndValidateShreddingReport(Integer workspaceId, Integer entityId, Integer reportId) throws SQLException, DictionaryNotFoundException, ValidateException {
        validateNextgenEntity(workspaceId, entityId);
        ShreddingReport shreddingReport = fetchShreddingReport(workspaceId, entityId, reportId);
        validateNextgenDocumentWithDictionary(shreddingReport);
        return shreddingReport;
    }

    @Transactional
    // The report's name is looked up for the delete event before the row is removed.
    // Best-effort: a failed lookup leaves the event without a description.
    public void deleteShredReport(Integer reportId, Integer entityId) throws LockedException, SQLException {
        // Reads user and workspace once from the context; both the name lookup and the event use
        // them.
        Context ctx = contextManagerService.getContext();
        // The name must be read before the row is deleted; a failed lookup yields null and the
        // delete goes ahead.
        String reportName = ActivityLogLookupUtils.fetchQuietly(
                () -> {
                    ShredReport shredReport = fetchShredReport(ctx.getWorkspaceId(), entityId, reportId);
                    return shredReport == null ? null : shredReport.getName();
                },
                log, "shred report " + reportId);
        // Takes the lock before deleting, so a report locked by another user throws
        // LockedException and nothing is removed.
        lockReport(reportId, entityId, true);
        shreddingReportRepository.deleteShredReport(reportId);
        EntityTypeEnum entityType = getEntityType();
        // UNLINKED shredding has no owning entity, so no conversations to remove
        // and no activity event to record.
        if (entityType != EntityTypeEnum.UNLINKED) {
            // Remove the conversations tied to the deleted report.
            visiConversationCleanupService.deleteForShredReport(
                    ctx.getWorkspaceId(), entityType, entityId, reportId);
            ActivityEvent.Builder eventBuilder = ActivityEvent.builder()
                    .actor(ctx.getUsername())
                    .workspace(ctx.getWorkspaceId())
                    .area(areaForEntityType(entityType))
                    .subArea(SubArea.SHREDDING)
                    .action(ActionType.DELETE)
                    .entity(ActivityEntityType.SHRED_REPORT, reportId)
                    .owner(toActivityEntityType(entityType), entityId);
            if (reportName != null) {
                eventBuilder.describedAs(shredDeleteDescription(entityType), reportName);
            }
            activityLogService.record(eventBuilder.build());
        }
    }

    /**
     * Subclass hook for the next free numeric suffix for a report name within the entity.
     */
    public abstract int getNextAvailableReportSuffix(Integer workspaceId, Integer entityId, String reportName);
    /**
     * Subclass hook that rejects an unusable name, ignoring reportIdToExclude so a report can keep
     * its own name when renamed.
     */
    public abstract void validateReportName(Integer workspaceId, Integer entityId, String reportName, Integer reportIdToExclude) throws ReportNameValidationException;

    /**
     * Record equality and hashing cover all three indices, so two cells collide in processCells
     * only when sheet, row and cell all match.
     */
    private record CellPosition(int sheetIndex, int rowIndex, int cellIndex) {
        static CellPosition of(NextgenDocumentCell cell) {
            return new CellPosition(cell.getSheetIndex(), cell.getRowIndex(), cell.getCellIndex());
        }
    }
}
