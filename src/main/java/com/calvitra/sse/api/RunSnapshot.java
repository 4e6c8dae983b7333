/*
 * Point-in-time view of a run, built from the stored run row after authorization.
 */
package com.calvitra.sse.api;

public record RunSnapshot(
    RunReference run,
    RunState state,
    long lastSequence,
    String terminalEventId,
    String terminalEventName,
    String terminalWireData) {}
