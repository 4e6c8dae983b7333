/*
 * Opportunity-board implementation of StagesRepository. Every query reads
 * OPPORTUNITY_KANBAN_POSITION joined to KANBAN_COLUMNS, which confines it to one board, or also
 * joins KANBAN_BOARDS to confine it to one workspace. It supplies the board type, a stage factory,
 * card counts per column and the ids held in a column. It can also move every opportunity in one
 * column to the end of another, where POSITION orders the cards within a column.
 */
package com.calvitra.nextgen.kanbanstages.repository;

import static com.calvitra.documentstore.db.tables.KanbanBoards.KANBAN_BOARDS;
import static com.calvitra.documentstore.db.tables.KanbanColumns.KANBAN_COLUMNS;
import static com.calvitra.documentstore.db.tables.OpportunityKanbanPosition.OPPORTUNITY_KANBAN_POSITION;

import com.calvitra.nextgen.enums.BoardType;
import com.calvitra.nextgen.kanbanstages.dto.OpportunityStage;

import java.util.List;
import java.util.Map;

import org.jooq.DSLContext;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

@Repository
public class OpportunityStagesRepository extends StagesRepository<OpportunityStage> {

    public OpportunityStagesRepository(DSLContext dslContext) { super(dslContext); }

    @Override
    public BoardType getBoardType() {
        return BoardType.OPPORTUNITY;
    }

    @Override
    public List<Long> getEntityIdsInColumn(int columnId, int workspaceId) {
        // Ids come back in position order; a column whose board is not in the workspace yields an
        // empty list, not an error.
        return dslContext
                .select(OPPORTUNITY_KANBAN_POSITION.OPPORTUNITY_ID)
                .from(OPPORTUNITY_KANBAN_POSITION)
                .join(KANBAN_COLUMNS).on(KANBAN_COLUMNS.ID.eq(OPPORTUNITY_KANBAN_POSITION.COLUMN_ID))
                .join(KANBAN_BOARDS).on(KANBAN_BOARDS.ID.eq(KANBAN_COLUMNS.BOARD_ID))
                .where(OPPORTUNITY_KANBAN_POSITION.COLUMN_ID.eq(columnId))
                .and(KANBAN_BOARDS.WORKSPACE_ID.eq(workspaceId))
                .orderBy(OPPORTUNITY_KANBAN_POSITION.POSITION)
                .fetchInto(Long.class);
    }

    @Override
    protected OpportunityStage newStage() { return new OpportunityStage(); }

    @Override
    protected Map<Integer, Integer> getCountsByColumn(int boardId) {
        // Only columns holding at least one opportunity appear in the map; empty columns are
        // absent rather than mapped to zero.
        return dslContext
                .select(OPPORTUNITY_KANBAN_POSITION.COLUMN_ID, DSL.count())
                .from(OPPORTUNITY_KANBAN_POSITION)
                .join(KANBAN_COLUMNS).on(KANBAN_COLUMNS.ID.eq(OPPORTUNITY_KANBAN_POSITION.COLUMN_ID))
                .where(KANBAN_COLUMNS.BOARD_ID.eq(boardId))
                .groupBy(OPPORTUNITY_KANBAN_POSITION.COLUMN_ID)
                .fetchMap(OPPORTUNITY_KANBAN_POSITION.COLUMN_ID, DSL.count());
    }

    @Override
    public int getCountForStage(int boardId, int stageId) {
        // Only rows in the given column count, and only when that column belongs to the given
        // board, so a column from another board counts 0.
        Integer count = dslContext
                .selectCount()
                .from(OPPORTUNITY_KANBAN_POSITION)
                .join(KANBAN_COLUMNS).on(KANBAN_COLUMNS.ID.eq(OPPORTUNITY_KANBAN_POSITION.COLUMN_ID))
                .where(OPPORTUNITY_KANBAN_POSITION.COLUMN_ID.eq(stageId))
                .and(KANBAN_COLUMNS.BOARD_ID.eq(boardId))
                .fetchOneInto(Integer.class);

        return count != null ? count : 0;
    }

    @Override
    public void moveEntitiesToColumn(int boardId, int fromColumnId, int toColumnId) {
        // MAX over no rows is null, so an empty target column yields null here.
        Integer maxPosition = dslContext
                .select(DSL.max(OPPORTUNITY_KANBAN_POSITION.POSITION))
                .from(OPPORTUNITY_KANBAN_POSITION)
                .join(KANBAN_COLUMNS).on(KANBAN_COLUMNS.ID.eq(OPPORTUNITY_KANBAN_POSITION.COLUMN_ID))
                .where(OPPORTUNITY_KANBAN_POSITION.COLUMN_ID.eq(toColumnId))
                .and(KANBAN_COLUMNS.BOARD_ID.eq(boardId))
                .fetchOneInto(Integer.class);

        // Moved cards start one past the target's highest position, or at 0 when it is empty:
        // positions 0 to 4 give max 4, so n is 5 and three moved cards take 5, 6 and 7.
        int n = maxPosition != null ? maxPosition + 1 : 0;

        // Source ids are read in position order, so the moved cards keep their relative order at
        // the end of the target.
        List<Integer> opportunities = dslContext
                .select(OPPORTUNITY_KANBAN_POSITION.OPPORTUNITY_ID)
                .from(OPPORTUNITY_KANBAN_POSITION)
                .join(KANBAN_COLUMNS).on(KANBAN_COLUMNS.ID.eq(OPPORTUNITY_KANBAN_POSITION.COLUMN_ID))
                .where(OPPORTUNITY_KANBAN_POSITION.COLUMN_ID.eq(fromColumnId))
                .and(KANBAN_COLUMNS.BOARD_ID.eq(boardId))
                .orderBy(OPPORTUNITY_KANBAN_POSITION.POSITION)
                .fetchInto(Integer.class);

        // One UPDATE per card, keyed on OPPORTUNITY_ID alone, sets the target column and position
        // n + i; an empty source column issues no updates.
        for (int i = 0; i < opportunities.size(); i++) {
            dslContext
                    .update(OPPORTUNITY_KANBAN_POSITION)
                    .set(OPPORTUNITY_KANBAN_POSITION.COLUMN_ID, toColumnId)
                    .set(OPPORTUNITY_KANBAN_POSITION.POSITION, n + i)
                    .where(OPPORTUNITY_KANBAN_POSITION.OPPORTUNITY_ID.eq(opportunities.get(i)))
                    .execute();
        }
    }
}
