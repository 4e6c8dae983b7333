/*
 * Serves the progress of one Matrix Shred addressed by entity type, entity id and shred id, either
 * as a one-shot polling response or as a live event stream with snapshots. Every entry point first
 * reads the caller's context and asserts workspace access to the entity through its type's
 * adapter. It then loads the progress row, which counts as not found unless its owner matches the
 * path's type and entity. Polling merges that durable row with any live progress point. Snapshot
 * and connect instead resolve the pinned attempt id to a run reference and hand it to the run
 * events component, with a principal built from the same context.
 */
package com.calvitra.matrixshred.service;

import com.calvitra.common.ContextManagerService;
import com.calvitra.entity.Context;
import com.calvitra.matrixshred.adapter.MatrixShredEntityAdapter;
import com.calvitra.matrixshred.adapter.MatrixShredEntityAdapters;
import com.calvitra.matrixshred.dto.MatrixShredProgressResponse;
import com.calvitra.matrixshred.dto.MatrixShredRunSnapshotResponse;
import com.calvitra.matrixshred.engine.MatrixShredProgress;
import com.calvitra.matrixshred.entity.MatrixShredEntityType;
import com.calvitra.matrixshred.entity.MatrixShredPhase;
import com.calvitra.matrixshred.entity.MatrixShredStatus;
import com.calvitra.matrixshred.exception.MatrixShredErrorCode;
import com.calvitra.matrixshred.exception.MatrixShredException;
import com.calvitra.matrixshred.repository.MatrixShredRunRepository;
import com.calvitra.matrixshred.sse.MatrixShredLatestProgress;
import com.calvitra.matrixshred.sse.MatrixShredRunEvents;
import com.calvitra.sse.api.RunReference;
import com.calvitra.sse.api.RunSnapshot;
import com.calvitra.sse.exception.UnknownRunException;
import com.calvitra.sse.security.SsePrincipal;

import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/** Path-scoped progress for one Matrix Shred attempt — the polling endpoint and the SSE counterpart. */
@Service
@RequiredArgsConstructor
public class MatrixShredProgressService {

    /** The stream connect endpoint; {@code runId} pins the attempt. */
    private static final String STREAM_URL = "/api/matrix-shreds/%s/%d/%d/stream/connect?runId=%s";

    private final MatrixShredEntityAdapters adapters;
    private final MatrixShredRunRepository runRepository;
    private final MatrixShredRunEvents runEvents;
    private final MatrixShredLatestProgress latestProgress;
    private final ContextManagerService contextManagerService;

    /**
     * Builds the polling response from a single row read. Retry is offered only when the row is
     * FAILED, the caller created it and the adapter reports the entity writable. When the row has
     * no attempt id, both runId and streamUrl are null.
     */
    public MatrixShredProgressResponse progress(MatrixShredEntityType type, int entityId, int matrixShredId)
            throws MatrixShredException {
        Context context = contextManagerService.getContext();
        int workspaceId = context.getWorkspaceId();
        MatrixShredEntityAdapter adapter = adapters.forType(type);
        adapter.assertAccess(workspaceId, entityId);
        MatrixShredRunRepository.ProgressRow row = rowOnEntity(type, entityId, matrixShredId, workspaceId);
        MatrixShredLatestProgress.ProgressPoint progress = progressOf(row);
        // Because of the short-circuit, the adapter's write check runs only for FAILED rows, the
        // one status for which canRetry can be true.
        boolean entityWritable = row.status() == MatrixShredStatus.FAILED
                && adapter.isWritable(workspaceId, entityId);
        // The attempt id fills the stream URL's runId query parameter. For example, a type segment
        // S, entity 7, shred 12 and attempt u give
        // /api/matrix-shreds/S/7/12/stream/connect?runId=u.
        String runId = row.attemptId() == null ? null : row.attemptId().toString();
        return MatrixShredProgressResponse.builder()
                .matrixShredId(matrixShredId)
                .name(row.name())
                .dictionaryName(row.dictionaryName())
                .documentCount(row.documentCount())
                .orientation(row.orientation())
                .status(row.status())
                .phase(progress.phase())
                .percent(progress.percent())
                .documentsDone(row.documentsDone())
                .startedAt(row.startedAt().toInstant().toString())
                .startedBy(row.createdBy())
                .errorCode(row.status() == MatrixShredStatus.FAILED ? row.errorCode() : null)
                .canRetry(MatrixShredRetryRules.canRetry(row.status(), row.createdBy(), context.getUsername(),
                        entityWritable))
                .runId(runId)
                .streamUrl(runId == null ? null : STREAM_URL.formatted(type.getPathSegment(), entityId,
                        matrixShredId, runId))
                .build();
    }

    /**
     * The attempt's state as a self-contained snapshot; {@link UnknownRunException} names an attempt the
     * shred does not have.
     */
    public MatrixShredRunSnapshotResponse snapshot(MatrixShredEntityType type, int entityId, int matrixShredId,
            UUID runId) throws MatrixShredException {
        // Pairs the run events snapshot with the shred id and the requested runId, and sends the
        // state as its enum name.
        Context context = contextManagerService.getContext();
        RunReference run = attemptOf(type, entityId, matrixShredId, runId, context);
        RunSnapshot snapshot = runEvents.snapshot(run, principalOf(context));
        return new MatrixShredRunSnapshotResponse(matrixShredId, runId.toString(), snapshot.state().name(),
                snapshot.lastSequence(), snapshot.terminalEventId(), snapshot.terminalEventName(),
                snapshot.terminalWireData());
    }

    /** Connects to the attempt's event stream, resuming after {@code lastEventId}. */
    public SseEmitter connect(MatrixShredEntityType type, int entityId, int matrixShredId, UUID runId,
            String lastEventId) throws MatrixShredException {
        // The lastEventId is passed through unchanged, so deciding where to resume is left to the
        // run events component.
        Context context = contextManagerService.getContext();
        RunReference run = attemptOf(type, entityId, matrixShredId, runId, context);
        return runEvents.connect(run, lastEventId, principalOf(context));
    }

    /** Resolves the path-pinned attempt, proving the shred belongs to the named entity. */
    private RunReference attemptOf(MatrixShredEntityType type, int entityId, int matrixShredId, UUID runId,
            Context context) throws MatrixShredException {
        // The access check and the ownership check both run before the attempt lookup. A shred on
        // another entity therefore fails with MATRIX_SHRED_NOT_FOUND, never UnknownRunException.
        int workspaceId = context.getWorkspaceId();
        adapters.forType(type).assertAccess(workspaceId, entityId);
        // The row is read only for its ownership check; the returned value is discarded.
        rowOnEntity(type, entityId, matrixShredId, workspaceId);
        return runEvents.runOf(matrixShredId, runId).orElseThrow(
                () -> new UnknownRunException("Matrix Shred %d has no attempt %s".formatted(matrixShredId, runId)));
    }

    private MatrixShredRunRepository.ProgressRow rowOnEntity(MatrixShredEntityType type, int entityId,
            int matrixShredId, int workspaceId) throws MatrixShredException {
        // A missing row and a row owned by a different entity both throw the same
        // MATRIX_SHRED_NOT_FOUND.
        return runRepository.findProgressRow(matrixShredId, workspaceId)
                .filter(row -> row.owner().equals(new MatrixShredRunRepository.Owner(type, entityId)))
                .orElseThrow(() -> new MatrixShredException(MatrixShredErrorCode.MATRIX_SHRED_NOT_FOUND));
    }

    /** Live phase/percent from the attempt's stream when one exists; the durable row fills in otherwise. */
    private MatrixShredLatestProgress.ProgressPoint progressOf(MatrixShredRunRepository.ProgressRow row) {
        // A COMPLETE row always reports COMPLETE at 100, whatever live point may still be cached
        // for its attempt.
        if (row.status() == MatrixShredStatus.COMPLETE) {
            return new MatrixShredLatestProgress.ProgressPoint(MatrixShredPhase.COMPLETE, 100);
        }
        // For any other status, the attempt's latest live point takes priority over values derived
        // from the row.
        if (row.attemptId() != null) {
            MatrixShredLatestProgress.ProgressPoint latest = latestProgress.of(row.attemptId()).orElse(null);
            if (latest != null) {
                return latest;
            }
        }
        // A PENDING row with no live point reports STARTING at 0.
        if (row.status() == MatrixShredStatus.PENDING) {
            return new MatrixShredLatestProgress.ProgressPoint(MatrixShredPhase.STARTING, 0);
        }
        // Every remaining case reports PROCESSING_DOCUMENTS, with the percent estimated from
        // documentsDone against documentCount.
        return new MatrixShredLatestProgress.ProgressPoint(MatrixShredPhase.PROCESSING_DOCUMENTS,
                MatrixShredProgress.estimatedPercent(row.documentsDone(), row.documentCount()));
    }

    /**
     * The principal carries the caller's username and workspace id, both taken from the same
     * context as the access checks.
     */
    private static SsePrincipal principalOf(Context context) {
        return new SsePrincipal(context.getUsername(), context.getWorkspaceId());
    }
}
