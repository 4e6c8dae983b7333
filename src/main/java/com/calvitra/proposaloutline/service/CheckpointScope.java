/*
 * Pairs an outline id with an optional attempt run id to key checkpoints. The compact constructor
 * rejects a null outline id but accepts a null attemptRunId.
 */
package com.calvitra.proposaloutline.service;

import java.util.Objects;
import java.util.UUID;

/**
 * The isolation coordinates of a checkpoint scope: the outline row and the
 * attempt run it belongs to. {@code outlineId} is required.
 */
public record CheckpointScope(Integer outlineId, UUID attemptRunId) {

    public CheckpointScope {
        Objects.requireNonNull(outlineId, "outlineId");
    }

    public static CheckpointScope of(Integer outlineId, UUID attemptRunId) {
        return new CheckpointScope(outlineId, attemptRunId);
    }
}
