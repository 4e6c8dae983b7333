package com.calvitra.matrixshred.dto;

/**
 * Snapshot of a MatrixShred run's state.
 */
public record MatrixShredRunSnapshotResponse(
        int matrixShredId,
        String runId,
        String state,
        long lastSequence,
        String terminalEventId,
        String terminalEventName,
        String terminalWireData) {
}
