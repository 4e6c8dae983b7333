package com.calvitra.nextgen.kanbanstages.stagesimport;

import java.util.List;

/**
 * The plan of stages for a stage import.
 *
 * @param stages the planned stages
 */
public record StagesImportResponse(List<PlannedStage> stages) {}
