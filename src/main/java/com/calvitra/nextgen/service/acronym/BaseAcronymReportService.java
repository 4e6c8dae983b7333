/*
 * Builds, stores, reviews and exports acronym reports for one kind of entity; each subclass
 * supplies the entity type, persistence, links, locking and analytics through the abstract hooks.
 * Creating and regenerating a report queue a job in the servlet context's AsyncJobStore and return
 * its ID at once. A worker thread then extracts acronyms using the entity's current ignore list,
 * saves the report with that list's hash, and notifies listeners. Reads and exports apply the
 * entity's inconsistent-form setting to the stored results before returning them. Edits and
 * regeneration require the caller to hold the report lock, which verifyLockOwnership checks.
 */
package com.calvitra.nextgen.service.acronym;

import com.calvitra.acronym.AcronymExtractor;
import com.calvitra.acronym.AcronymFigures;
import com.calvitra.acronym.AcronymTableRow;
import com.calvitra.acronym.dto.AcronymIgnoreInputs;
import com.calvitra.acronym.dto.AcronymReport;
import com.calvitra.acronym.dto.InconsistentView;
import com.calvitra.acronym.service.AcronymService;
import com.calvitra.acronym.service.EntityAcronymIgnores;
import com.calvitra.acronym.service.InconsistentFormSetting;
import com.calvitra.acronym.view.AcronymReportView;
import com.calvitra.activitylog.service.ActivityLogService;
import com.calvitra.common.ContextManagerService;
import com.calvitra.common.service.WorkspaceActivityService;
import com.calvitra.documentstore.db.enums.DocumentEntityType;
import com.calvitra.docx.exception.GeneralAnnotatedDocException;
import com.calvitra.docx.exception.WordReportException;
import com.calvitra.docx.impl.AcronymReportTableWordExport;
import com.calvitra.docx.impl.DocxUtils;
import com.calvitra.entity.Context;
import com.calvitra.entityassignment.EntityType;
import com.calvitra.intercom.service.IntercomService;
import com.calvitra.nextgen.domain.enums.AcronymAnnotatedDocReportFilter;
import com.calvitra.nextgen.domain.enums.EntityTypeEnum;
import com.calvitra.nextgen.domain.enums.ReportStatus;
import com.calvitra.nextgen.dto.AcronymTableExportRequest;
import com.calvitra.nextgen.dto.AcronymUpdateRequest;
import com.calvitra.nextgen.dto.NextgenAcronymReport;
import com.calvitra.nextgen.dto.NextgenAcronymReportSummary;
import com.calvitra.nextgen.dto.NextgenDocument;
import com.calvitra.nextgen.exception.AcronymReportChangedException;
import com.calvitra.nextgen.exception.AcronymReportViewChangedException;
import com.calvitra.nextgen.exception.LockedException;
import com.calvitra.nextgen.exception.ReportNotFoundException;
import com.calvitra.nextgen.repository.NextgenDocumentRepository;
import com.calvitra.nextgen.repository.acronym.AcronymReportRepository;
import com.calvitra.nextgen.service.NextgenEntityManager;
import com.calvitra.nextgen.service.locking.LockService;
import com.calvitra.nextgen.util.AcronymReportUtils;
import com.calvitra.notification.reportcreated.ReportCreatedNotifier;
import com.calvitra.notification.reportcreated.ReportKind;
import com.calvitra.report.excel.impl.acronym.AcronymExcelReport;
import com.calvitra.response.JobStoreStatus;
import com.calvitra.styleguide.exception.StyleGuideEntityNotFoundException;
import com.calvitra.styleguide.exception.StyleGuideNotFoundException;
import com.calvitra.utils.CommonUtils;
import com.calvitra.visi.everywhere.service.VisiConversationCleanupService;
import com.calvitra.workers.AsyncJob;
import com.calvitra.workers.AsyncJobHelper;
import com.calvitra.workers.AsyncJobStore;
import com.calvitra.workers.WorkerThreadPool;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.transaction.annotation.Transactional;

/**
 * Base class for acronym report services (Template Method Pattern)
 */
@Slf4j
public abstract class BaseAcronymReportService {

    /**
     * Sent with AcronymReportViewChangedException when the client's inconsistent-form flag no
     * longer matches the entity's current setting, so the edit is refused instead of being applied
     * to rows the client is not looking at.
     */
    private static final String VIEW_CHANGED_MESSAGE =
            "The Inconsistent form check in this report's style guide was changed while you were "
                    + "reviewing. The report has been reloaded with the current view; please re-enter "
                    + "your changes.";

    /**
     * Constructor-injected collaborators, shared with subclasses so the abstract hooks can use the
     * same repositories and services.
     */
    protected final ContextManagerService contextManagerService;
    protected final AcronymReportRepository acronymReportRepository;
    protected final AcronymService acronymService;
    protected final NextgenDocumentRepository nextgenDocumentRepository;
    protected final NextgenEntityManager nextgenEntityManager;
    protected final IntercomService intercomService;
    protected final WorkspaceActivityService workspaceActivityService;
    protected final ActivityLogService activityLogService;
    protected final AcronymExcelReport acronymExcelReport;
    @Lazy
    @Autowired
    private ReportCreatedNotifier reportCreatedNotifier;
    @Lazy
    @Autowired
    private VisiConversationCleanupService visiConversationCleanupService;
    @Lazy
    @Autowired
    private InconsistentFormSetting inconsistentFormSetting;
    @Lazy
    @Autowired
    private EntityAcronymIgnores entityAcronymIgnores;
    @Lazy
    @Autowired
    private AcronymReportTableWordExport acronymReportTableWordExport;

    /**
     * Only stores the collaborators; the lazily injected fields are filled by Spring after
     * construction.
     */
    protected BaseAcronymReportService(ContextManagerService contextManagerService,
                                       AcronymReportRepository acronymReportRepository,
                                       AcronymService acronymService,
                                       NextgenDocumentRepository nextgenDocumentRepository,
                                       NextgenEntityManager nextgenEntityManager,
                                       IntercomService intercomService,
                                       WorkspaceActivityService workspaceActivityService,
                                       ActivityLogService activityLogService,
                                       AcronymExcelReport acronymExcelReport) {
        this.contextManagerService = contextManagerService;
        this.acronymReportRepository = acronymReportRepository;
        this.acronymService = acronymService;
        this.nextgenDocumentRepository = nextgenDocumentRepository;
        this.nextgenEntityManager = nextgenEntityManager;
        this.intercomService = intercomService;
        this.workspaceActivityService = workspaceActivityService;
        this.activityLogService = activityLogService;
        this.acronymExcelReport = acronymExcelReport;
    }

    // ==================== Abstract Methods (Template Pattern) ====================
    protected abstract EntityTypeEnum getEntityType();
    /**
     * Selects which entity's style guide is read for both the ignore list and the
     * inconsistent-form setting.
     */
    protected abstract DocumentEntityType getDocumentEntityType();
    /**
     * Called only after the report row has been created, because it needs the new report's ID.
     */
    protected abstract void createEntityAcronymLink(Integer entityId, Integer reportId) throws SQLException;
    /**
     * The result may be null; only exportReportTableToWord checks for that and turns it into
     * ReportNotFoundException.
     */
    protected abstract NextgenAcronymReport fetchReport(Integer workspaceId, Integer entityId, Integer reportId);
    /**
     * Compared with the current ignore-list hash to tell whether the ignore list changed after the
     * report was generated.
     */
    protected abstract String fetchReportIgnoreHash(Integer workspaceId, Integer entityId, Integer reportId);
    protected abstract List<NextgenAcronymReportSummary> fetchReports(Integer workspaceId, Integer entityId);
    /**
     * Called by deleteAcronymReport only after the current user has been given the lock.
     */
    protected abstract void deleteEntityReport(Integer entityId, Integer reportId, Integer workspaceId) throws SQLException;
    /**
     * Holds the lock state read back through getLocked and getUpdatedBy; updateLock is the only
     * call made on it here.
     */
    protected abstract LockService<?> getLockService();
    /**
     * Receives a report whose rows already merge the stored rows with freshly extracted ones,
     * together with the hash of the ignore list used for that extraction.
     */
    protected abstract NextgenAcronymReport regenerateEntityReport(Integer reportId, AcronymReport acronymReport,
                                                                    String ignoreListHash, String username,
                                                                    Integer workspaceId) throws SQLException;
    /**
     * Persists rows whose criticality or notes may have been edited, along with their refreshed
     * summaries and the requested status.
     */
    protected abstract NextgenAcronymReport updateEntityReportCriticalities(AcronymReport acronymReport,
                                                                             Integer reportId, Integer workspaceId,
                                                                             ReportStatus reportStatus) throws SQLException;
    /**
     * Runs on the worker thread after both creation and regeneration.
     */
    protected abstract void sendAnalyticsEvents(String username, Integer workspaceId, Integer entityId,
                                               Integer reportId, String reportName) throws SQLException;

    // ==================== Public API ====================

    public NextgenAcronymReport getReport(Integer entityId, Integer reportId) {
        // Order matters. The lock flag is computed first, then the inconsistent-form view replaces
        // the acronym results, and the check-mark status is relabelled last, so that the
        // relabelling runs on the rows that are actually returned.
        Context context = contextManagerService.getContext();
        Integer workspaceId = context.getWorkspaceId();
        NextgenAcronymReport nextgenAcronymReport = fetchReport(workspaceId, entityId, reportId);
        populateIsLockedByAnotherUser(nextgenAcronymReport, context.getUsername());
        applyInconsistentFormView(nextgenAcronymReport, entityId, workspaceId);
        transformStatusDescriptions(nextgenAcronymReport);

        return nextgenAcronymReport;
    }

    /**
     * Checks if the current acronym ignore list hash matches the hash stored on the report.
     * This is used to determine if the ignore list has changed since the report was created.
     *
     * @param entityId The entity ID
     * @param reportId The report ID
     * @return true if the ignore list hash matches, false otherwise
     * @throws SQLException if database access error occurs
     * @throws StyleGuideNotFoundException when the acronym ignores cannot be found
     * @throws StyleGuideEntityNotFoundException when the entity in the context cannot be found
     */
    public boolean doesReportHashMatchCurrentIgnoreHash(Integer entityId, Integer reportId)
            throws SQLException, StyleGuideEntityNotFoundException, StyleGuideNotFoundException {
        // Objects.equals treats two null hashes as a match and a single null as a mismatch. The
        // current hash is computed fresh from the style guide on every call.
        Context context = contextManagerService.getContext();
        Integer workspaceId = context.getWorkspaceId();

        String reportHash = fetchReportIgnoreHash(workspaceId, entityId, reportId);
        String currentHash = currentAcronymIgnores(entityId, workspaceId).hash();

        return Objects.equals(reportHash, currentHash);
    }

    /**
     * Returns the current acronym ignores for this entity.
     *
     * @throws StyleGuideNotFoundException when the acronym ignores cannot be found
     * @throws StyleGuideEntityNotFoundException when the entity in the context cannot be found
     */
    public AcronymIgnoreInputs currentAcronymIgnores(Integer entityId, Integer workspaceId)
            throws SQLException, StyleGuideEntityNotFoundException, StyleGuideNotFoundException {
        // Always reads the live ignore list, so report generation and the hash comparison both see
        // the current state.
        return entityAcronymIgnores.forEntity(getDocumentEntityType(), entityId, workspaceId);
    }

    public List<NextgenAcronymReportSummary> getReports(Integer entityId) {
        Context context = contextManagerService.getContext();
        Integer workspaceId = context.getWorkspaceId();
        List<NextgenAcronymReportSummary> nextgenAcronymReportList = fetchReports(workspaceId, entityId);
        // Sets the lock flag on each summary the same way populateIsLockedByAnotherUser does on a
        // full report, comparing against the requesting user.
        nextgenAcronymReportList.forEach(summary ->
            summary.setIsLockedByAnotherUser(
                isLockedByAnotherUser(summary.getLocked(), summary.getUpdatedBy(), context.getUsername()))
        );
        // The setting is read once for the whole list. Each summary whose inconsistent counters
        // are present gets those counters swapped in.
        if (isInconsistentFormEnabled(entityId, workspaceId)) {
            nextgenAcronymReportList.forEach(BaseAcronymReportService::useInconsistentSummaries);
        }
        return nextgenAcronymReportList;
    }

    /**
     * Returns at once with a QUEUED status. The report is built on a WorkerThreadPool task, and
     * the outcome is visible only through the job's status in the AsyncJobStore. The context,
     * username and workspace are captured on the request thread and read inside the task.
     */
    @Transactional
    public JobStoreStatus createAcronymReport(HttpServletRequest request, Integer entityId,
                                               Integer nextgenDocumentId, String reportName) {
        Context context = contextManagerService.getContext();
        String username = context.getUsername();

        // The job store is read from the servlet context attribute "asyncJobStore", and the cast
        // assumes an AsyncJobStore was stored there.
        AsyncJobStore asyncJobStore = (AsyncJobStore) request.getServletContext().getAttribute("asyncJobStore");
        AsyncJob asyncJob = AsyncJobHelper.createJob(asyncJobStore, username, context.getWorkspaceId(),
                AsyncJob.JobType.REPORT, "Job queued.");

        // Any exception in the task is logged and marks the job failed. None is rethrown to the
        // caller, who has already received the job ID.
        WorkerThreadPool.runTask(() -> {
            try {
                asyncJob.setStatus(AsyncJob.JobStatus.RUNNING);
                asyncJobStore.updateJob(asyncJob);
                // Re-initialises the context for the captured user on the worker thread before any
                // other service call, because the task does not run on the request thread.
                contextManagerService.initContext(username);

                AcronymReportData acronymReportData = generateAcronymReportData(
                        nextgenDocumentId, entityId, context.getWorkspaceId());

                // The ignore-list hash stored here is what doesReportHashMatchCurrentIgnoreHash
                // later compares against.
                NextgenAcronymReport nextgenAcronymReport = acronymReportRepository.createReport(
                        acronymReportData.report(),
                        reportName,
                        nextgenDocumentId,
                        username,
                        acronymReportData.ignoreListHash()
                );

                // Ties the new report to its entity through the subclass hook. This needs the ID
                // that createReport has just assigned.
                createEntityAcronymLink(entityId, nextgenAcronymReport.getId());

                log.info("Created new acronym report with ID: {} for {}: {}",
                        nextgenAcronymReport.getId(), getEntityType(), entityId);

                sendAnalyticsEvents(username, context.getWorkspaceId(), entityId,
                        nextgenAcronymReport.getId(), reportName);

                notifyAcronymReportCreated(context.getWorkspaceId(), entityId, nextgenAcronymReport.getId(), reportName, username);

                // Records the new report's ID on the completed job so the client can open the
                // report once polling finishes.
                AsyncJobHelper.updateCompletedJobWithReport(asyncJobStore, asyncJob, nextgenAcronymReport.getId());
            } catch (Exception e) {
                log.error(CommonUtils.getStackTrace(e));
                AsyncJobHelper.updateFailedJob(asyncJobStore, asyncJob);
            }
        });

        // The status is always QUEUED here, even if the worker has already moved the job to
        // RUNNING.
        return new JobStoreStatus(Long.valueOf(asyncJob.getJobId()), AsyncJob.JobStatus.QUEUED.toString());
    }

    /**
     * The lock is checked on the request thread, so a LockedException reaches the caller before
     * any job is queued. The caller must already hold the lock on this report.
     */
    @Transactional
    public JobStoreStatus regenerateAcronymReport(HttpServletRequest request, Integer entityId, Integer reportId)
            throws LockedException {
        Context context = contextManagerService.getContext();
        String username = context.getUsername();
        Integer workspaceId = context.getWorkspaceId();

        // This fetched report is captured by the task. Its name and document ID are reused, and
        // its acronym results are the basis for the merge.
        NextgenAcronymReport currentReport = fetchReport(workspaceId, entityId, reportId);
        populateIsLockedByAnotherUser(currentReport, username);
        verifyLockOwnership(currentReport, username);

        AsyncJobStore asyncJobStore = (AsyncJobStore) request.getServletContext().getAttribute("asyncJobStore");
        AsyncJob asyncJob = AsyncJobHelper.createJob(asyncJobStore, username, workspaceId,
                AsyncJob.JobType.REPORT, "Job queued.");

        WorkerThreadPool.runTask(() -> {
            try {
                asyncJob.setStatus(AsyncJob.JobStatus.RUNNING);
                asyncJobStore.updateJob(asyncJob);
                contextManagerService.initContext(username, workspaceId);

                AcronymReportData acronymReportData = generateAcronymReportData(
                        currentReport.getNextgenDocumentId(), entityId, workspaceId);

                // Merges the stored rows with the newly extracted report through
                // AcronymReportUtils. The summaries are then refreshed so their counters describe
                // the merged rows rather than only the fresh extraction.
                acronymReportData.report().setAcronyms(
                        AcronymReportUtils.mergeAcronymReports(currentReport.getAcronymResults(), acronymReportData.report())
                );
                acronymReportData.report().refreshSummaries();

                NextgenAcronymReport nextgenAcronymReport = regenerateEntityReport(
                        reportId,
                        acronymReportData.report(),
                        acronymReportData.ignoreListHash(),
                        username,
                        workspaceId
                );

                // Releases the lock as the same user once the report has been regenerated, because
                // the worker's context was initialised with that username.
                updateAcronymReportLock(entityId, reportId, Boolean.FALSE);

                log.info("Regenerated acronym report with ID: {} for {}: {}",
                        reportId, getEntityType(), entityId);

                // regenerateAcronymReport takes no report name, so the stored report's name is
                // reused for both analytics and the notification.
                sendAnalyticsEvents(username, workspaceId, entityId, reportId, currentReport.getName());

                notifyAcronymReportCreated(workspaceId, entityId, reportId, currentReport.getName(), username);

                // Completes the job with the ID of the report returned by regenerateEntityReport.
                AsyncJobHelper.updateCompletedJobWithReport(asyncJobStore, asyncJob, nextgenAcronymReport.getId());
            } catch (Exception e) {
                log.error(CommonUtils.getStackTrace(e));
                AsyncJobHelper.updateFailedJob(asyncJobStore, asyncJob);
            }
        });

        return new JobStoreStatus(Long.valueOf(asyncJob.getJobId()), AsyncJob.JobStatus.QUEUED.toString());
    }

    /**
     * Access to the entity is validated first, so a user without access never reaches the lock
     * service. Passing FALSE releases the lock and TRUE takes it for the current user.
     */
    public void updateAcronymReportLock(Integer entityId, Integer reportId, Boolean locked)
            throws SQLException, LockedException {
        Context context = contextManagerService.getContext();
        Integer workspaceId = context.getWorkspaceId();
        String username = context.getUsername();

        nextgenEntityManager.validateNextgenEntityAccess(workspaceId, entityId, getEntityType());

        getLockService().updateLock(reportId, entityId, locked, username, workspaceId);
    }

    /**
     * The caller must hold the lock. The client's view flag must match the current setting, and
     * row indexes refer to the visible rows under that setting. Summaries are refreshed before the
     * report is saved.
     */
    public NextgenAcronymReport updateAcronymReport(Integer entityId, Integer reportId,
                                                    AcronymUpdateRequest request, ReportStatus reportStatus)
            throws SQLException, LockedException, AcronymReportViewChangedException {
        Context context = contextManagerService.getContext();
        Integer workspaceId = context.getWorkspaceId();
        String username = context.getUsername();

        NextgenAcronymReport currentReport = fetchReport(workspaceId, entityId, reportId);
        populateIsLockedByAnotherUser(currentReport, username);
        verifyLockOwnership(currentReport, username);

        // Rejects a report with no acronym data before any view work, because the edit loop needs
        // a row list.
        if (currentReport.getAcronymResults() == null || currentReport.getAcronymResults().getAcronyms() == null) {
            throw new IllegalArgumentException("Report not found or contains no acronym data");
        }
        AcronymReport acronymReport = currentReport.getAcronymResults();
        // The setting is read once and used for the view check, for resolving row indexes and for
        // the returned view, so all three agree even if the setting changes during the call.
        boolean inconsistentFormEnabled = isInconsistentFormEnabled(entityId, workspaceId);

        // Runs before any row is touched, so a refused edit changes nothing.
        verifyViewUnchanged(request, inconsistentFormEnabled);

        // Resolve the client's rows against the same view the client consumes, so its index maps to
        // the right row under the inconsistent-form toggle rather than going stale against the
        // unfiltered list.
        List<AcronymTableRow> visibleRows =
            AcronymReportView.visibleRows(acronymReport.getAcronyms(), inconsistentFormEnabled);

        // A null update list changes no rows, but the summaries are still refreshed and the report
        // is still saved with the given status.
        if (request.getAcronymUpdates() != null) {
            for (AcronymUpdateRequest.AcronymUpdate update : request.getAcronymUpdates()) {
                // Each update is resolved by its index in visibleRows. An out-of-range index is
                // logged and skipped rather than failing the whole request.
                updateAcronymCriticality(update, visibleRows, reportId);
            }
        }

        // Recomputes the summaries after the edits so the stored counters reflect any new
        // criticalities.
        acronymReport.refreshSummaries();

        // The saved report is returned in the same view the request was checked against, using the
        // flag already read rather than reading the setting again.
        NextgenAcronymReport updated = updateEntityReportCriticalities(acronymReport, reportId, workspaceId, reportStatus);
        // Return the updated report in the view the user is already on.
        applyInconsistentFormView(updated, inconsistentFormEnabled);
        return updated;
    }

    /**
     * The lock is taken for the current user before anything is removed, so a LockedException from
     * updateLock stops the delete before the report or its conversations are touched.
     */
    public void deleteAcronymReport(Integer entityId, Integer reportId) throws SQLException, LockedException {
        Context context = contextManagerService.getContext();
        Integer workspaceId = context.getWorkspaceId();

        getLockService().updateLock(reportId, entityId, true, context.getUsername(), workspaceId);

        deleteEntityReport(entityId, reportId, workspaceId);

        // Conversations tied to the report are removed only after the report itself has been
        // deleted.
        visiConversationCleanupService.deleteForAcronymReport(workspaceId, getEntityType(), entityId, reportId);
    }

    /**
     * Applies the inconsistent-form view before writing, so the spreadsheet shows the same rows as
     * getReport. The file goes under the JVM temporary directory in a "reports" folder, the same
     * path getReportsPath builds.
     */
    public String exportReportToExcel(Integer entityId, Integer reportId) {
        Context context = contextManagerService.getContext();
        Integer workspaceId = context.getWorkspaceId();
        NextgenAcronymReport nextgenAcronymReport = fetchReport(workspaceId, entityId, reportId);
        applyInconsistentFormView(nextgenAcronymReport, entityId, workspaceId);
        String reportsPath = System.getProperty("java.io.tmpdir") + File.separator + "reports";
        return acronymExcelReport.generateAcronymExcelFileFromSavedReport(nextgenAcronymReport, reportsPath);
    }

    /**
     * Exports the existing report with visual annotations attached (doesn't rescan/regenerate summaries)
     */
    public String exportReportToAnnotatedDoc(Integer entityId, Integer reportId,
                                             List<AcronymAnnotatedDocReportFilter> reportFilters)
            throws SQLException, GeneralAnnotatedDocException, IOException {
        Context context = contextManagerService.getContext();
        Integer workspaceId = context.getWorkspaceId();
        NextgenAcronymReport nextgenAcronymReport = fetchReport(workspaceId, entityId, reportId);
        applyInconsistentFormView(nextgenAcronymReport, entityId, workspaceId);

        // A null or empty filter list keeps every row. Filtering only narrows the fetched copy
        // used for this export, and nothing is saved.
        if (reportFilters != null && !reportFilters.isEmpty()) {
            List<AcronymTableRow> filteredAcronyms = AcronymReportUtils.filterAcronyms(
                    nextgenAcronymReport.getAcronymResults().getAcronyms(), reportFilters);
            nextgenAcronymReport.getAcronymResults().setAcronyms(filteredAcronyms);
        }
        NextgenDocument nextgenDocument = nextgenDocumentRepository.fetchNextgenDocumentAsDto(
                nextgenAcronymReport.getNextgenDocumentId());

        // The source document file is found by the document ID stored on the report, not by the
        // entity.
        File inputDoc = AcronymReportUtils.getDocumentFile(nextgenAcronymReport.getNextgenDocumentId());

        // Annotates the source document from the saved rows without rescanning it, then maps the
        // result to a path under the reports folder.
        File annotatedDocPath = DocxUtils.createDocxWithAnnotationsForAcronymsFromSavedReport(
                nextgenDocument, inputDoc, nextgenAcronymReport);
        return AcronymReportUtils.getAnnotatedDocPath(nextgenDocument, annotatedDocPath,
                getReportsPath());
    }

    /**
     * Exports the current acronyms table to a Word file, containing only the selected acronyms.
     * The `acronymReferences` must identify browser-side rows that also exist on the saved report.
     */
    public String exportReportTableToWord(Integer entityId, Integer reportId,
                                          List<AcronymTableExportRequest.AcronymRowReference> acronymReferences)
            throws WordReportException, ReportNotFoundException, AcronymReportChangedException {

        // The rows must be resolved against the same view and labels the client saw, so the view
        // and the status relabelling are applied before selection.
        Context context = contextManagerService.getContext();
        NextgenAcronymReport nextgenAcronymReport = fetchReport(context.getWorkspaceId(), entityId, reportId);
        // A missing report is reported as ReportNotFoundException instead of failing later on a
        // null.
        if (nextgenAcronymReport == null) {
            throw new ReportNotFoundException("No acronym report found for reportId: " + reportId);
        }
        applyInconsistentFormView(nextgenAcronymReport, entityId, context.getWorkspaceId());
        transformStatusDescriptions(nextgenAcronymReport);

        List<AcronymTableRow> selectedAcronymRows = selectAcronymRows(nextgenAcronymReport, acronymReferences);

        // Uses the report's own name when the document name is null.
        String documentName = Objects.requireNonNullElse(
                nextgenAcronymReport.getNextgenDocumentName(),
                nextgenAcronymReport.getName());

        return acronymReportTableWordExport.export(
                documentName,
                context.getUsername(),
                selectedAcronymRows,
                getReportsPath());
    }

    /**
     * Passes only if the report is locked and updatedBy equals the user. An unlocked report is
     * refused too, so callers must take the lock before regenerating or editing.
     */
    protected void verifyLockOwnership(NextgenAcronymReport report, String username) throws LockedException {
        if (!report.getLocked()) {
            throw new LockedException("Report is not locked");
        }

        if (!report.getUpdatedBy().equals(username)) {
            throw new LockedException(String.format("Report is currently being reviewed by %s", report.getUpdatedBy()));
        }
    }

    /**
     * Same location as the Excel export uses: the JVM temporary directory plus "reports".
     */
    private static String getReportsPath() {
        return System.getProperty("java.io.tmpdir") + File.separator + "reports";
    }

    /**
     * All-or-nothing: the first stale reference aborts the whole export. Rows are returned in
     * request order, a duplicate reference yields a duplicate row, and an empty reference list
     * yields an empty table. If the report has no acronym data, the saved list is empty, so any
     * reference fails.
     */
    private List<AcronymTableRow> selectAcronymRows(NextgenAcronymReport nextgenAcronymReport,
                                                    List<AcronymTableExportRequest.AcronymRowReference> acronymReferences)
            throws AcronymReportChangedException {
        List<AcronymTableRow> savedReportRows = Optional.ofNullable(nextgenAcronymReport.getAcronymResults())
                .map(AcronymReport::getAcronyms)
                .orElse(List.of());

        List<AcronymTableRow> selectedRows = new ArrayList<>();
        for (AcronymTableExportRequest.AcronymRowReference row : acronymReferences) {
            if (!refersToSavedRow(row, savedReportRows)) {
                log.debug("Acronym row reference {} no longer matches report ID: {}", row, nextgenAcronymReport.getId());
                throw new AcronymReportChangedException("Acronym report has changed since it was loaded");
            }
            selectedRows.add(savedReportRows.get(row.index()));
        }
        return selectedRows;
    }

    /**
     * A reference matches only if its index is in range and both the name and the paragraph index
     * of the saved row at that index are equal. For example, with three saved rows index 3 fails
     * the bounds check, and index 1 fails if row 1's name differs.
     */
    private static boolean refersToSavedRow(AcronymTableExportRequest.AcronymRowReference reference,
                                            List<AcronymTableRow> savedReportRows) {
        if (reference == null
                || reference.index() == null
                || reference.index() < 0
                || reference.index() >= savedReportRows.size()) {
            return false;
        }

        AcronymTableRow savedRow = savedReportRows.get(reference.index());
        return Objects.equals(savedRow.getName(), reference.name())
                && Objects.equals(savedRow.getParagraphIndex(), reference.paragraphIndex());
    }

    /**
     * EntityTypeEnum is mapped to EntityType by constant name. Enum.valueOf throws
     * IllegalArgumentException when no constant of that name exists.
     */
    private void notifyAcronymReportCreated(Integer workspaceId, Integer entityId, Integer reportId, String reportName, String username) {
        reportCreatedNotifier.notifyReportCreated(workspaceId, EntityType.valueOf(getEntityType().name()), entityId, ReportKind.ACRONYM, reportName, username, reportId);
    }

    /**
     * Whether this entity has the Inconsistent form check enabled on its style guide.
     */
    private boolean isInconsistentFormEnabled(Integer entityId, Integer workspaceId) {
        // Reads the setting from the entity's style guide on every call. Nothing is cached here.
        return inconsistentFormSetting.forEntity(getDocumentEntityType(), entityId, workspaceId);
    }

    /**
     * Reads the entity's inconsistent-form setting and applies it to the report's view in one step.
     * A null report, or one with no acronym data, is left untouched.
     */
    protected void applyInconsistentFormView(NextgenAcronymReport report, Integer entityId, Integer workspaceId) {
        // The setting is looked up only when there is acronym data to apply it to.
        if (report != null && report.getAcronymResults() != null) {
            applyInconsistentFormView(report, isInconsistentFormEnabled(entityId, workspaceId));
        }
    }

    /**
     * Replaces the report's acronym results with the inconsistent-form view and exposes the flag
     * on the report. A null report, or one with no acronym data, is left untouched.
     */
    private static void applyInconsistentFormView(NextgenAcronymReport report, boolean inconsistentFormEnabled) {
        // The acronym results are replaced, not edited in place, with whatever
        // AcronymReportView.apply returns for the flag. The flag is also set on the report so the
        // client knows which view it received.
        if (report != null && report.getAcronymResults() != null) {
            report.setAcronymResults(AcronymReportView.apply(report.getAcronymResults(), inconsistentFormEnabled));
            report.setInconsistentFormEnabled(inconsistentFormEnabled);
        }
    }

    /**
     * Confirms the report's inconsistent-form view still matches what the client is looking at
     * before an edit is persisted. When the view changed between load and edit, the edit is refused.
     */
    private static void verifyViewUnchanged(AcronymUpdateRequest request, boolean currentInconsistentFormEnabled)
            throws AcronymReportViewChangedException {
        // A client that sends no flag skips the check. Otherwise the values are compared after
        // unboxing, so TRUE against false throws.
        Boolean clientInconsistentFormEnabled = request.getInconsistentFormEnabled();
        if (clientInconsistentFormEnabled != null && clientInconsistentFormEnabled != currentInconsistentFormEnabled) {
            throw new AcronymReportViewChangedException(VIEW_CHANGED_MESSAGE);
        }
    }

    /**
     * Swaps a summary's overview counters to the inconsistent-form ones. A summary with no
     * inconsistent-form counters keeps its stored values.
     */
    private static void useInconsistentSummaries(NextgenAcronymReportSummary summary) {
        // Each counter is swapped on its own, so a summary can end up with only one of the two
        // replaced.
        if (summary.getInconsistentStatusSummary() != null) {
            summary.setStatusSummary(summary.getInconsistentStatusSummary());
        }
        if (summary.getInconsistentCriticalitySummary() != null) {
            summary.setCriticalitySummary(summary.getInconsistentCriticalitySummary());
        }
    }

    /**
     * Only rows whose status is exactly the check mark are relabelled "Defined". Every other
     * status is left unchanged.
     */
    private void transformStatusDescriptions(NextgenAcronymReport nextgenAcronymReport) {
        if (nextgenAcronymReport.getAcronymResults() != null) {
            nextgenAcronymReport.getAcronymResults().getAcronyms().forEach(acronym -> {
                if ("✔".equals(acronym.getStatus())) {
                    acronym.setStatus("Defined");
                }
            });
        }
    }

    /**
     * Keeps the extracted report together with the hash of the exact ignore list used to build it.
     */
    private record AcronymReportData(AcronymReport report, String ignoreListHash) {}

    /**
     * The ignores are read once, so the list given to the extractor and the hash that is stored
     * always describe the same state of the style guide.
     */
    private AcronymReportData generateAcronymReportData(Integer nextgenDocumentId, Integer entityId, Integer workspaceId)
            throws SQLException, StyleGuideEntityNotFoundException, StyleGuideNotFoundException {
        AcronymIgnoreInputs ignores = currentAcronymIgnores(entityId, workspaceId);
        NextgenDocument nextgenDocument = nextgenDocumentRepository.fetchNextgenDocumentAsDto(nextgenDocumentId);
        AcronymExtractor acronymExtractor = acronymService.getExtractor(nextgenDocument, ignores.ignores());
        AcronymReport acronymReport = buildAcronymReport(nextgenDocument, acronymExtractor);
        return new AcronymReportData(acronymReport, ignores.hash());
    }

    /**
     * The rows and both sets of counters come from one extractor. The regular counters are built
     * with the flag false and the inconsistent-form ones with the flag true.
     */
    private AcronymReport buildAcronymReport(NextgenDocument nextgenDocument, AcronymExtractor acronymExtractor) {
        List<AcronymTableRow> acronymTableRows = acronymService.getAcronymTableRows(
                acronymExtractor.getAcronymsForStoredReport(),
                acronymExtractor,
                true);

        // Overview counters; the inconsistent-form variant is only added when the extractor
        // found inconsistent groups.
        AcronymFigures figures = AcronymFigures.of(acronymExtractor, false);

        // The icon class is derived from the document's name.
        String folderClass = acronymService.getIconClass(nextgenDocument.getName());

        // inconsistentView stays null when the extractor found no inconsistent groups. In that
        // case the report carries no inconsistent-form counters to switch to.
        AcronymReport report = AcronymReport.builder()
                .iconClass(folderClass)
                .acronyms(acronymTableRows)
                .undefinedCount(figures.undefinedCount())
                .multipleDefinitionsCount(figures.multipleDefinitionsCount())
                .usedBeforeDefinitionCount(figures.usedBeforeDefinitionCount())
                .validCount(figures.validCount())
                .uniqueCount(figures.uniqueCount())
                .percentValid(figures.percentValid())
                .docName(nextgenDocument.getName())
                .documentId(nextgenDocument.getId())
                .inconsistentView(acronymExtractor.getInconsistentGroups().isEmpty()
                        ? null
                        : InconsistentView.of(AcronymFigures.of(acronymExtractor, true)))
                .build();
        // Summaries are refreshed once after building, so a new report is stored with consistent
        // counters.
        report.refreshSummaries();
        return report;
    }

    /**
     * Accepts an index from 0 up to size minus one; with five rows, index 5 or -1 is logged and
     * ignored. A null criticality or null notes leaves that field as it was, so clients can send
     * partial edits.
     */
    private void updateAcronymCriticality(AcronymUpdateRequest.AcronymUpdate update,
                                          List<AcronymTableRow> acronymRows, Integer reportId) {
        Integer index = update.getAcronymIndex();
        if (index != null && index >= 0 && index < acronymRows.size()) {
            AcronymTableRow row = acronymRows.get(index);
            if (update.getCriticality() != null) {
                row.setCriticality(update.getCriticality());
            }
            if (update.getNotes() != null) {
                row.setNotes(update.getNotes());
            }
        } else {
            log.warn("Invalid acronym index: {} for report ID: {}", index, reportId);
        }
    }

    /**
     * Sets the flag shown to the client. verifyLockOwnership does the actual enforcement.
     */
    private void populateIsLockedByAnotherUser(NextgenAcronymReport report, String currentUsername) {
        report.setIsLockedByAnotherUser(isLockedByAnotherUser(report.getLocked(), report.getUpdatedBy(), currentUsername));
    }

    /**
     * True only when the lock flag is TRUE and a different, non-null user holds it. For example,
     * locked=TRUE with "alice" checked by "bob" gives true, the same lock checked by "alice" gives
     * false, and a null flag gives false.
     */
    private boolean isLockedByAnotherUser(Boolean lockedFlag, String lockedByUsername, String currentUsername) {
        return Boolean.TRUE.equals(lockedFlag) &&
                lockedByUsername != null &&
                !lockedByUsername.equals(currentUsername);
    }
}
