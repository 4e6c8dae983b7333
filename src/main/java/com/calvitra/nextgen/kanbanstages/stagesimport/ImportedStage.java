package com.calvitra.nextgen.kanbanstages.stagesimport;

import com.calvitra.nextgen.kanbanstages.dto.StageQuestion;

import java.util.List;

/**
 * A stage read out of an uploaded spreadsheet: a name and the questions it
 * carries, in order. It carries no identity and no colour.
 *
 * @param name      the stage's name, unique across the file (compared ignoring
 *                  case)
 * @param questions the stage's questions, ordered by their Question Order;
 *                  empty when the stage holds no questions
 */
public record ImportedStage(String name, List<StageQuestion> questions) {}
