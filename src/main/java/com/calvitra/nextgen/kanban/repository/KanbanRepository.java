/*
 * Reads and reorders one kind of kanban board per workspace through jOOQ, with each subclass
 * choosing the board type and the table that holds entity positions. Every board query matches
 * both the workspace id and the name of getBoardType(). Column lists, gate mode, board id and
 * per-column question metadata are read directly. Reordering computes a full sequence of
 * contiguous positions, lifts the column's current positions out of range, and then writes the new
 * values in one update.
 */
package com.calvitra.nextgen.kanban.repository;

import static com.calvitra.documentstore.db.Tables.KANBAN_BOARDS;
import static com.calvitra.documentstore.db.tables.KanbanColumns.KANBAN_COLUMNS;
import static com.calvitra.nextgen.util.EnumParseUtils.parse;

import com.calvitra.documentstore.db.tables.pojos.KanbanBoards;
import com.calvitra.documentstore.db.tables.pojos.KanbanColumns;
import com.calvitra.nextgen.enums.BoardType;
import com.calvitra.nextgen.enums.GateMode;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.Table;
import org.jooq.impl.DSL;

public abstract class KanbanRepository {

    protected final DSLContext dslContext;

    protected KanbanRepository(DSLContext dslContext) {
        this.dslContext = dslContext;
    }

    /**
     * The enum name is compared with the BOARD_TYPE column, so subclasses returning different
     * types see separate boards in the same workspace.
     */
    public abstract BoardType getBoardType();

    public List<KanbanColumns> getKanbanColumnsByWorkspaceId(int workspaceId) {
        List<KanbanBoards> boards = dslContext.selectFrom(KANBAN_BOARDS)
                .where(KANBAN_BOARDS.WORKSPACE_ID.eq(workspaceId))
                .and(KANBAN_BOARDS.BOARD_TYPE.eq(getBoardType().name()))
                .fetchInto(KanbanBoards.class);

        // With no matching board the result is an empty list. With several, only the first row
        // fetched is used, and the query does not fix which row that is.
        if (boards.isEmpty()) {
            return new ArrayList<>();
        }

        return dslContext.selectFrom(KANBAN_COLUMNS)
                .where(KANBAN_COLUMNS.BOARD_ID.eq(boards.get(0).getId()))
                .orderBy(KANBAN_COLUMNS.POSITION)
                .fetchInto(KanbanColumns.class);
    }

    public GateMode getGateMode(int workspaceId) {
        // jOOQ's fetchOneInto gives null when no board matches and throws when more than one row
        // matches.
        String mode = dslContext.select(KANBAN_BOARDS.GATE_MODE)
                .from(KANBAN_BOARDS)
                .where(KANBAN_BOARDS.WORKSPACE_ID.eq(workspaceId))
                .and(KANBAN_BOARDS.BOARD_TYPE.eq(getBoardType().name()))
                .fetchOneInto(String.class);
        // Falls back to SOFT_GATE whenever parse returns an empty Optional.
        return parse(GateMode.class, mode).orElse(GateMode.SOFT_GATE);
    }

    /**
     * Null when the workspace has no board of this type.
     */
    public Integer getBoardId(int workspaceId) {
        return dslContext.select(KANBAN_BOARDS.ID)
                .from(KANBAN_BOARDS)
                .where(KANBAN_BOARDS.WORKSPACE_ID.eq(workspaceId))
                .and(KANBAN_BOARDS.BOARD_TYPE.eq(getBoardType().name()))
                .fetchOneInto(Integer.class);
    }

    public abstract Map<String, Object> getPosition(int entityId);

    public abstract int getHighestPositionInColumn(int columnId);

    public abstract void addToColumn(int entityId, int columnId, int position);

    public abstract void removeFromColumn(int entityId);

    public record ColumnQuestionMeta(String updatedBy, LocalDateTime updatedAt) {}

    public Map<Integer, ColumnQuestionMeta> getColumnQuestionMeta(int workspaceId) {
        // Covers the columns of every matching board, keyed by column id.
        return dslContext.select(KANBAN_COLUMNS.ID, KANBAN_COLUMNS.QUESTIONS_UPDATED_BY, KANBAN_COLUMNS.QUESTIONS_UPDATED_AT)
                .from(KANBAN_COLUMNS)
                .join(KANBAN_BOARDS).on(KANBAN_COLUMNS.BOARD_ID.eq(KANBAN_BOARDS.ID))
                .where(KANBAN_BOARDS.WORKSPACE_ID.eq(workspaceId))
                .and(KANBAN_BOARDS.BOARD_TYPE.eq(getBoardType().name()))
                .fetchMap(KANBAN_COLUMNS.ID, r -> new ColumnQuestionMeta(
                        r.get(KANBAN_COLUMNS.QUESTIONS_UPDATED_BY),
                        r.get(KANBAN_COLUMNS.QUESTIONS_UPDATED_AT)));
    }

    protected abstract PositionTable positionTable();

    public abstract List<Integer> getVisibleEntityIdsInColumn(int columnId);

    /**
     * New positions run from 0 upward, and lifting old ones by this amount keeps the two ranges
     * apart during the rewrite.
     */
    private static final int REORDER_OFFSET = 10_000;

    /**
     * Names the subclass's table and its entity, column and position fields so the shared reorder
     * SQL can run against any entity table.
     */
    protected record PositionTable(Table<?> table, Field<Integer> entityId, Field<Integer> columnId, Field<Integer> position) {}

    public void setVisibleColumnOrder(int columnId, List<Integer> orderedEntityIds) {
        // Example: the column holds A at 0, B at 1 and C at 2, and the ordered list is C, A. This
        // gives C=0, A=1, B=2.
        Map<Integer, Integer> positionByEntityId = contiguousPositions(columnId, orderedEntityIds);
        // Empty only when the list is empty and the column has no rows.
        if (positionByEntityId.isEmpty()) {
            return;
        }
        PositionTable target = positionTable();
        // Must run before the update below, since it shifts every row in the column, including
        // rows not being reordered.
        liftColumnOutOfTheWayOfTheNewPositions(target, columnId);
        // This is one UPDATE whose CASE on entity id picks each row's new position. Ids from the
        // list with no row in this column match nothing here, but they still took a position
        // number.
        dslContext.update(target.table())
                .set(target.position(), DSL.choose(target.entityId())
                        .mapValues(positionByEntityId))
                .where(target.columnId().eq(columnId))
                .and(target.entityId().in(positionByEntityId.keySet()))
                .execute();
    }

    // Shifts every position in the column by REORDER_OFFSET before the new positions are written.
    private void liftColumnOutOfTheWayOfTheNewPositions(PositionTable target, int columnId) {
        dslContext.update(target.table())
                .set(target.position(), target.position().plus(REORDER_OFFSET))
                .where(target.columnId().eq(columnId))
                .execute();
    }

    private Map<Integer, Integer> contiguousPositions(int columnId, List<Integer> orderedEntityIds) {
        // Entity ids passed in take the first positions. Other rows in the column follow in their
        // current order.
        Set<Integer> ordered = new HashSet<>(orderedEntityIds);
        List<Integer> everyRowInOrder = new ArrayList<>(orderedEntityIds);
        allEntityIdsInColumn(columnId).stream()
                .filter(entityId -> !ordered.contains(entityId))
                .forEach(everyRowInOrder::add);
        Map<Integer, Integer> positionByEntityId = new LinkedHashMap<>();
        // A duplicated id keeps its last index, leaving a gap at its earlier index.
        for (int position = 0; position < everyRowInOrder.size(); position++) {
            positionByEntityId.put(everyRowInOrder.get(position), position);
        }
        return positionByEntityId;
    }

    private List<Integer> allEntityIdsInColumn(int columnId) {
        PositionTable target = positionTable();
        // Ascending order keeps rows that were not in the list in their existing relative order.
        return dslContext.select(target.entityId())
                .from(target.table())
                .where(target.columnId().eq(columnId))
                .orderBy(target.position().asc())
                .fetchInto(Integer.class);
    }

}
