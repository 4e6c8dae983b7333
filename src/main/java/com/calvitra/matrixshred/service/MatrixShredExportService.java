/*
 * Validates a Matrix Shred Excel export request on the caller's thread, then hands the work to a
 * dedicated executor and returns a job ID at once. export checks access to the owning entity,
 * finds the result within the workspace and checks its owner and status, and builds the export
 * rows. It also checks that no document's rows exceed a worksheet's limit. All of these reads
 * happen inside one read-only transaction, and any problem is thrown as a MatrixShredException
 * before a job exists. After the job is created, a full executor is reported only through the job
 * store.
 */
package com.calvitra.matrixshred.service;

import com.calvitra.activitylog.util.ActivityRequestSource;
import com.calvitra.common.ContextManagerService;
import com.calvitra.entity.Context;
import com.calvitra.matrixshred.adapter.MatrixShredEntityAdapters;
import com.calvitra.matrixshred.dto.MatrixShredExportRequest;
import com.calvitra.matrixshred.dto.MatrixShredResultResponse;
import com.calvitra.matrixshred.entity.MatrixShredEntityType;
import com.calvitra.matrixshred.entity.MatrixShredStatus;
import com.calvitra.matrixshred.exception.MatrixShredErrorCode;
import com.calvitra.matrixshred.exception.MatrixShredException;
import com.calvitra.matrixshred.export.MatrixShredExportJob;
import com.calvitra.matrixshred.export.MatrixShredExportRows;
import com.calvitra.matrixshred.repository.MatrixShredResultReadRepository;
import com.calvitra.matrixshred.repository.MatrixShredRunRepository;
import com.calvitra.response.JobStoreStatus;
import com.calvitra.workers.AsyncJob;
import com.calvitra.workers.AsyncJobHelper;
import com.calvitra.workers.AsyncJobStore;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.poi.ss.SpreadsheetVersion;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class MatrixShredExportService {

    /** Shown when no worker is free to take the export. */
    static final String CAPACITY_MESSAGE = "Too many Excel exports are running right now. Try again shortly.";
    /** Last row index of an .xlsx worksheet. Checked before queueing the export. */
    static final long MAX_SHEET_ROWS = SpreadsheetVersion.EXCEL2007.getLastRowIndex();

    private final MatrixShredEntityAdapters adapters;
    private final MatrixShredResultReadRepository readRepository;
    private final ContextManagerService contextManagerService;
    private final Executor executor;
    private final MatrixShredExportJob exportJob;

    public MatrixShredExportService(MatrixShredEntityAdapters adapters, MatrixShredResultReadRepository readRepository,
                                    ContextManagerService contextManagerService,
                                    @Qualifier("matrixShredExportExecutor") Executor executor,
                                    MatrixShredExportJob exportJob) {
        this.adapters = adapters;
        this.readRepository = readRepository;
        this.contextManagerService = contextManagerService;
        this.executor = executor;
        this.exportJob = exportJob;
    }

    /**
     * Validates everything it can, then queues the job. Request errors are thrown here; a job that
     * cannot be queued is marked failed in the job store.
     */
    @Transactional(
            readOnly = true,
            isolation = Isolation.REPEATABLE_READ,
            rollbackFor = {SQLException.class, MatrixShredException.class})
    public JobStoreStatus export(AsyncJobStore jobStore, MatrixShredEntityType type, int entityId,
                                 int matrixShredId, MatrixShredExportRequest request)
            throws MatrixShredException {
        // Workspace and username come from the current request context, so this must run on a
        // thread that has one.
        Context context = contextManagerService.getContext();
        int workspaceId = context.getWorkspaceId();
        // Access to the owning entity is checked before any result data is read.
        adapters.forType(type).assertAccess(workspaceId, entityId);
        // A result in the workspace that belongs to a different entity is reported as
        // MATRIX_SHRED_NOT_FOUND, the same as one that does not exist.
        MatrixShredResultReadRepository.ResultHeader source = readRepository.findHeader(matrixShredId, workspaceId)
                .filter(result -> result.owner().equals(new MatrixShredRunRepository.Owner(type, entityId)))
                .orElseThrow(() -> new MatrixShredException(MatrixShredErrorCode.MATRIX_SHRED_NOT_FOUND));
        // Any status other than COMPLETE, including failed runs, gives RESULT_NOT_READY.
        if (source.status() != MatrixShredStatus.COMPLETE) {
            throw new MatrixShredException(MatrixShredErrorCode.RESULT_NOT_READY);
        }
        // Rows are built here so invalid placements and oversize results fail the request itself
        // rather than the queued job.
        MatrixShredExportRows rows = exportRows(matrixShredId, request);
        // Runs before the job is created, so an oversize export never leaves a job entry behind.
        requireFitsInExcel(matrixShredId, rows);

        // The job is created before submission so that a rejected submission has a job to mark as
        // failed.
        AsyncJob job = AsyncJobHelper.createJob(jobStore, context.getUsername(), workspaceId,
                AsyncJob.JobType.REPORT, "Job queued.");
        // The task carries everything the background run needs, including the prebuilt rows,
        // because it runs after this method's transaction has ended.
        MatrixShredExportJob.ExportTask task = new MatrixShredExportJob.ExportTask(jobStore, job,
                context.getUsername(), workspaceId, type, entityId, matrixShredId, source.name(), rows,
                ActivityRequestSource.caller());
        try {
            executor.execute(() -> exportJob.run(task));
        } catch (RejectedExecutionException e) {
            log.warn("Matrix Shred {} export could not be queued", matrixShredId, e);
            HashMap<String, String> metaInfo = new HashMap<>();
            metaInfo.put("message", CAPACITY_MESSAGE);
            AsyncJobHelper.updateFailedJob(jobStore, job, metaInfo);
        }
        // Always reports "success" with the job ID, even after a rejected submission; the caller
        // learns of that failure by polling the job store.
        return new JobStoreStatus(job.getJobId(), "success");
    }

    /**
     * A null request passes null placements through to MatrixShredExportRows.of.
     */
    private MatrixShredExportRows exportRows(int matrixShredId, MatrixShredExportRequest request)
            throws MatrixShredException {
        try {
            return MatrixShredExportRows.of(
                    readRepository.findCategories(matrixShredId),
                    readRepository.findTerms(matrixShredId),
                    readRepository.findPlacements(matrixShredId),
                    request == null ? null : request.placements());
        } catch (IllegalArgumentException e) {
            // Placements that don't fit the run surface as IllegalArgumentException.
            throw new MatrixShredException(MatrixShredErrorCode.REQUEST_INVALID, e.getMessage(), null);
        }
    }

    private void requireFitsInExcel(int matrixShredId, MatrixShredExportRows rows) throws MatrixShredException {
        // Counts are grouped by document position, and each document's group is checked
        // separately.
        Map<Integer, List<MatrixShredResultResponse.Count>> countsByDocument = readRepository.findCounts(matrixShredId)
                .stream()
                .collect(Collectors.groupingBy(MatrixShredResultResponse.Count::documentPosition));
        // The limit applies per document, not to the total: two documents of 600,000 expected rows
        // each pass, though together they exceed 1,048,575.
        boolean tooLarge = countsByDocument.values().stream()
                .anyMatch(counts -> rows.expectedRows(counts) > MAX_SHEET_ROWS);
        if (tooLarge) {
            throw new MatrixShredException(MatrixShredErrorCode.EXPORT_TOO_LARGE);
        }
    }

}
