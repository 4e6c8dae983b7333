/*
 * One card on the Timeline: the entity, its title and subtitle, its team, the date its timeline
 * starts (anchor) and its deadline, its current stage, whether it reached a terminal stage and its
 * stage periods in time order.
 */
package com.calvitra.nextgen.kanbanstages.dto;

import com.calvitra.nextgen.assignee.dto.AssigneeDTO;

import java.time.Instant;
import java.util.List;

import lombok.Builder;

@Builder
public record StageTimelineRow(long entityId, String title, String subtitle, List<AssigneeDTO> team,
                               Instant anchorDate, Instant deadline, String currentStageName, boolean closed,
                               List<StageTimelinePeriod> periods) {
}
