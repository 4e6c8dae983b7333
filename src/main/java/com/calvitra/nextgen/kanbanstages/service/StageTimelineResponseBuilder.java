/*
 * Builds the Timeline response for either board type from pre-loaded stages, entity rows and
 * owners. The public build and buildStageHistory differ only in the gate-detail flag they pass to
 * the private build. The private build maps the configured stages to timeline columns and, when
 * gate detail is on, indexes each stage's questions by stage id. It then loads the move log, and
 * the gate responses when gate detail is on, for all plotted entities in one repository call each.
 * Each entity row goes through StageTimelineAssembler to become a timeline row whose closed flag
 * comes from its periods.
 */
package com.calvitra.nextgen.kanbanstages.service;

import com.calvitra.nextgen.assignee.dto.AssigneeDTO;
import com.calvitra.nextgen.enums.BoardType;
import com.calvitra.nextgen.kanbanstages.dto.GateResponseRecord;
import com.calvitra.nextgen.kanbanstages.dto.StageDTO;
import com.calvitra.nextgen.kanbanstages.dto.StageMoveRecord;
import com.calvitra.nextgen.kanbanstages.dto.StageQuestion;
import com.calvitra.nextgen.kanbanstages.dto.StageTimelinePeriod;
import com.calvitra.nextgen.kanbanstages.dto.StageTimelineResponse;
import com.calvitra.nextgen.kanbanstages.dto.StageTimelineRow;
import com.calvitra.nextgen.kanbanstages.dto.StageTimelineStage;
import com.calvitra.nextgen.kanbanstages.repository.StageTimelineRepository;
import com.calvitra.nextgen.kanbanstages.repository.TimelineEntityRow;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Assembles the Timeline view's {@link StageTimelineResponse}: the configured gate questions keyed by
 * column, the period-assembly inputs (move log and gate responses of the plotted entities), and each
 * plotted entity's stage periods.
 */
@Service
@RequiredArgsConstructor
public class StageTimelineResponseBuilder {

    private final StageTimelineRepository stageTimelineRepository;
    private final StageTimelineAssembler stageTimelineAssembler;

    public StageTimelineResponse build(int workspaceId, BoardType boardType,
                                       List<? extends StageDTO> configuredStages,
                                       List<TimelineEntityRow> entityRows,
                                       Map<Integer, List<AssigneeDTO>> teamByEntity) {
        // Gate detail is on, so stage questions and gate responses are both loaded.
        return build(workspaceId, boardType, configuredStages, entityRows, teamByEntity, true);
    }

    /**
     * Stage history without gate detail: no gate responses and no stage questions are loaded.
     */
    public StageTimelineResponse buildStageHistory(int workspaceId, BoardType boardType,
                                                   List<? extends StageDTO> configuredStages,
                                                   List<TimelineEntityRow> entityRows,
                                                   Map<Integer, List<AssigneeDTO>> teamByEntity) {
        return build(workspaceId, boardType, configuredStages, entityRows, teamByEntity, false);
    }

    private StageTimelineResponse build(int workspaceId, BoardType boardType,
                                        List<? extends StageDTO> configuredStages,
                                        List<TimelineEntityRow> entityRows,
                                        Map<Integer, List<AssigneeDTO>> teamByEntity,
                                        boolean withGateDetail) {
        // Column order follows the order of configuredStages; nothing here sorts by position.
        List<StageTimelineStage> stages = configuredStages.stream()
                .map(this::toTimelineStage)
                .toList();
        // With gate detail off, this empty map makes every row's current-stage question list
        // empty.
        Map<Integer, List<StageQuestion>> questionsByColumn = withGateDetail
                ? questionsByColumn(configuredStages)
                : Map.of();
        // The set removes duplicate ids for the repository queries. Every entry in entityRows
        // still becomes its own row below.
        Set<Long> plottedEntityIds = entityRows.stream()
                .map(TimelineEntityRow::entityId)
                .collect(Collectors.toSet());

        // One query covers all plotted entities, and the result is keyed by long entity id. An
        // entity with no moves is simply absent from the map and gets an empty list per row.
        Map<Long, List<StageMoveRecord>> movesByEntity =
                stageTimelineRepository.findMovesByBoard(workspaceId, boardType, plottedEntityIds);
        // The whole response map goes into every row's assembler input rather than being split per
        // entity first.
        Map<Long, List<GateResponseRecord>> responsesByMove = withGateDetail
                ? stageTimelineRepository.findResponsesByBoard(workspaceId, boardType, plottedEntityIds)
                : Map.of();

        // Teams are looked up with the int-narrowed id. An entity with no owners gets an empty
        // team instead of null.
        List<StageTimelineRow> rows = entityRows.stream()
                .map(row -> toTimelineRow(row, stages, movesByEntity, responsesByMove, questionsByColumn,
                        teamByEntity.getOrDefault((int) row.entityId(), List.of())))
                .toList();
        return StageTimelineResponse.builder().stages(stages).rows(rows).build();
    }

    private static Map<Integer, List<StageQuestion>> questionsByColumn(
            List<? extends StageDTO> configuredStages) {
        // Stages without an id are skipped. Collectors.toMap throws IllegalStateException on
        // duplicate keys, so two configured stages that both have id 3 would fail the whole build.
        return configuredStages.stream()
                .filter(stage -> stage.getId() != null)
                .collect(Collectors.toMap(StageDTO::getId,
                        stage -> stage.getQuestions() == null ? List.<StageQuestion>of() : stage.getQuestions()));
    }

    private StageTimelineStage toTimelineStage(StageDTO stage) {
        // Boolean.TRUE.equals maps a null terminal value to false, so only an explicit true marks
        // a terminal column.
        return StageTimelineStage.builder()
                .id(stage.getId())
                .name(stage.getName())
                .color(stage.getColor())
                .position(stage.getPosition())
                .terminal(Boolean.TRUE.equals(stage.getTerminal()))
                .build();
    }

    private StageTimelineRow toTimelineRow(TimelineEntityRow row,
                                           List<StageTimelineStage> stages,
                                           Map<Long, List<StageMoveRecord>> movesByEntity,
                                           Map<Long, List<GateResponseRecord>> responsesByMove,
                                           Map<Integer, List<StageQuestion>> questionsByColumn,
                                           List<AssigneeDTO> team) {
        // A row with no current column, or with a column that has no entry in the map, gets an
        // empty question list. This is always the case when gate detail is off.
        List<StageQuestion> currentStageQuestions = row.currentColumnId() == null
                ? List.of()
                : questionsByColumn.getOrDefault(row.currentColumnId(), List.of());
        // Each entity gets only its own moves, defaulting to an empty list, along with the shared
        // response map and the full column list.
        List<StageTimelinePeriod> periods = stageTimelineAssembler.assemble(
                new StageTimelineAssembler.TimelineInput(row.anchor(), row.currentStageName(),
                        movesByEntity.getOrDefault(row.entityId(), List.of()),
                        responsesByMove, stages, currentStageQuestions));
        // closed is true when any assembled period is terminal. For example, periods open, open,
        // terminal give true, and an entity with no periods is false.
        return StageTimelineRow.builder()
                .entityId(row.entityId())
                .title(row.title())
                .subtitle(row.subtitle())
                .team(team)
                .anchorDate(row.anchor())
                .deadline(row.deadline())
                .currentStageName(row.currentStageName())
                .closed(periods.stream().anyMatch(StageTimelinePeriod::terminal))
                .periods(periods)
                .build();
    }
}
