/*
 * The opportunity board: reads the workspace's columns with their opportunity cards (buyer,
 * business alignment score, estimate in the workspace currency, due date, tracker and assignees),
 * puts newly tracked opportunities on the board's first column and moves cards on it.
 */
package com.calvitra.nextgen.kanban.service;

import com.calvitra.activitylog.dto.ActivityEvent;
import com.calvitra.activitylog.enums.ActionType;
import com.calvitra.activitylog.enums.ActivityEntityType;
import com.calvitra.activitylog.enums.ActivityEventDescription;
import com.calvitra.activitylog.enums.Area;
import com.calvitra.activitylog.enums.SubArea;
import com.calvitra.activitylog.service.ActivityLogService;
import com.calvitra.currency.CurrencyService;
import com.calvitra.entity.Context;
import com.calvitra.entityassignment.EntityType;
import com.calvitra.nextgen.assignee.dto.AssigneeDTO;
import com.calvitra.nextgen.assignee.repository.OpportunityOwnerRepository;
import com.calvitra.nextgen.domain.ResolvedEstimate;
import com.calvitra.nextgen.dto.GateSubmission;
import com.calvitra.nextgen.dto.KanbanBoardResponse;
import com.calvitra.nextgen.dto.KanbanOpportunity;
import com.calvitra.nextgen.exception.OpportunityNotFoundException;
import com.calvitra.nextgen.kanban.repository.KanbanRepository;
import com.calvitra.nextgen.kanban.repository.OpportunityKanbanRepository;
import com.calvitra.nextgen.kanbanstages.repository.StageQuestionsRepository;
import com.calvitra.nextgen.kanbanstages.service.StageMoveAuditService;
import com.calvitra.nextgen.repository.OpportunityRepository;
import com.calvitra.user.dto.UserSummary;
import com.calvitra.user.service.ActorField;

import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The generic KanbanService supplies the board read, position resolution, in-column and
 * cross-column moves, and gate handling. This subclass plugs in its repositories, actor field,
 * card query, access check and exception type through the overrides below.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class OpportunityKanbanService extends KanbanService<KanbanOpportunity, OpportunityNotFoundException> {

    /**
     * contextManagerService is not declared here; it comes from the base class.
     */
    private final OpportunityKanbanRepository opportunityKanbanRepository;
    private final StageQuestionsRepository stageQuestionsRepository;
    private final OpportunityRepository opportunityRepository;
    private final OpportunityOwnerRepository opportunityOwnerRepository;
    private final CurrencyService currencyService;
    private final ActivityLogService activityLogService;
    private final KanbanStageMoveNotifier kanbanStageMoveNotifier;

    @Override
    protected KanbanRepository getKanbanRepository() {
        return opportunityKanbanRepository;
    }

    @Override
    protected StageQuestionsRepository getStageQuestionsRepository() {
        return stageQuestionsRepository;
    }

    @Override
    protected List<ActorField<KanbanOpportunity>> actorFields() {
        // The trackedBy getter and setter pair the base class receives to replace the summary that
        // UserSummary.of built from the stored value.
        return List.of(ActorField.of(KanbanOpportunity::getTrackedBy, KanbanOpportunity::setTrackedBy));
    }

    @Override
    protected Map<Integer, List<KanbanOpportunity>> fetchCardsByColumn(List<Integer> columnIds, int workspaceId) {
        // Rows arrive sorted by rank and then id, so each column's list is in rank order. The
        // LinkedHashMap keeps columns in first-seen order, and a column with no cards gets no key.
        Map<Integer, List<KanbanOpportunity>> byColumn = new LinkedHashMap<>();
        for (OpportunityKanbanRepository.OpportunityCardRow row : opportunityKanbanRepository.findCardsInColumns(columnIds)) {
            ResolvedEstimate estimate = row.estimate();
            // The estimated value is null when there is no estimate or no amount; otherwise it is
            // converted to the workspace currency. toLocalDateTime drops the offset without
            // converting, keeping the wall-clock time as stored.
            byColumn.computeIfAbsent(row.columnId(), k -> new java.util.ArrayList<>()).add(KanbanOpportunity.builder()
                    .id(row.opportunityId())
                    .title(row.title())
                    .opportunitySource(row.source())
                    .agency(row.agency())
                    .businessAlignmentScore(row.businessAlignmentScore())
                    .estimatedValue(estimate == null || estimate.amount() == null ? null
                            : currencyService.toMonetaryAmount(estimate.amount(), estimate.currencyCode(), workspaceId))
                    .dueDate(row.dueDate() == null ? null : row.dueDate().toLocalDateTime())
                    .trackedBy(UserSummary.of(row.trackedBy()))
                    .build());
        }
        return byColumn;
    }

    @Override
    protected void validateEntityAccess(int entityId) throws OpportunityNotFoundException {
        // The lookup is scoped to the current workspace and includes archived rows. An opportunity
        // of another workspace is therefore reported as not found.
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        if (opportunityRepository.findByIdIncludingArchived(workspaceId, entityId) == null) {
            throw notFoundException("Opportunity " + entityId + " not found");
        }
    }

    @Override
    protected OpportunityNotFoundException notFoundException(String message) {
        return new OpportunityNotFoundException(message);
    }

    /** The current workspace's opportunity board with every card's assignees. */
    public KanbanBoardResponse<KanbanOpportunity> getKanbanColumnsWithOpportunities() throws SQLException {
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        KanbanBoardResponse<KanbanOpportunity> board = getBoard(workspaceId);
        // All cards are flattened so the owners are fetched in one query for every id instead of
        // one query per card.
        List<KanbanOpportunity> cards = board.columns().stream()
                .flatMap(column -> column.getItems().stream()).toList();
        Map<Integer, List<AssigneeDTO>> owners = opportunityOwnerRepository.getOwnersByEntityIds(
                cards.stream().map(KanbanOpportunity::getId).filter(Objects::nonNull).toList());
        // Cards with no owners get an empty list rather than null.
        cards.forEach(card -> card.setAssignees(owners.getOrDefault(card.getId(), List.of())));
        return board;
    }

    /**
     * Puts the opportunity at the end of the first column of the workspace's opportunity board,
     * unless it already is on the board or the workspace has no board.
     */
    @Transactional
    public void addOpportunityToKanbanBoardIfAbsent(int workspaceId, int opportunityId) {
        // Calling this again is harmless: an opportunity that already has a position row anywhere
        // is left where it is.
        if (opportunityKanbanRepository.isOnBoard(opportunityId)) {
            return;
        }
        Integer firstColumnId = opportunityKanbanRepository.getFirstColumnId(workspaceId);
        if (firstColumnId == null) {
            log.warn("Workspace {} has no opportunity board; opportunity {} not placed", workspaceId, opportunityId);
            return;
        }
        // Example: highest rank 4 gives 5; an empty column gives -1 + 1 = 0.
        int position = opportunityKanbanRepository.getHighestPositionInColumn(firstColumnId) + 1;
        opportunityKanbanRepository.addToColumn(opportunityId, firstColumnId, position);
    }

    /**
     * Moves the opportunity's card to the target column (null: its own) at the target index among
     * the cards the column shows (null: the end). A move to another column must pass the gates it
     * crosses, goes in the stage history and is told to the people on the card; every move that
     * changes something goes in the activity log.
     */
    @Transactional(rollbackFor = Exception.class)
    public void moveOpportunity(int opportunityId, Integer targetColumnId, Integer targetIndex, GateSubmission gate)
            throws OpportunityNotFoundException {
        Context context = contextManagerService.getContext();
        int workspaceId = context.getWorkspaceId();
        // The target is checked before the current position is read. A missing position row then
        // means the opportunity exists but has no card.
        validateMoveTarget(workspaceId, opportunityId, targetColumnId);
        Map<String, Object> positionData = opportunityKanbanRepository.getPosition(opportunityId);
        if (positionData == null) {
            throw notFoundException("Opportunity " + opportunityId + " is not on the board");
        }
        BoardPosition position = resolveBoardPosition(opportunityId, positionData, targetColumnId, targetIndex);
        // A move to the same place returns before any title lookup, gate check, notification or
        // activity log entry.
        if (position.unchanged()) {
            return;
        }
        String title = opportunityRepository.findByIdIncludingArchived(workspaceId, opportunityId).getTitle();
        StageMoveAuditService.RecordedMove recorded = null;
        // A reorder in the same column skips the gate, the stage history and the notification, so
        // recorded stays null.
        if (position.sameColumn()) {
            moveWithinColumn(opportunityId, position.currentColumnId(), targetIndex);
        } else {
            // The gate is applied before the card moves, so a refused gate throws first.
            // rollbackFor = Exception.class also rolls back checked exceptions such as
            // OpportunityNotFoundException.
            recorded = applyGate(workspaceId, opportunityId, position.currentColumnId(), targetColumnId, gate);
            moveToNewColumn(opportunityId, position.currentColumnId(), targetColumnId, targetIndex);
            // The notification uses the overall from and to stage names recorded by applyGate, and
            // the known title so the notifier need not look it up.
            kanbanStageMoveNotifier.notifyStageMove(workspaceId, EntityType.OPPORTUNITY, opportunityId, title,
                    recorded.overallFromStage(), recorded.overallToStage(), context.getUsername());
        }
        ActivityEvent.Builder event = ActivityEvent.builder().actor(context.getUsername()).workspace(workspaceId)
                .area(Area.BD_CAPTURE).subArea(SubArea.KANBAN).action(ActionType.UPDATE)
                .entity(ActivityEntityType.OPPORTUNITY, opportunityId);
        // Receives recorded, which is null for a reorder, together with both a stage-change and a
        // reorder description.
        applyStageChangeDescription(event, recorded, title,
                ActivityEventDescription.BD_CAPTURE_OPPORTUNITY_TRACKING_KANBAN_STAGE_CHANGE,
                ActivityEventDescription.BD_CAPTURE_OPPORTUNITY_TRACKING_KANBAN_REORDER);
        // The entry is written inside the transaction, so a failure here also undoes the move.
        activityLogService.record(event.build());
    }
}
