/*
 * A kanban board: how its gates behave and its columns with their cards.
 */
package com.calvitra.nextgen.dto;

import com.calvitra.nextgen.enums.GateMode;

import java.util.List;

public record KanbanBoardResponse<T>(GateMode gateMode, List<KanbanColumn<T>> columns) {
}
