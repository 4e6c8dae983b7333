/*
 * Runs one Excel export of a Matrix Shred run on a worker thread and reports its progress through
 * the task's job store. run marks the job RUNNING and sets up the user context. exportWorkbook
 * then opens a read-only transaction in which fillWorkbook describes one sheet per document, each
 * with a callback that writeRows uses to page that document's hits into the workbook writer. The
 * workbook is saved only after that transaction has ended, and the job is then completed with a
 * report url and recorded in the activity log. The task's MatrixShredExportRows decides which
 * terms are queried and how each hit becomes rows; any failure before completion leaves the job in
 * ERROR with the generic message.
 */
package com.calvitra.matrixshred.export;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.calvitra.activitylog.dto.ActivityEvent;
import com.calvitra.activitylog.enums.ActionType;
import com.calvitra.activitylog.enums.ActivityEntityType;
import com.calvitra.activitylog.enums.ActivityEventDescription;
import com.calvitra.activitylog.enums.ActivitySourceType;
import com.calvitra.activitylog.enums.SubArea;
import com.calvitra.activitylog.service.ActivityLogService;
import com.calvitra.common.ContextManagerService;
import com.calvitra.matrixshred.dto.MatrixShredResultResponse;
import com.calvitra.matrixshred.entity.MatrixShredDocumentStatus;
import com.calvitra.matrixshred.entity.MatrixShredEntityType;
import com.calvitra.matrixshred.exception.MatrixShredExportException;
import com.calvitra.matrixshred.repository.MatrixShredHitsRepository;
import com.calvitra.matrixshred.repository.MatrixShredResultReadRepository;
import com.calvitra.matrixshred.service.MatrixShredHitText;
import com.calvitra.workers.AsyncJob;
import com.calvitra.workers.AsyncJobHelper;
import com.calvitra.workers.AsyncJobStore;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Produces the Excel export of a Matrix Shred run as an {@link AsyncJob}.
 *
 * <p>The job fills an {@code .xlsx} workbook inside one read-only transaction, saves it to a temporary file,
 * and completes the job with the report url {@code /report?filename=...&downloadFilename=...}. The
 * {@link AsyncJobStore} is used to track the job's status.
 *
 * <p>Document metadata is read through {@link MatrixShredResultReadRepository}; hits are read through
 * {@link MatrixShredHitsRepository}, page by page, keyed on the ordinal of the last hit of the previous page,
 * and each page is written to the workbook before the next one is read.
 */
@Slf4j
@Component
public class MatrixShredExportJob {

    /** Hits are fetched from the database this many at a time. */
    static final int PAGE_SIZE = 1_000;

    // The generic text shown when the export cannot be produced. The real cause is written to the log.
    static final String FAILED_MESSAGE = "The Excel file could not be created. Try again.";

    /**
     * Used only for the user-facing download name; the saved file gets its own suffix from the
     * workbook writer.
     */
    private static final String EXTENSION = ".xlsx";

    /** Meta info set on a failed job, carrying {@link #FAILED_MESSAGE}. */
    private static final JsonNode FAILED_META_INFO = JsonNodeFactory.instance.objectNode()
        .put("message", FAILED_MESSAGE);

    private final MatrixShredResultReadRepository readRepository;
    private final MatrixShredHitsRepository hitsRepository;
    private final MatrixShredHitText hitText;
    private final MatrixShredWorkbookWriter workbookWriter;
    private final ActivityLogService activityLogService;
    private final ContextManagerService contextManagerService;
    /**
     * Configured once here and reused by every run; each execute call opens a fresh transaction
     * with these settings.
     */
    private final TransactionTemplate readTransaction;

    public MatrixShredExportJob(MatrixShredResultReadRepository readRepository,
                                MatrixShredHitsRepository hitsRepository, MatrixShredHitText hitText,
                                MatrixShredWorkbookWriter workbookWriter,
                                ActivityLogService activityLogService,
                                ContextManagerService contextManagerService,
                                PlatformTransactionManager transactionManager) {
        this.readRepository = readRepository;
        this.hitsRepository = hitsRepository;
        this.hitText = hitText;
        this.workbookWriter = workbookWriter;
        this.activityLogService = activityLogService;
        this.contextManagerService = contextManagerService;
        // A read-only, repeatable-read transaction so rows already read do not change while the workbook
        // is being filled.
        this.readTransaction = new TransactionTemplate(transactionManager);
        this.readTransaction.setReadOnly(true);
        this.readTransaction.setIsolationLevel(TransactionDefinition.ISOLATION_REPEATABLE_READ);
    }

    /**
     * Everything the job needs to run.
     *
     * @param rows   The placements the report covers.
     * @param source How the export was started, recorded in the activity log.
     */
    public record ExportTask(AsyncJobStore jobStore, AsyncJob job, String username, int workspaceId,
                             MatrixShredEntityType type, int entityId, int matrixShredId,
                             String name, MatrixShredExportRows rows,
                             ActivitySourceType source) {
    }

    /**
     * The status is saved as RUNNING before any database read, so the store shows the job as in
     * progress while the workbook is built.
     */
    public void run(ExportTask task) {
        AsyncJob job = task.job();
        job.setStatus(AsyncJob.JobStatus.RUNNING);
        task.jobStore().updateJob(job);
        // The job runs on its own thread, so the user and workspace context is set up here.
        boolean finished = false;
        try {
            contextManagerService.initContext(task.username(), task.workspaceId());
            // A failure anywhere before the job is completed is logged and marks the job failed; the export
            // is recorded in the activity log only after the job has completed.
            File reportFile = exportWorkbook(task);
            // The download name is URL-encoded, so a run named "Bid A" gives
            // downloadFilename=Bid+A.xlsx, while the file name comes from the temp file.
            AsyncJobHelper.updateCompletedJob(task.jobStore(), job, reportUrl(reportFile, task.name()));
            finished = true;
            // Runs after finished is set, so the finally block leaves the completed job alone.
            recordExported(task);
        } catch (Exception | OutOfMemoryError error) {
            log.error("Matrix Shred {} export job {} failed",
                task.matrixShredId(), job.getJobId(), error);
            markFailed(task);
            finished = true;
            return;
        } finally {
            if (!finished) {
                markFailed(task);
            }
        }
    }

    // Fills the workbook inside the read transaction, then saves it to a file. The workbook is closed
    // whether or not saving succeeds.
    private File exportWorkbook(MatrixShredExportJob.ExportTask task) throws MatrixShredExportException {
        // execute returns the workbook once the read transaction has finished, so save runs
        // outside it. If filling throws, fill has already closed the workbook and the exception
        // passes through execute, leaving nothing for this block to close.
        try (MatrixShredWorkbookWriter.FilledWorkbook workbook = readTransaction.execute(
                status -> fillWorkbook(task))) {
            return workbookWriter.save(workbook);
        }
    }

    /**
     * The meta info is set before the status so the single updateJob call stores both.
     */
    private static void markFailed(MatrixShredExportJob.ExportTask task) {
        AsyncJob job = task.job();
        // Copied so that no two jobs share the same node.
        job.setJobMetaInfo(FAILED_META_INFO.deepCopy());
        job.setStatus(AsyncJob.JobStatus.ERROR);
        task.jobStore().updateJob(job);
    }

    // One sheet per document; each sheet's rows are read from the database as the sheet is written.
    private MatrixShredWorkbookWriter.FilledWorkbook fillWorkbook(MatrixShredExportJob.ExportTask task) {
        // The sheet names and the sheets are both built from this one list, so index i refers to
        // the same document in each.
        List<MatrixShredResultResponse.Document> documents = readRepository.findDocuments(task.matrixShredId());

        // Named up front from the document names alone, in document order.
        List<String> sheetNames = MatrixShredSheetNames.assign(
            documents.stream().map(MatrixShredResultResponse.Document::name).toList());

        List<MatrixShredWorkbookWriter.ExportSheet> sheets = new ArrayList<>();
        // Sheets are only described here; their row callbacks run later inside
        // workbookWriter.fill, still within this transaction, so every hit read shares the same
        // repeatable-read snapshot.
        for (int i = 0; i < documents.size(); i++) {
            MatrixShredResultResponse.Document document = documents.get(i);
            // A FAILED document gets a notice row and its callback is never called, so no hits are
            // read for it.
            sheets.add(new MatrixShredWorkbookWriter.ExportSheet(
                sheetNames.get(i),
                document.status() == MatrixShredDocumentStatus.FAILED,
                rows -> writeRows(task, document.position(), rows)));
        }

        try {
            // The wrapped exception leaves execute, which ends the read-only transaction, and
            // reaches run's catch, which marks the job failed.
            return workbookWriter.fill(sheets);
        } catch (MatrixShredExportException e) {
            // The transaction callback cannot throw a checked exception.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Streams one document's hits into {@code rows}, a page at a time, each page starting after the ordinal
     * of the last hit of the page before. Only hits of the ticked terms are fetched.
     */
    private void writeRows(MatrixShredExportJob.ExportTask task, int documentPosition, Consumer<MatrixShredExportRows.ExportRow> rows) {
        // When the document is not found nothing is written, and the writer then shows its "No
        // hits" note for that sheet.
        hitsRepository.findDocument(task.matrixShredId(), documentPosition).ifPresent(document -> {
            // Null for the first page, then the ordinal of the last hit written, so each query
            // resumes where the previous page ended.
            Integer afterOrdinal = null;
            List<MatrixShredHitsRepository.StoredHit> page;
            do {
                // Only the terms from termIndexes are requested, so hits of unticked terms never
                // leave the database.
                page = hitsRepository.findHits(task.matrixShredId(), document.id(),
                    task.rows().termIndexes(), afterOrdinal, 0, PAGE_SIZE);
                for (MatrixShredHitsRepository.StoredHit hit : page) {
                    // One hit can give several rows, one per category its term is ticked in; each
                    // row goes straight to the sheet rather than being collected.
                    task.rows().rowsFor(hit,
                        hitText.sentenceAround(hit.paragraphText(), hit.startOffset(), hit.endOffset()))
                        .forEach(rows);
                }
                // Guards the lookup of the last hit, since an empty page has none.
                if (!page.isEmpty()) {
                    afterOrdinal = page.get(page.size() - 1).ordinal();
                }
            } while (page.size() == PAGE_SIZE);
        });
    }

    /**
     * Records the export in the activity log against the Matrix Shred and the entity that owns it. Called
     * only once the job has completed.
     */
    private void recordExported(MatrixShredExportJob.ExportTask task) {
        // The export has already happened, so a failure to record it is logged rather than failing the job.
        try {
            // The owning entity's activity area and entity type both come from the task's
            // MatrixShredEntityType, with entityId as the owner's id.
            activityLogService.record(ActivityEvent.builder()
                .actor(task.username())
                .source(task.source())
                .workspace(task.workspaceId())
                .area(task.type().getActivityArea())
                .subArea(SubArea.MATRIX_SHRED)
                .action(ActionType.EXPORT)
                .entity(ActivityEntityType.MATRIX_SHRED, task.matrixShredId())
                .owner(task.type().getActivityEntityType(), task.entityId())
                .describedAs(ActivityEventDescription.MATRIX_SHRED_EXPORT, task.name())
                .build());
        } catch (RuntimeException e) {
            log.error("Matrix Shred {} was exported but its activity could not be recorded",
                task.matrixShredId(), e);
        }
    }

    /**
     * Only the download name is encoded; the file name is the one createTempFile generated in the
     * reports directory.
     */
    private static String reportUrl(File reportFile, String name) {
        return "/report?filename=" + reportFile.getName()
            + "&downloadFilename=" + URLEncoder.encode(name + EXTENSION, StandardCharsets.UTF_8);
    }
}
