/*
 * SKELETON
 */
package com.calvitra.nextgen.kanbanstages.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class StageTimelineStage {
    private Integer id;
    private String name;
    private String color;
    private Integer position;
    private String terminal;
}
