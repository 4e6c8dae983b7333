/*
 * Provides the shared board logic for any entity type that can be shown as cards on a kanban
 * board, leaving rows, cards, questions and access checks to a subclass's repository and hooks.
 * Board reads load the workspace's columns, fill them with cards, resolve actor fields once across
 * all cards, then attach gate questions, last-editor metadata and a terminal flag. Gated moves
 * order the columns by position, work out direction and every adjacent gate crossed, validate the
 * submission and record an audit entry. Row moves then rewrite visible ranks, counting indexes
 * only over the cards the board actually displays.
 */
package com.calvitra.nextgen.kanban.service;

import com.calvitra.activitylog.dto.ActivityEvent;
import com.calvitra.activitylog.dto.ActivityGateMetadata;
import com.calvitra.activitylog.enums.ActivityEventDescription;
import com.calvitra.activitylog.util.ActivityGateMetadataUtils;
import com.calvitra.common.ContextManagerService;
import com.calvitra.documentstore.db.tables.pojos.KanbanColumns;
import com.calvitra.nextgen.dto.GateSubmission;
import com.calvitra.nextgen.dto.KanbanBoardResponse;
import com.calvitra.nextgen.dto.KanbanColumn;
import com.calvitra.nextgen.enums.MoveDirection;
import com.calvitra.nextgen.kanban.dto.CrossedGate;
import com.calvitra.nextgen.kanban.repository.KanbanRepository;
import com.calvitra.nextgen.kanbanstages.dto.StageQuestion;
import com.calvitra.nextgen.kanbanstages.repository.StageQuestionsRepository;
import com.calvitra.nextgen.kanbanstages.service.StageMoveAuditService;
import com.calvitra.user.service.ActorEnricher;
import com.calvitra.user.service.ActorField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Shared shell for board-capable entities (e.g. proposal).
 *
 * <p>Row operations go through the {@link #getKanbanRepository() repository}
 * seam; building cards for a board lives in the subclass, which knows its entity.
 */
public abstract class KanbanService<T, E extends Exception> {

    @Autowired
    protected ContextManagerService contextManagerService;

    @Autowired
    protected GateValidator gateValidator;

    @Autowired
    protected StageMoveAuditService stageMoveAuditService;

    @Autowired
    protected ActorEnricher actorEnricher;

    /** Card fields carrying a user to resolve; none by default. */
    protected List<ActorField<T>> actorFields() {
        // Subclasses override this to name card fields whose users the enricher should fill in;
        // the empty default makes enrichment a no-op.
        return List.of();
    }

    /** The per-entity row seam the shared algorithms operate through. */
    protected abstract KanbanRepository getKanbanRepository();

    /** The question seam, for implementations that use gates. */
    protected abstract StageQuestionsRepository getStageQuestionsRepository();

    /** Cards keyed by column id, for the given columns of the workspace's board. */
    protected abstract Map<Integer, List<T>> fetchCardsByColumn(List<Integer> columnIds, int workspaceId);

    /**
     * Returns null when no column has the id, so callers must handle an unknown column.
     */
    protected String findColumnName(List<KanbanColumns> columns, int columnId) {
        return columns.stream()
                .filter(c -> c.getId() == columnId)
                .findFirst()
                .map(KanbanColumns::getName)
                .orElse(null);
    }

    protected String currentUsername() {
        // Reads the username from the current request context; it feeds the audit record of a
        // gated move.
        return contextManagerService.getContext().getUsername();
    }

    /**
     * Entity-specific access check any entity must supply before its row operations.
     */
    protected abstract void validateEntityAccess(int entityId) throws E;

    protected abstract E notFoundException(String message);

    /**
     * The entity must be accessible and the target column, if given, must belong
     * to the workspace's own board.
     */
    protected void validateMoveTarget(int workspaceId, int entityId, Integer targetColumnId) throws E {
        // The entity check runs first, so an inaccessible entity fails with the subclass's
        // exception before any column lookup.
        validateEntityAccess(entityId);
        if (targetColumnId != null) {
            // The column must appear in this workspace's own board; a column id from another
            // workspace is reported as not found instead of being moved into.
            boolean columnOnOwnBoard = getKanbanRepository().getKanbanColumnsByWorkspaceId(workspaceId).stream()
                    .anyMatch(column -> column.getId().equals(targetColumnId));
            if (!columnOnOwnBoard) {
                throw notFoundException("Column not found on this workspace's board");
            }
        }
    }

    public KanbanBoardResponse<T> getBoard(int workspaceId) {
        // Cards are loaded first, then gate data is laid over the same column objects, and the
        // gate mode is read separately for the response.
        var columns = getKanbanColumnsWithItems(workspaceId);
        applyGateData(workspaceId, columns);
        var gateMode = getKanbanRepository().getGateMode(workspaceId);
        return new KanbanBoardResponse<>(gateMode, columns);
    }

    /**
     * Adds gate ingredients (that column's questions, who last saved them, and the
     * terminal flag) to every column already built.
     */
    private void applyGateData(int workspaceId, List<KanbanColumn<T>> columns) {
        if (columns.isEmpty()) {
            // With no columns there is nothing to decorate, and skipping also avoids the board id
            // and question lookups.
            return;
        }
        var boardId = getKanbanRepository().getBoardId(workspaceId);
        // With no board id every column gets an empty question list instead of a repository call.
        var questionsByColumn = boardId == null ? Map.<Integer, List<StageQuestion>>of()
                : getStageQuestionsRepository().findByBoardId(boardId, workspaceId);
        var meta = getKanbanRepository().getColumnQuestionMeta(workspaceId);
        // The highest position marks the terminal column; columns sharing that position are all
        // flagged terminal.
        int maxPosition = columns.stream().mapToInt(KanbanColumn::getPosition).max().orElse(0);
        for (KanbanColumn<T> column : columns) {
            column.setQuestions(questionsByColumn.getOrDefault(column.getId(), List.of()));
            var m = meta.get(column.getId());
            if (m != null) {
                column.setQuestionsUpdatedBy(m.updatedBy());
                column.setQuestionsUpdatedAt(m.updatedAt());
            }
            column.setTerminal(column.getPosition() == maxPosition);
        }
    }

    public List<KanbanColumn<T>> getKanbanColumnsWithItems(int workspaceId) {
        List<KanbanColumns> columns = getKanbanRepository().getKanbanColumnsByWorkspaceId(workspaceId);
        if (columns.isEmpty()) {
            return Collections.emptyList();
        }

        // Column ids are gathered once so the subclass can load all cards in one call rather than
        // per column.
        List<Integer> columnIds = columns.stream().map(KanbanColumns::getId).toList();
        var itemsByColumn = fetchCardsByColumn(columnIds, workspaceId);
        // One resolve over the cards of all columns.
        actorEnricher.enrich(itemsByColumn.values().stream().flatMap(Collection::stream).toList(), actorFields());
        // Columns with no entry in the card map get an empty list, never null.
        return toColumns(columns, itemsByColumn);
    }

    /**
     * Every column of the workspace's board with its gate data, sorted by
     * position; no cards.
     */
    private List<KanbanColumn<T>> orderedGateColumns(int workspaceId) {
        // Built with no cards because gate resolution needs only ids, titles, positions and
        // questions.
        var columns = toColumns(getKanbanRepository().getKanbanColumnsByWorkspaceId(workspaceId), Map.of());
        applyGateData(workspaceId, columns);
        return columns.stream().sorted(Comparator.comparingInt(KanbanColumn::getPosition)).toList();
    }

    private List<KanbanColumn<T>> toColumns(List<KanbanColumns> columns, Map<Integer, List<T>> itemsByColumn) {
        return columns.stream()
                .map(column -> KanbanColumn.<T>builder()
                        .id(column.getId())
                        .title(column.getName())
                        .position(column.getPosition())
                        .color(column.getColor())
                        .items(itemsByColumn.getOrDefault(column.getId(), new ArrayList<>()))
                        .build())
                .toList();
    }

    /** Validates a gated move server-side and writes its audit record. */
    protected StageMoveAuditService.RecordedMove applyGate(int workspaceId, long entityId, int currentColumnId,
            int targetColumnId, GateSubmission gate) {
        // Example: columns at positions 1, 2, 3 and a move from the first to the third give
        // indexes 0 and 2, direction FORWARD, and two crossed gates.
        var ordered = orderedGateColumns(workspaceId);
        int currentIndex = indexOfColumn(ordered, currentColumnId);
        int targetIndex = indexOfColumn(ordered, targetColumnId);
        // A move to the same column yields equal indexes, so it counts as BACKWARD with no crossed
        // gates.
        var direction = targetIndex > currentIndex ? MoveDirection.FORWARD : MoveDirection.BACKWARD;
        var crossed = resolveCrossedGates(ordered, currentIndex, targetIndex);
        var mode = getKanbanRepository().getGateMode(workspaceId);
        gateValidator.validate(mode, direction, crossed, gate);
        // The audit record is written only after validation passes, since a failing validate call
        // prevents this line from running.
        return stageMoveAuditService.recordMove(new StageMoveAuditService.MoveContext(
                workspaceId,
                getKanbanRepository().getBoardType(),
                entityId,
                currentUsername(),
                direction,
                mode,
                crossed,
                gate));
    }

    /**
     * Where an entity currently sits on the board and whether a requested
     * position equals it.
     */
    protected record BoardPosition(Integer currentColumnId, boolean sameColumn, boolean samePosition) {
        boolean unchanged() {
            // True only when both the column and the index are unchanged, letting callers skip a
            // move that does nothing.
            return sameColumn && samePosition;
        }
    }

    protected BoardPosition resolveBoardPosition(int entityId, Map<String, Object> positionData,
            Integer targetColumnId, Integer targetIndex) {
        // The column id is read as a Number because the map comes from a generic fetch and the
        // concrete numeric type is not fixed.
        Integer currentColumnId = ((Number) positionData.get("column_id")).intValue();
        // indexOf gives -1 when the entity is hidden from its column's visible list, so any given
        // target index then counts as a change.
        int currentIndex = getKanbanRepository().getVisibleEntityIdsInColumn(currentColumnId).indexOf(entityId);
        // A null target column or index means "keep the current one", so it counts as the same.
        boolean sameColumn = targetColumnId == null || targetColumnId.intValue() == currentColumnId.intValue();
        boolean samePosition = targetIndex == null || targetIndex == currentIndex;
        return new BoardPosition(currentColumnId, sameColumn, samePosition);
    }

    /**
     * Renders a recorded move onto the activity event: crossed gates become the
     * header line (the overall stage pair) and the itemized metadata summary, or
     * a reorder line when nothing was crossed.
     */
    protected static void applyStageChangeDescription(ActivityEvent.Builder eventBuilder,
            StageMoveAuditService.RecordedMove recorded, String entityTitle,
            ActivityEventDescription stageChange, ActivityEventDescription reorder) {
        // A null record or one with no crossed gates is written as a plain reorder under the
        // entity title.
        if (recorded != null && !recorded.gates().isEmpty()) {
            String description = stageChange.format(recorded.overallFromStage(), recorded.overallToStage());
            eventBuilder.description(description).metadata(ActivityGateMetadataUtils.of(
                    description, entityTitle, recorded.moveGroupId(), toMetadataGates(recorded)));
        } else {
            eventBuilder.describedAs(reorder, entityTitle);
        }
    }

    /**
     * {@link StageMoveAuditService.RecordedMove#gates()} is the in-process shape (enums and all);
     * {@link ActivityGateMetadata} is the stored shape on activity-log rows —
     * this maps one onto the other.
     */
    private static List<ActivityGateMetadata.Gate> toMetadataGates(StageMoveAuditService.RecordedMove recorded) {
        // Each gate's outcome enum is stored by name, and responses keep only question text and
        // answer.
        return recorded.gates().stream()
                .map(gate -> new ActivityGateMetadata.Gate(
                        gate.fromStage(),
                        gate.toStage(),
                        gate.outcome().name(),
                        gate.skipNote(),
                        gate.responses().stream()
                                .map(response -> new ActivityGateMetadata.Response(
                                        response.questionText(), response.answer()))
                                .toList()))
                .toList();
    }

    private int indexOfColumn(List<KanbanColumn<T>> ordered, int columnId) {
        for (int i = 0; i < ordered.size(); i++) {
            if (ordered.get(i).getId() == columnId) {
                return i;
            }
        }
        // Reached only when the column id is missing from the ordered board, which cannot happen
        // for a target that passed validateMoveTarget.
        throw new IllegalStateException("Column " + columnId + " not found on this workspace's board");
    }

    private List<CrossedGate> resolveCrossedGates(List<KanbanColumn<T>> ordered,
            int currentIndex, int targetIndex) {
        // Gates are always listed in ascending board order whatever the direction; moving from
        // index 3 back to 1 yields the 1→2 and 2→3 gates, each carrying its from-column's
        // questions.
        int lo = Math.min(currentIndex, targetIndex);
        int hi = Math.max(currentIndex, targetIndex);
        var gates = new ArrayList<CrossedGate>();
        for (int i = lo; i < hi; i++) {
            var from = ordered.get(i);
            var to = ordered.get(i + 1);
            gates.add(new CrossedGate(from.getId(), from.getTitle(), to.getTitle(), from.getQuestions()));
        }
        return gates;
    }

    /**
     * Row-shaped moves: reorder within a column, or push one row across columns.
     * targetIndex counts the rows the board shows in the column.
     */
    protected void moveToNewColumn(int entityId, int currentColumnId, int targetColumnId, Integer targetIndex) {
        KanbanRepository repo = getKanbanRepository();

        // What the board shows is what the client counted when it picked the index.
        List<Integer> targetOrder = new ArrayList<>(repo.getVisibleEntityIdsInColumn(targetColumnId));
        int insertAt = insertionIndex(targetIndex, targetOrder.size());

        // Removing the old row first leaves the entity with a single position row, which
        // getPosition reads back with a single-row fetch.
        repo.removeFromColumn(entityId);
        // Strictly above every existing rank in the target column, hidden rows included.
        int newPosition = repo.getHighestPositionInColumn(targetColumnId) + 1;
        // The new rank only places the row in the column; the following reorder sets its final
        // place among the visible cards.
        repo.addToColumn(entityId, targetColumnId, newPosition);

        // Example: visible target cards [7, 9] and index 1 give [7, entity, 9].
        targetOrder.add(insertAt, entityId);
        repo.setVisibleColumnOrder(targetColumnId, targetOrder);

        // The source column is rewritten from what is left in it, so its ranks are reassigned
        // after the departure.
        repo.setVisibleColumnOrder(currentColumnId, repo.getVisibleEntityIdsInColumn(currentColumnId));
    }

    /** See {@link #moveToNewColumn}. */
    protected void moveWithinColumn(int entityId, int columnId, Integer targetIndex) {
        KanbanRepository repo = getKanbanRepository();
        List<Integer> order = new ArrayList<>(repo.getVisibleEntityIdsInColumn(columnId));
        // Removed first so the index counts the other cards; moving from index 0 to 2 in [a, b, c]
        // gives [b, c, a].
        order.remove(Integer.valueOf(entityId));
        int insertAt = insertionIndex(targetIndex, order.size());
        order.add(insertAt, entityId);
        repo.setVisibleColumnOrder(columnId, order);
    }

    /**
     * Null appends to the end; an out-of-range index is clamped, so -3 becomes 0 and 10 with 4
     * slots becomes 4.
     */
    private static int insertionIndex(Integer targetIndex, int slotsAvailable) {
        if (targetIndex == null) {
            return slotsAvailable;
        }
        return Math.max(0, Math.min(targetIndex, slotsAvailable));
    }

}
