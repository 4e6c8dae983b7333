/*
 * One gate a card move crosses: the column it leaves (id and title), the column it enters and the
 * questions of the column being left.
 */
package com.calvitra.nextgen.kanban.dto;

import com.calvitra.nextgen.kanbanstages.dto.StageQuestion;

import java.util.List;

public record CrossedGate(Integer fromColumnId, String fromStage, String toStage, List<StageQuestion> questions) {

    public List<StageQuestion> questionsOrEmpty() {
        return questions == null ? List.of() : questions;
    }
}
