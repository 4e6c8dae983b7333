/*
 * One configured stage as a Timeline column: id, name, colour, position and whether it is the
 * terminal stage.
 */
package com.calvitra.nextgen.kanbanstages.dto;

import lombok.Builder;

@Builder
public record StageTimelineStage(Integer id, String name, String color, Integer position, boolean terminal) {
}
