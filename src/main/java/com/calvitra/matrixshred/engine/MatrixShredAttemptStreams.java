/*
 * Decides which event stream an analysis attempt publishes to, and starts one when the analysis
 * has no attempt yet. The attempt id stored in the repository decides the path. If one is stored,
 * that stream is looked up by it. If none is stored, a stream is started and its run id is offered
 * to the repository as the attempt. When concurrent callers race on that assignment, the loser
 * returns the winner's stream instead of its own.
 */
package com.calvitra.matrixshred.engine;

import com.calvitra.matrixshred.repository.MatrixShredRunRepository;
import com.calvitra.matrixshred.sse.MatrixShredRunEvents;
import com.calvitra.sse.api.RunReference;

import java.time.OffsetDateTime;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * A Matrix Shred attempt's own stream. The attempt id is the stream's run id, looked up through
 * {@link MatrixShredRunEvents}.
 */
@Component
@RequiredArgsConstructor
public class MatrixShredAttemptStreams {

    private static final String MATRIX_SHRED = "Matrix Shred ";

    private final MatrixShredRunRepository runRepository;

    private final MatrixShredRunEvents runEvents;

    /** The stream of the claimed attempt, started if the claim has none yet. */
    public RunReference streamFor(MatrixShredRunRepository.Claim claim) {
        // A claim that already names an attempt reuses that stream without reading the stored id.
        if (claim.attemptId() != null) {
            return existingStream(claim.matrixShredId(), claim.attemptId());
        }
        // With no attempt on the claim, the stored state is read, since an attempt may have been
        // assigned after the claim was taken.
        return streamFor(claim.matrixShredId(), claim.workspaceId());
    }

    /**
     * The stream of the analysis's current attempt. If none is stored, a stream is started and
     * assigned; when another caller assigned one first, that one is returned instead.
     */
    public RunReference streamFor(int matrixShredId, int workspaceId) {
        UUID storedAttemptId = runRepository.findAttemptId(matrixShredId).orElse(null);
        if (storedAttemptId != null) {
            return existingStream(matrixShredId, storedAttemptId);
        }

        // The request time is part of the stream key; when it is absent, the analysis is treated
        // as gone.
        OffsetDateTime requestedAt = runRepository.findAttemptRequestedAt(matrixShredId)
                .orElseThrow(() -> new IllegalStateException(
                        MATRIX_SHRED + matrixShredId + " no longer exists"));

        // The key is built from the analysis id and its request time.
        RunReference run = runEvents.start(matrixShredId, workspaceId,
                MatrixShredRunEvents.attemptKey(matrixShredId, requestedAt));
        // True only if no attempt was stored in the meantime, meaning this call's stream became
        // the attempt.
        if (runRepository.assignAttemptIfMissing(matrixShredId, run.runId())) {
            return run;
        }

        // Another caller assigned first, so its id is read back; an empty result here means the
        // analysis is no longer waiting to build.
        UUID winningAttemptId = runRepository.findAttemptId(matrixShredId)
                .orElseThrow(() -> new IllegalStateException(
                        MATRIX_SHRED + matrixShredId + " is no longer waiting to build"));
        return existingStream(matrixShredId, winningAttemptId);
    }

    private RunReference existingStream(int matrixShredId, UUID attemptId) {
        // A stored attempt with no matching stream fails with IllegalStateException rather than
        // starting a new stream.
        return runEvents.runOf(matrixShredId, attemptId).orElseThrow(() ->
                new IllegalStateException(
                        MATRIX_SHRED + matrixShredId + " has no stream for attempt " + attemptId));
    }
}
