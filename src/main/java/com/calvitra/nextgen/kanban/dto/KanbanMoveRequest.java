/*
 * A card move on a board: the column to put the card in (null: its own), its index among the cards
 * the column shows (null: the end) and, for a move across gates, what the user answered.
 */
package com.calvitra.nextgen.kanban.dto;

import com.calvitra.nextgen.dto.GateSubmission;

public record KanbanMoveRequest(Integer targetColumnId, Integer targetIndex, GateSubmission gate) {
}
