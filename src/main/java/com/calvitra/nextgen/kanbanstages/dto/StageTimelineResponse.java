/*
 * The Timeline view of a board: its stages as columns and one row per plotted card.
 */
package com.calvitra.nextgen.kanbanstages.dto;

import java.util.List;

import lombok.Builder;

@Builder
public record StageTimelineResponse(List<StageTimelineStage> stages, List<StageTimelineRow> rows) {
}
