/*
 * The compare (amendment) report workflow shared by opportunities, proposals, misc analyses and
 * contracts; subclasses say how documents are found, how a report is linked to its record, read,
 * written and removed, which lock service guards it and when the record is archived. A report is
 * made on a worker thread from the stored analysis of two documents: paragraphs for documents,
 * cells sheet by sheet for workbooks. Both are matched in order and stored as JSON with the change
 * and criticality counts per part, which every mark on a row recomputes. Exports write the stored
 * rows as an Excel file, either through an async job or straight into the response.
 */
package com.calvitra.nextgen.service.amendment;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.activitylog.dto.ActivityEvent;
import com.calvitra.activitylog.enums.ActionType;
import com.calvitra.activitylog.enums.ActivityEntityType;
import com.calvitra.activitylog.enums.ActivityEventDescription;
import com.calvitra.activitylog.enums.Area;
import com.calvitra.activitylog.enums.SubArea;
import com.calvitra.activitylog.service.ActivityLogService;
import com.calvitra.activitylog.util.ActivityRequestSource;
import com.calvitra.common.ContextManagerService;
import com.calvitra.compare.factory.CompareReportFactory;
import com.calvitra.entity.Context;
import com.calvitra.intercom.enums.IntercomEvents;
import com.calvitra.intercom.service.IntercomService;
import com.calvitra.nextgen.domain.ComparedParagraphUpdateDTO;
import com.calvitra.nextgen.domain.enums.AmendmentReportCriticality;
import com.calvitra.nextgen.domain.enums.ReportStatus;
import com.calvitra.nextgen.dto.AmendmentReportChangeSummary;
import com.calvitra.nextgen.dto.AmendmentReportCriticalitySummary;
import com.calvitra.nextgen.dto.CompareReport;
import com.calvitra.nextgen.dto.CompareReportReview;
import com.calvitra.nextgen.dto.NextgenDocument;
import com.calvitra.nextgen.exception.LockedException;
import com.calvitra.nextgen.exception.OpportunityApiException;
import com.calvitra.nextgen.exception.ReportException;
import com.calvitra.nextgen.exception.ReportLockedException;
import com.calvitra.nextgen.repository.NextgenDocumentCellRepository;
import com.calvitra.nextgen.repository.NextgenDocumentParagraphRepository;
import com.calvitra.nextgen.repository.NextgenDocumentRepository;
import com.calvitra.nextgen.repository.amendment.AmendmentRepository;
import com.calvitra.nextgen.service.locking.LockService;
import com.calvitra.report.excel.model.dto.context.ReportContext;
import com.calvitra.report.excel.service.CompareReportService;
import com.calvitra.response.JobStoreStatus;
import com.calvitra.terms.ComparedParagraphInfo;
import com.calvitra.terms.ParagraphInfo;
import com.calvitra.terms.RowStatus;
import com.calvitra.utils.BackgroundJobRequestAttributes;
import com.calvitra.utils.FileTypeUtils;
import com.calvitra.utils.FileTypeUtils.DocType;
import com.calvitra.workers.AsyncJob;
import com.calvitra.workers.AsyncJobHelper;
import com.calvitra.workers.AsyncJobStore;
import com.calvitra.workers.WorkerThreadPool;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.poi.ss.util.CellReference;
import org.jooq.JSONB;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.util.UriComponentsBuilder;

@Slf4j
public abstract class AmendmentService {

    /** The part name of a document's rows; workbooks have one part per sheet. */
    static final String DOCUMENT_PART = "Document";
    private static final String REPORTS_PATH = System.getProperty("java.io.tmpdir") + File.separator + "reports";

    private final ObjectMapper objectMapper;
    private final AmendmentRepository amendmentRepository;
    private final CompareReportFactory compareReportFactory;
    private final CompareReportService compareReportService;
    private final IntercomService intercomService;
    private final ActivityLogService activityLogService;
    private final ContextManagerService contextManagerService;

    @Autowired
    protected NextgenDocumentRepository nextgenDocumentRepository;
    @Autowired
    private NextgenDocumentParagraphRepository nextgenDocumentParagraphRepository;
    @Autowired
    private NextgenDocumentCellRepository nextgenDocumentCellRepository;
    @Autowired
    private TransactionTemplate transactionTemplate;

    protected AmendmentService(ObjectMapper objectMapper, AmendmentRepository amendmentRepository,
        CompareReportFactory compareReportFactory, CompareReportService compareReportService,
        IntercomService intercomService, ActivityLogService activityLogService, ContextManagerService contextManagerService) {
        this.objectMapper = objectMapper;
        this.amendmentRepository = amendmentRepository;
        this.compareReportFactory = compareReportFactory;
        this.compareReportService = compareReportService;
        this.intercomService = intercomService;
        this.activityLogService = activityLogService;
        this.contextManagerService = contextManagerService;
    }

    abstract NextgenDocument fetchOriginalDocument(Integer workspaceId, Integer nextgenEntityId, Integer originalDocumentId);

    abstract NextgenDocument fetchRevisedDocument(Integer workspaceId, Integer nextgenEntityId, Integer revisedDocumentId);

    /** Ties a newly stored report to its record; until then no read finds it. */
    abstract void createLink(Integer nextgenEntityId, Integer reportId);

    abstract LockService<ReportLockedException> getReportLockService();

    abstract void updateReport(CompareReport report) throws SQLException;

    protected abstract ActivityEntityType getActivityEntityType();

    /** The report of the record, scoped to the current workspace; a missing one is a SQLException. */
    public abstract CompareReport getReport(Integer nextgenEntityId, Integer reportId) throws SQLException;

    public abstract void removeReport(Integer nextgenEntityId, Integer reportId) throws SQLException, LockedException;

    /**
     * Refuses a new or changed report of an archived record; called before every change made here.
     * The contract service checks its contracts in its own overrides.
     */
    protected void assertNotArchived(int workspaceId, int nextgenEntityId) {
    }

    /**
     * The record's own document when it has one with that id, else a document that another record
     * of the workspace holds; anything else is not found.
     */
    NextgenDocument resolveDocument(Integer workspaceId, Optional<NextgenDocument> entityScopedDocument, Integer documentId) {
        return entityScopedDocument
            .or(() -> nextgenDocumentRepository.findDocumentInWorkspace(workspaceId, documentId))
            .orElseThrow(() -> new OpportunityApiException(HttpStatus.NOT_FOUND.getReasonPhrase(), HttpStatus.NOT_FOUND));
    }

    /** Compares two documents paragraph by paragraph (Compare Docs) in an async job. */
    public JobStoreStatus createCompareReport(HttpServletRequest request, String username, Integer workspaceId,
        Integer nextgenEntityId, Integer originalDocumentId, Integer revisedDocumentId, String reportName, IntercomEvents intercomEvent) {
        return startCompareJob(request, username, workspaceId, nextgenEntityId, originalDocumentId, revisedDocumentId,
            reportName, intercomEvent, false);
    }

    /** Compares two workbooks cell by cell, sheet by sheet (Compare Excel) in an async job. */
    public JobStoreStatus startCreateExcelCompareJob(HttpServletRequest request, String username, Integer workspaceId,
        Integer nextgenEntityId, Integer originalDocumentId, Integer revisedDocumentId, String reportName, IntercomEvents intercomEvent) {
        return startCompareJob(request, username, workspaceId, nextgenEntityId, originalDocumentId, revisedDocumentId,
            reportName, intercomEvent, true);
    }

    private JobStoreStatus startCompareJob(HttpServletRequest request, String username, Integer workspaceId,
        Integer nextgenEntityId, Integer originalDocumentId, Integer revisedDocumentId, String reportName,
        IntercomEvents intercomEvent, boolean excel) {
        assertNotArchived(workspaceId, nextgenEntityId);
        // The documents are resolved on the request thread, so an unknown one fails the request
        // and no job is queued.
        NextgenDocument original = fetchOriginalDocument(workspaceId, nextgenEntityId, originalDocumentId);
        NextgenDocument revised = fetchRevisedDocument(workspaceId, nextgenEntityId, revisedDocumentId);
        AsyncJobStore jobStore = (AsyncJobStore) request.getServletContext().getAttribute(WorkerThreadPool.ASYNC_JOB_STORE);
        AsyncJob job = AsyncJobHelper.createJob(jobStore, username, workspaceId, AsyncJob.JobType.REPORT, "Job queued.");
        job.setActivitySourceType(ActivityRequestSource.current());
        WorkerThreadPool.runTask(() -> {
            job.setStatus(AsyncJob.JobStatus.RUNNING);
            jobStore.updateJob(job);
            try {
                contextManagerService.initContext(username);
                BackgroundJobRequestAttributes.determineFrom(job);
                int reportId = storeComparison(nextgenEntityId, original, revised, reportName, excel);
                intercomService.sendUserEvent(username, intercomEvent.toString(), new Date());
                activityLogService.record(ActivityEvent.builder()
                    .actor(username)
                    .workspace(workspaceId)
                    .area(area())
                    .subArea(SubArea.AMENDMENT)
                    .action(ActionType.ANALYSE)
                    .entity(ActivityEntityType.AMENDMENT, reportId)
                    .owner(getActivityEntityType(), nextgenEntityId)
                    .describedAs(createdDescription(excel), reportName)
                    .build());
                AsyncJobHelper.updateCompletedJobWithReport(jobStore, job, reportId);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                AsyncJobHelper.updateFailedJob(jobStore, job);
            } finally {
                RequestContextHolder.resetRequestAttributes();
            }
        });
        return new JobStoreStatus(job.getJobId(), AsyncJob.JobStatus.QUEUED.toString());
    }

    private int storeComparison(Integer nextgenEntityId, NextgenDocument original, NextgenDocument revised,
        String reportName, boolean excel) throws JsonProcessingException {
        DocType fileType = excel ? DocType.Excel : original.getFileType();
        var comparison = compareReportFactory.createCompareReport(fileType);
        comparison.setOldFilename(original.getName());
        comparison.setNewFilename(revised.getName());
        Map<String, List<Unit>> oldParts = partsOf(original, excel);
        Map<String, List<Unit>> newParts = partsOf(revised, excel);
        Set<String> parts = new LinkedHashSet<>(oldParts.keySet());
        parts.addAll(newParts.keySet());
        for (String part : parts) {
            comparison.getComparedParagraphInfos().put(part,
                compare(oldParts.getOrDefault(part, List.of()), newParts.getOrDefault(part, List.of())));
        }
        summarise(comparison);
        JSONB compareResults = JSONB.jsonb(objectMapper.writeValueAsString(comparison));
        // The report row and its link are written together, so a failed link leaves no orphan.
        return transactionTemplate.execute(status -> {
            int reportId = amendmentRepository.createReport(reportName, ReportStatus.CREATED.toString(), fileType, compareResults);
            createLink(nextgenEntityId, reportId);
            return reportId;
        });
    }

    /** One compared unit: a paragraph's or a cell's text and, for cells, its reference. */
    private record Unit(String text, String location) {
    }

    private Map<String, List<Unit>> partsOf(NextgenDocument document, boolean excel) {
        Map<String, List<Unit>> parts = new LinkedHashMap<>();
        if (excel) {
            // The parts are the sheets, named and in the order of the document analysis' headings.
            JsonNode sheets = treeOf(document.getAnalysis()).at("/headings/heading");
            sheets.forEach(sheet -> parts.put(sheet.path("title").asText(), new ArrayList<>()));
            try (var cells = nextgenDocumentCellRepository.streamCellsByDocumentId(document.getId())) {
                cells.forEach(cell -> {
                    // A stored cell is its analysed row holding that one cell: its text, its row in the
                    // sheet and (the cell index) its column, both counted from 1.
                    JsonNode analysed = treeOf(cell.getStats()).at("/cell/0");
                    parts.computeIfAbsent(sheetOf(sheets, cell.getRowIndex()), sheet -> new ArrayList<>())
                        .add(new Unit(analysed.path("text").asText(""),
                            new CellReference(analysed.path("row").asInt() - 1, cell.getCellIndex() - 1).formatAsString()));
                });
            }
            parts.values().removeIf(List::isEmpty);
        } else {
            try (var paragraphs = nextgenDocumentParagraphRepository.streamParagraphsByDocumentId(document.getId())) {
                parts.put(DOCUMENT_PART, paragraphs.map(p -> new Unit(textOf(p.getStats(), "/text"), null)).toList());
            }
        }
        return parts;
    }

    private String textOf(JSONB stats, String pointer) {
        return treeOf(stats).at(pointer).asText("");
    }

    private JsonNode treeOf(JSONB json) {
        try {
            return json == null ? objectMapper.missingNode() : objectMapper.readTree(json.data());
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Unreadable analysis of a compared document", e);
        }
    }

    /**
     * The title of the sheet whose heading spans the row: a sheet's heading gives its first row in
     * the workbook (paragraph) and how many rows it has (size), and a cell's row index counts the
     * same way.
     */
    private static String sheetOf(JsonNode sheets, int workbookRow) {
        for (JsonNode sheet : sheets) {
            int first = sheet.path("paragraph").asInt();
            if (first <= workbookRow && workbookRow < first + sheet.path("size").asInt()) {
                return sheet.path("title").asText();
            }
        }
        return DOCUMENT_PART;
    }

    private static List<ComparedParagraphInfo> compare(List<Unit> oldUnits, List<Unit> newUnits) {
        List<ComparedParagraphInfo> rows = CompareReportService.compare(paragraphsOf(oldUnits), paragraphsOf(newUnits));
        // Each side's paragraph index is its position in its list, which gives back the location.
        for (ComparedParagraphInfo row : rows) {
            if (row.getOldContent() != null) {
                row.setOldLocation(oldUnits.get(row.getOldContent().getParagraphIndex()).location());
            }
            if (row.getNewContent() != null) {
                row.setNewLocation(newUnits.get(row.getNewContent().getParagraphIndex()).location());
            }
        }
        return rows;
    }

    private static List<ParagraphInfo> paragraphsOf(List<Unit> units) {
        List<ParagraphInfo> paragraphs = new ArrayList<>();
        for (int i = 0; i < units.size(); i++) {
            ParagraphInfo paragraph = new ParagraphInfo();
            paragraph.setPlainTextParagraph(units.get(i).text());
            paragraph.setParagraphIndex(i);
            paragraphs.add(paragraph);
        }
        return paragraphs;
    }

    /**
     * Recounts the changes and the marks of every part. Only differences can be marked, so rows
     * the two documents agree on are in no criticality count.
     */
    private static void summarise(com.calvitra.report.excel.impl.compare.CompareReport comparison) {
        Map<String, AmendmentReportChangeSummary> changes = new LinkedHashMap<>();
        Map<String, AmendmentReportCriticalitySummary> marks = new LinkedHashMap<>();
        comparison.getComparedParagraphInfos().forEach((part, rows) -> {
            var change = new AmendmentReportChangeSummary();
            var mark = new AmendmentReportCriticalitySummary();
            for (ComparedParagraphInfo row : rows) {
                switch (row.getStatus()) {
                    case UNCHANGED -> change.setIdentical(change.getIdentical() + 1);
                    case MODIFIED -> change.setModified(change.getModified() + 1);
                    case ADDED -> change.setAdded(change.getAdded() + 1);
                    case DELETED -> change.setDeleted(change.getDeleted() + 1);
                }
                if (row.getStatus() == RowStatus.UNCHANGED) {
                    continue;
                }
                switch (row.getCriticality() == null ? AmendmentReportCriticality.UNMARKED : row.getCriticality()) {
                    case HIGH -> mark.setHigh(mark.getHigh() + 1);
                    case MEDIUM -> mark.setMedium(mark.getMedium() + 1);
                    case LOW -> mark.setLow(mark.getLow() + 1);
                    case IGNORE -> mark.setIgnore(mark.getIgnore() + 1);
                    case UNMARKED -> mark.setUnmarked(mark.getUnmarked() + 1);
                }
            }
            changes.put(part, change);
            marks.put(part, mark);
        });
        comparison.setChangeSummary(changes);
        comparison.setCriticalitySummary(marks);
    }

    /** Sets a reviewer's criticality and notes on one row, addressed by part (sheet) and row index. */
    public void updateReportComparedParagraph(Integer nextgenEntityId, Integer id, Integer sheetIndex, Integer paragraphIndex,
        ComparedParagraphUpdateDTO comparedParagraphInfoDTO) throws SQLException {
        assertNotArchived(contextManagerService.getContext().getWorkspaceId(), nextgenEntityId);
        CompareReport report = getReport(nextgenEntityId, id);
        mark(report, sheetIndex, paragraphIndex, comparedParagraphInfoDTO);
        summarise(report.getCompareReport());
        updateReport(report);
    }

    private void mark(CompareReport report, int sheetIndex, int paragraphIndex, Object marks) throws SQLException {
        List<List<ComparedParagraphInfo>> parts = report.getCompareResults() == null ? List.of()
            : new ArrayList<>(report.getCompareResults().values());
        if (sheetIndex < 0 || sheetIndex >= parts.size() || paragraphIndex < 0 || paragraphIndex >= parts.get(sheetIndex).size()) {
            throw new SQLException("No compared paragraph " + sheetIndex + "/" + paragraphIndex + " in report " + report.getReportId());
        }
        // Only the criticality and notes of the marks are read onto the row.
        try {
            objectMapper.updateValue(parts.get(sheetIndex).get(paragraphIndex), marks);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Invalid marks for compared paragraph " + paragraphIndex, e);
        }
    }

    public void updateReportStatus(Integer nextgenEntityId, Integer id, ReportStatus status) throws SQLException {
        assertNotArchived(contextManagerService.getContext().getWorkspaceId(), nextgenEntityId);
        CompareReport report = getReport(nextgenEntityId, id);
        report.setStatus(status);
        updateReport(report);
    }

    public void lockReport(int reportId, int entityId, boolean lock) throws SQLException, LockedException {
        Context ctx = contextManagerService.getContext();
        assertNotArchived(ctx.getWorkspaceId(), entityId);
        getReportLockService().updateLock(reportId, entityId, lock, ctx.getUsername(), ctx.getWorkspaceId());
    }

    /**
     * Writes all the review's marks and the status at once. A save keeps the report locked for the
     * reviewer and completing releases it; either fails while another user holds it.
     */
    public void saveReview(int entityId, int reportId, CompareReportReview reviewDTO, ReportStatus status)
        throws SQLException, ReportException, LockedException {
        Context ctx = contextManagerService.getContext();
        assertNotArchived(ctx.getWorkspaceId(), entityId);
        CompareReport report = getReport(entityId, reportId);
        if (report.getCompareReport() == null) {
            throw new ReportException(AmendmentRepository.FAILED_TO_DESERIALIZE + reportId);
        }
        getReportLockService().updateLock(reportId, entityId, status != ReportStatus.COMPLETE, ctx.getUsername(), ctx.getWorkspaceId());
        if (reviewDTO.getParagraphs() != null) {
            for (CompareReportReview.ParagraphReview review : reviewDTO.getParagraphs()) {
                mark(report, review.getSheetIndex(), review.getParagraphIndex(), review);
            }
        }
        summarise(report.getCompareReport());
        report.setStatus(status);
        updateReport(report);
        boolean complete = status == ReportStatus.COMPLETE;
        activityLogService.record(ActivityEvent.builder()
            .actor(ctx.getUsername())
            .workspace(ctx.getWorkspaceId())
            .area(area())
            .subArea(SubArea.AMENDMENT)
            .action(complete ? ActionType.COMPLETE : ActionType.UPDATE)
            .entity(ActivityEntityType.AMENDMENT, reportId)
            .owner(getActivityEntityType(), entityId)
            .describedAs(complete ? ActivityEventDescription.AMENDMENT_COMPLETE : ActivityEventDescription.AMENDMENT_UPDATE, report.getName())
            .build());
    }

    /** Writes the report's Excel file in an async job whose result is the download URL. */
    public JobStoreStatus startExportCompareExcelJob(HttpServletRequest request, String username, Integer workspaceId,
        Integer nextgenEntityId, Integer reportId) throws SQLException, ReportException {
        var excelReport = excelReportOf(getReport(nextgenEntityId, reportId), username, workspaceId);
        AsyncJobStore jobStore = (AsyncJobStore) request.getServletContext().getAttribute(WorkerThreadPool.ASYNC_JOB_STORE);
        AsyncJob job = AsyncJobHelper.createJob(jobStore, username, workspaceId, AsyncJob.JobType.REPORT, "Job queued.");
        WorkerThreadPool.runTask(() -> {
            try {
                AsyncJobHelper.updateCompletedJob(jobStore, job, compareReportService.generateReport(excelReport));
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                AsyncJobHelper.updateFailedJob(jobStore, job);
            }
        });
        return new JobStoreStatus(job.getJobId(), AsyncJob.JobStatus.QUEUED.toString());
    }

    /** Writes the report's Excel file into the response as a download named after the report. */
    public void exportCompareReport(String username, Integer workspaceId, Integer nextgenEntityId, Integer reportId,
        HttpServletResponse response) throws Exception {
        CompareReport report = getReport(nextgenEntityId, reportId);
        String url = compareReportService.generateReport(excelReportOf(report, username, workspaceId));
        String fileName = UriComponentsBuilder.fromUriString(url).build().getQueryParams().getFirst("filename");
        response.setContentType(FileTypeUtils.EXCEL_CONTENT_TYPE);
        response.setHeader(HttpHeaders.CONTENT_DISPOSITION,
            ContentDisposition.attachment().filename(report.getName() + ".xlsx", StandardCharsets.UTF_8).build().toString());
        Files.copy(Path.of(REPORTS_PATH, fileName), response.getOutputStream());
    }

    private static com.calvitra.report.excel.impl.compare.CompareReport excelReportOf(CompareReport report, String username,
        Integer workspaceId) throws ReportException {
        var excelReport = report.getCompareReport();
        if (excelReport == null) {
            throw new ReportException(AmendmentRepository.FAILED_TO_DESERIALIZE + report.getReportId());
        }
        excelReport.setReportContext(new ReportContext(username, null, workspaceId, null, REPORTS_PATH));
        return excelReport;
    }

    Area area() {
        return switch (getActivityEntityType()) {
            case OPPORTUNITY -> Area.BD_CAPTURE;
            case PROPOSAL -> Area.PROPOSALS;
            case MISC_ANALYSIS -> Area.MISC_ANALYSIS;
            case CONTRACT -> Area.CONTRACTS;
            default -> throw new IllegalStateException("Compare reports are not owned by " + getActivityEntityType());
        };
    }

    private ActivityEventDescription createdDescription(boolean excel) {
        return switch (getActivityEntityType()) {
            case OPPORTUNITY -> excel ? ActivityEventDescription.BD_CAPTURE_EXCEL_AMENDMENT_ANALYSE : ActivityEventDescription.BD_CAPTURE_AMENDMENT_ANALYSE;
            case PROPOSAL -> excel ? ActivityEventDescription.PROPOSALS_EXCEL_AMENDMENT_ANALYSE : ActivityEventDescription.PROPOSALS_AMENDMENT_ANALYSE;
            case MISC_ANALYSIS -> excel ? ActivityEventDescription.MISC_ANALYSIS_EXCEL_AMENDMENT_ANALYSE : ActivityEventDescription.MISC_ANALYSIS_AMENDMENT_ANALYSE;
            case CONTRACT -> excel ? ActivityEventDescription.CONTRACTS_EXCEL_AMENDMENT_ANALYSE : ActivityEventDescription.CONTRACTS_AMENDMENT_ANALYSE;
            default -> throw new IllegalStateException("Compare reports are not owned by " + getActivityEntityType());
        };
    }
}
