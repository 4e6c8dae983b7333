/*
 * One row of a card's stage-move history as read for the timeline: when and by whom it moved,
 * from which stage to which, the direction, the gate outcome and skip note, and its move group.
 */
package com.calvitra.nextgen.kanbanstages.dto;

import java.time.Instant;
import java.util.UUID;

public record StageMoveRecord(long id, long entityId, Instant movedAt, String movedBy, String fromStageName,
                              String toStageName, String direction, String gateOutcome, String skipNote,
                              UUID moveGroupId) {
}
