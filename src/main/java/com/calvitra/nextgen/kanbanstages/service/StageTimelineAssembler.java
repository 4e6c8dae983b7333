/*
 * Turns one card's move history into its Timeline periods. The first period starts at the card's
 * anchor date in the stage the first recorded move left (or, with no moves, the current stage);
 * each move closes the running period and opens one in the stage it reached. Gate answers and the
 * skip note of a move are shown on the period the move left. The last period stays open unless its
 * stage is terminal; the open period carries the questions still to answer to leave the stage.
 */
package com.calvitra.nextgen.kanbanstages.service;

import com.calvitra.nextgen.kanbanstages.dto.GateResponseRecord;
import com.calvitra.nextgen.kanbanstages.dto.StageMoveRecord;
import com.calvitra.nextgen.kanbanstages.dto.StageQuestion;
import com.calvitra.nextgen.kanbanstages.dto.StageTimelinePeriod;
import com.calvitra.nextgen.kanbanstages.dto.StageTimelineStage;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class StageTimelineAssembler {

    /** Everything needed to build one card's periods. */
    public record TimelineInput(Instant anchor, String currentStageName, List<StageMoveRecord> moves,
                                Map<Long, List<GateResponseRecord>> responsesByMove,
                                List<StageTimelineStage> stages, List<StageQuestion> currentStageQuestions) {
    }

    public List<StageTimelinePeriod> assemble(TimelineInput input) {
        List<StageMoveRecord> moves = input.moves() == null ? List.of() : input.moves().stream()
                .sorted(Comparator.comparing(StageMoveRecord::movedAt, Comparator.nullsFirst(Comparator.naturalOrder()))
                        .thenComparingLong(StageMoveRecord::id))
                .toList();
        Set<String> terminalStages = input.stages() == null ? Set.of() : input.stages().stream()
                .filter(StageTimelineStage::terminal)
                .map(StageTimelineStage::name)
                .collect(Collectors.toSet());
        Map<Long, List<GateResponseRecord>> responses = input.responsesByMove() == null ? Map.of()
                : input.responsesByMove();

        String firstStage = moves.isEmpty() ? input.currentStageName() : moves.get(0).fromStageName();
        if (firstStage == null && moves.isEmpty()) {
            return List.of();
        }

        List<StageTimelinePeriod> periods = new ArrayList<>();
        String stage = firstStage;
        Instant enteredAt = input.anchor();
        String enteredBy = null;
        for (StageMoveRecord move : moves) {
            if (stage != null) {
                periods.add(StageTimelinePeriod.builder()
                        .stageName(stage)
                        .from(enteredAt)
                        .to(move.movedAt())
                        .open(false)
                        .terminal(false)
                        .enteredBy(enteredBy)
                        .exitOutcome(move.gateOutcome())
                        .exitSkipNote(move.skipNote())
                        .exitResponses(responses.getOrDefault(move.id(), List.of()))
                        .pendingQuestions(List.of())
                        .build());
            }
            stage = move.toStageName();
            enteredAt = move.movedAt();
            enteredBy = move.movedBy();
        }
        if (stage != null) {
            boolean terminal = terminalStages.contains(stage);
            periods.add(StageTimelinePeriod.builder()
                    .stageName(stage)
                    .from(enteredAt)
                    .to(null)
                    .open(!terminal)
                    .terminal(terminal)
                    .enteredBy(enteredBy)
                    .exitResponses(List.of())
                    .pendingQuestions(terminal || input.currentStageQuestions() == null ? List.of()
                            : input.currentStageQuestions())
                    .build());
        }
        return periods;
    }
}
