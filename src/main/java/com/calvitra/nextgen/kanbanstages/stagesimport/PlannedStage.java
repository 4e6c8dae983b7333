package com.calvitra.nextgen.kanbanstages.stagesimport;

import com.calvitra.nextgen.kanbanstages.dto.StageQuestion;

import java.util.List;

/**
 * One stage in the plan for the board.
 *
 * @param id        the existing stage, or {@code null} for a stage to be
 *                  created
 * @param name      the name the board will carry for the stage
 * @param color     the colour the board will carry for the stage
 * @param questions the questions the board will carry for the stage
 */
public record PlannedStage(Integer id, String name, String color, List<StageQuestion> questions) {}
