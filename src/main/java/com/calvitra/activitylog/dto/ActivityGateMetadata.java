/*
 * Metadata stored on an activity row for a kanban move that crossed stage gates: the entity name,
 * schema version, the move group, how many gate responses were given in all, whether the gate list
 * was cut to fit, and per gate its stages, outcome, skip note and question responses.
 */
package com.calvitra.activitylog.dto;

import java.util.List;
import java.util.UUID;

public record ActivityGateMetadata(
        String name,
        int schemaVersion,
        UUID moveGroupId,
        int responseCount,
        boolean truncated,
        List<Gate> gates) {

    public static final int SCHEMA_VERSION = 1;

    public record Gate(String fromStage, String toStage, String outcome, String skipNote, List<Response> responses) {
    }

    public record Response(String question, String answer) {
    }
}
