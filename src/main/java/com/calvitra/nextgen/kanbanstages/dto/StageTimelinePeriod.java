/*
 * One stretch of time a card spent in a stage on the Timeline: the stage, when it entered and left
 * (to is null while open), whether it is still there (open), whether the stage is terminal, who
 * moved it in, how it left through the gate (outcome, skip note and the answers given) and, for the
 * open period, the questions still to be answered to leave.
 */
package com.calvitra.nextgen.kanbanstages.dto;

import java.time.Instant;
import java.util.List;

import lombok.Builder;

@Builder
public record StageTimelinePeriod(String stageName, Instant from, Instant to, boolean open, boolean terminal,
                                  String enteredBy, String exitOutcome, String exitSkipNote,
                                  List<GateResponseRecord> exitResponses, List<StageQuestion> pendingQuestions) {
}
