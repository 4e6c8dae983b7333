/*
 * The proposal board and list: reads the workspace's columns with their proposal cards (buyer,
 * estimate in the workspace currency, due date, starter and assignees) and the sorted proposal
 * list, fills in the people shown on list rows and moves cards on the board.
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
import com.calvitra.nextgen.assignee.repository.ProposalOwnerRepository;
import com.calvitra.nextgen.domain.ResolvedEstimate;
import com.calvitra.nextgen.dto.GateSubmission;
import com.calvitra.nextgen.dto.KanbanBoardResponse;
import com.calvitra.nextgen.dto.KanbanProposal;
import com.calvitra.nextgen.dto.KanbanProposalRow;
import com.calvitra.nextgen.dto.ProposalDetailsDTO;
import com.calvitra.nextgen.dto.ProposalDetailsEbuyDTO;
import com.calvitra.nextgen.dto.ProposalDetailsManualDTO;
import com.calvitra.nextgen.dto.ProposalDetailsSamGovDTO;
import com.calvitra.nextgen.dto.ProposalListItem;
import com.calvitra.nextgen.exception.ProposalNotFoundException;
import com.calvitra.nextgen.kanban.repository.KanbanRepository;
import com.calvitra.nextgen.kanban.repository.ProposalKanbanRepository;
import com.calvitra.nextgen.kanbanstages.repository.StageQuestionsRepository;
import com.calvitra.nextgen.kanbanstages.service.StageMoveAuditService;
import com.calvitra.nextgen.repository.ProposalRepository;
import com.calvitra.user.dto.UserSummary;
import com.calvitra.user.service.ActorField;

import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Fills in the proposal-specific hooks of the generic KanbanService: repositories, card loading,
 * access check and the not-found exception. It then adds assignee loading for the board and the
 * list rows, the two list reads and the card move.
 */
@Service
@RequiredArgsConstructor
public class ProposalKanbanService extends KanbanService<KanbanProposal, ProposalNotFoundException> {

    /**
     * Returned to the base class as the board repository, and also read directly in moveProposal
     * for the card's current position.
     */
    private final ProposalKanbanRepository proposalKanbanRepository;
    private final StageQuestionsRepository stageQuestionsRepository;
    private final ProposalRepository proposalRepository;
    /**
     * Assignees for board cards and list rows both come from this repository, in one batched query
     * keyed by proposal id.
     */
    private final ProposalOwnerRepository proposalOwnerRepository;
    /**
     * Converts each card's estimate into an amount in the workspace's currency; it needs the
     * workspace id for that.
     */
    private final CurrencyService currencyService;
    private final ActivityLogService activityLogService;
    private final KanbanStageMoveNotifier kanbanStageMoveNotifier;

    @Override
    protected KanbanRepository getKanbanRepository() {
        return proposalKanbanRepository;
    }

    @Override
    protected StageQuestionsRepository getStageQuestionsRepository() {
        return stageQuestionsRepository;
    }

    /**
     * Only the card's starter is handed to the base class as a user field to resolve; assignees
     * are filled separately in getKanbanColumnsWithProposals.
     */
    @Override
    protected List<ActorField<KanbanProposal>> actorFields() {
        return List.of(ActorField.of(KanbanProposal::getStartedBy, KanbanProposal::setStartedBy));
    }

    /**
     * Groups cards by column in the order the rows arrive; the LinkedHashMap keeps columns in
     * first-seen order, and a column with no proposals gets no key. Example: rows for columns 7,
     * 7, 3 give {7: [a, b], 3: [c]}.
     */
    @Override
    protected Map<Integer, List<KanbanProposal>> fetchCardsByColumn(List<Integer> columnIds, int workspaceId) {
        Map<Integer, List<KanbanProposal>> byColumn = new LinkedHashMap<>();
        for (KanbanProposalRow row : proposalRepository.getProposalOpportunitiesInKanbanColumns(columnIds)) {
            // ResolvedEstimate decides between the source estimate and the stored estimate, each
            // with its own currency; the card only uses the resulting amount and currency code.
            ResolvedEstimate estimate = ResolvedEstimate.of(row.getSourceEstimatedValue(),
                    row.getSourceEstimatedValueCurrency(), row.getEstimatedValue(), row.getEstimatedValueCurrency());
            ProposalDetailsDTO details = row.getProposalDetailsDTO();
            // computeIfAbsent creates the column's list on its first card, so later rows for the
            // same column append in row order.
            byColumn.computeIfAbsent(row.getColumn_id(), k -> new ArrayList<>()).add(KanbanProposal.builder()
                    .id(row.getProposal_id())
                    .opportunityId(row.getOpportunityId())
                    .title(row.getTitle())
                    .departmentAgency(departmentAgency(details))
                    .dueDate(dueDate(details))
                    .estimatedValue(estimate.amount() == null ? null
                            : currencyService.toMonetaryAmount(estimate.amount(), estimate.currencyCode(), workspaceId))
                    .startedBy(UserSummary.of(row.getStartedBy()))
                    .build());
        }
        return byColumn;
    }

    /**
     * The buyer text depends on the details subtype: the department agency for SAM.gov and eBuy,
     * the customer for manual entries. Null details, or any other subtype, give null, because
     * instanceof is false for null.
     */
    private static String departmentAgency(ProposalDetailsDTO details) {
        if (details instanceof ProposalDetailsSamGovDTO samGov) {
            return samGov.getDepartmentAgency();
        }
        if (details instanceof ProposalDetailsEbuyDTO ebuy) {
            return ebuy.getDepartmentAgency();
        }
        if (details instanceof ProposalDetailsManualDTO manual) {
            return manual.getCustomer();
        }
        return null;
    }

    /**
     * Picks the due date by subtype in the same way as departmentAgency. The eBuy date is
     * converted with toLocalDateTime, with null kept as null; null details or an unknown subtype
     * give null.
     */
    private static LocalDateTime dueDate(ProposalDetailsDTO details) {
        if (details instanceof ProposalDetailsSamGovDTO samGov) {
            return samGov.getResponseDeadline();
        }
        if (details instanceof ProposalDetailsEbuyDTO ebuy) {
            return ebuy.getDueDate() == null ? null : ebuy.getDueDate().toLocalDateTime();
        }
        if (details instanceof ProposalDetailsManualDTO manual) {
            return manual.getDueDate();
        }
        return null;
    }

    /**
     * The lookup is scoped to the current workspace and includes archived proposals. A proposal
     * that is absent, or belongs to another workspace, raises ProposalNotFoundException.
     */
    @Override
    protected void validateEntityAccess(int entityId) throws ProposalNotFoundException {
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        if (proposalRepository.findByIdIncludingArchived(workspaceId, entityId) == null) {
            throw notFoundException("Proposal " + entityId + " not found");
        }
    }

    @Override
    protected ProposalNotFoundException notFoundException(String message) {
        return new ProposalNotFoundException(message);
    }

    /** The current workspace's proposal board with every card's assignees. */
    public KanbanBoardResponse<KanbanProposal> getKanbanColumnsWithProposals() throws SQLException {
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        KanbanBoardResponse<KanbanProposal> board = getBoard(workspaceId);
        // Flattens every column's cards into one list, so all owners can be read in a single query
        // rather than one query per card.
        List<KanbanProposal> cards = board.columns().stream().flatMap(column -> column.getItems().stream()).toList();
        // Null ids are dropped before the batch lookup, so the query only receives real proposal
        // ids.
        Map<Integer, List<AssigneeDTO>> owners = proposalOwnerRepository.getOwnersByEntityIds(
                cards.stream().map(KanbanProposal::getId).filter(Objects::nonNull).toList());
        // A card with no owners gets an empty list, not null. Cards are changed in place, so the
        // board returned below already carries the assignees.
        cards.forEach(card -> card.setAssignees(owners.getOrDefault(card.getId(), List.of())));
        return board;
    }

    /** The current workspace's live proposals, sorted on the given column and direction. */
    public List<ProposalListItem> getProposalsForListView(String sortColumn, String sortDirection) {
        // The workspace comes from the request context here; the overload below takes it
        // explicitly, together with an optional row limit.
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        return proposalRepository.getProposalsForListView(workspaceId, sortColumn, sortDirection);
    }

    /** At most limit live proposals of the workspace (all when null), sorted. */
    public List<ProposalListItem> getProposalsForListView(String sortColumn, String sortDirection, int workspaceId,
                                                          Integer limit) {
        return proposalRepository.getProposalsForListView(workspaceId, sortColumn, sortDirection, limit);
    }

    /** Resolves the starter of each row to a full user summary. */
    public void enrichWithActors(List<ProposalListItem> items) {
        // Replaces each row's starter with the resolved user summary through the shared actor
        // enricher.
        actorEnricher.enrich(items, List.of(ActorField.of(ProposalListItem::getStartedBy, ProposalListItem::setStartedBy)));
    }

    /** Sets each row's assignees, read for all rows in one query. */
    public void enrichWithAssignees(List<ProposalListItem> items) throws SQLException {
        // Null or empty input returns at once and skips the owners query.
        if (items == null || items.isEmpty()) {
            return;
        }
        // As on the board, rows with a null id are left out of the lookup and end up with an empty
        // assignee list.
        Map<Integer, List<AssigneeDTO>> owners = proposalOwnerRepository.getOwnersByEntityIds(
                items.stream().map(ProposalListItem::getId).filter(Objects::nonNull).toList());
        items.forEach(item -> item.setAssignees(owners.getOrDefault(item.getId(), List.of())));
    }

    /**
     * Moves the proposal's card to the target column (null: its own) at the target index among
     * the cards the column shows (null: the end). A move to another column must pass the gates it
     * crosses, makes the new stage the proposal's status, goes in the stage history and is told to
     * the people on the card; every move that changes something goes in the activity log.
     */
    @Transactional(rollbackFor = Exception.class)
    public void moveProposal(int proposalId, Integer targetColumnId, Integer targetIndex, GateSubmission gate)
            throws ProposalNotFoundException {
        // The context is read once; its username is the actor both in the stage-move notification
        // and in the activity event.
        Context context = contextManagerService.getContext();
        int workspaceId = context.getWorkspaceId();
        validateMoveTarget(workspaceId, proposalId, targetColumnId);
        Map<String, Object> positionData = proposalKanbanRepository.getPosition(proposalId);
        // A proposal that exists but has no stored board position is reported as not found, and
        // nothing is written.
        if (positionData == null) {
            throw notFoundException("Proposal " + proposalId + " is not on the board");
        }
        BoardPosition position = resolveBoardPosition(proposalId, positionData, targetColumnId, targetIndex);
        // A move to the card's current place returns before any write, notification or activity
        // log entry.
        if (position.unchanged()) {
            return;
        }
        // The title is read only for a real move, and is used in the notification and the activity
        // description.
        String title = proposalRepository.findByIdIncludingArchived(workspaceId, proposalId).getTitle();
        StageMoveAuditService.RecordedMove recorded = null;
        // A same-column move is only a reorder: no gate, no status change, no notification, and
        // recorded stays null.
        if (position.sameColumn()) {
            moveWithinColumn(proposalId, position.currentColumnId(), targetIndex);
        } else {
            // The gate runs before any position is written. Because of rollbackFor =
            // Exception.class, an exception here or in any later step, checked ones included,
            // rolls back every write of this move.
            recorded = applyGate(workspaceId, proposalId, position.currentColumnId(), targetColumnId, gate);
            moveToNewColumn(proposalId, position.currentColumnId(), targetColumnId, targetIndex);
            // The proposal's status becomes the overall target stage reported by the recorded
            // move, not the raw column id.
            proposalRepository.updateStatus(proposalId, workspaceId, recorded.overallToStage());
            kanbanStageMoveNotifier.notifyStageMove(workspaceId, EntityType.PROPOSAL, proposalId, title,
                    recorded.overallFromStage(), recorded.overallToStage(), context.getUsername());
        }
        // Both kinds of move build the same event; only its description differs.
        ActivityEvent.Builder event = ActivityEvent.builder().actor(context.getUsername()).workspace(workspaceId)
                .area(Area.PROPOSALS).subArea(SubArea.KANBAN).action(ActionType.UPDATE)
                .entity(ActivityEntityType.PROPOSAL, proposalId);
        // Gets the recorded move, which is null for a reorder, together with both description
        // choices, and sets the event's description from them.
        applyStageChangeDescription(event, recorded, title, ActivityEventDescription.PROPOSALS_KANBAN_STAGE_CHANGE,
                ActivityEventDescription.PROPOSALS_KANBAN_REORDER);
        activityLogService.record(event.build());
    }
}
