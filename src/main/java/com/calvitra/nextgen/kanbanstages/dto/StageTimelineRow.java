/*
 * SKELETON
 */
package com.calvitra.nextgen.kanbanstages.dto;

import java.time.LocalDateTime;
import java.util.List;

import java.time.LocalDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class StageTimelineRow {
    private Integer entityId;
    private String title;
    private String subtitle;
    private String team;
    private LocalDateTime anchorDate;
    private LocalDateTime deadline;
    private String currentStageName;
    private String closed;
    private List<String> periods;
}
