/*
 * Pairs what a build works on (the analysis, its workspace and owner, taken from the claim) with
 * the stream its events go to. It exposes the two ids a build needs: the analysis id from the
 * claim and the attempt id from the stream's run.
 */
package com.calvitra.matrixshred.engine;

import com.calvitra.matrixshred.repository.MatrixShredRunRepository;
import com.calvitra.sse.api.RunReference;

import java.util.UUID;

/**
 * One analysis this replica owns.
 *
 * <p>{@code claim} is what the build does: which analysis, its workspace and its owner. {@code run}
 * is where the stream delivers it. An attempt id <b>is</b> the stream's run id, so the two are one
 * value rather than a pair that has to be kept in step.
 */
public record ClaimedBuild(MatrixShredRunRepository.Claim claim, RunReference run) {

    public int matrixShredId() {
        return claim.matrixShredId();
    }

    /**
     * Read from the run, not the claim, so the id is there even when the claim named no attempt
     * and a stream had to be started for it.
     */
    public UUID attemptId() {
        return run.runId();
    }
}
