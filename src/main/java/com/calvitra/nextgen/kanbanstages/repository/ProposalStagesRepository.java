/*
 * Proposal-board counterpart of the opportunity repository, built on StagesRepository with
 * identical queries over PROPOSAL_KANBAN_POSITION. Joins to KANBAN_COLUMNS limit each query to one
 * board, and a further join to KANBAN_BOARDS limits the id lookup to one workspace. Counting,
 * listing and moving all treat POSITION as the order of proposals within a column.
 */
package com.calvitra.nextgen.kanbanstages.repository;

import static com.calvitra.documentstore.db.tables.KanbanBoards.KANBAN_BOARDS;
import static com.calvitra.documentstore.db.tables.KanbanColumns.KANBAN_COLUMNS;
import static com.calvitra.documentstore.db.tables.ProposalKanbanPosition.PROPOSAL_KANBAN_POSITION;

import com.calvitra.nextgen.enums.BoardType;
import com.calvitra.nextgen.kanbanstages.dto.ProposalStage;

import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jooq.DSLContext;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

@Slf4j
@Repository
public class ProposalStagesRepository extends StagesRepository<ProposalStage> {

    public ProposalStagesRepository(DSLContext dslContext) { super(dslContext); }

    @Override
    public BoardType getBoardType() {
        return BoardType.PROPOSAL;
    }

    @Override
    public List<Long> getEntityIdsInColumn(int columnId, int workspaceId) {
        // Proposal ids are listed in position order, and a column outside the workspace gives an
        // empty list.
        return dslContext
                .select(PROPOSAL_KANBAN_POSITION.PROPOSAL_ID)
                .from(PROPOSAL_KANBAN_POSITION)
                .join(KANBAN_COLUMNS).on(KANBAN_COLUMNS.ID.eq(PROPOSAL_KANBAN_POSITION.COLUMN_ID))
                .join(KANBAN_BOARDS).on(KANBAN_BOARDS.ID.eq(KANBAN_COLUMNS.BOARD_ID))
                .where(PROPOSAL_KANBAN_POSITION.COLUMN_ID.eq(columnId))
                .and(KANBAN_BOARDS.WORKSPACE_ID.eq(workspaceId))
                .orderBy(PROPOSAL_KANBAN_POSITION.POSITION)
                .fetchInto(Long.class);
    }

    @Override
    protected ProposalStage newStage() { return new ProposalStage(); }

    @Override
    protected Map<Integer, Integer> getCountsByColumn(int boardId) {
        // The map holds only columns that contain proposals, so a caller must treat a missing key
        // as zero.
        return dslContext
                .select(PROPOSAL_KANBAN_POSITION.COLUMN_ID, DSL.count())
                .from(PROPOSAL_KANBAN_POSITION)
                .join(KANBAN_COLUMNS).on(KANBAN_COLUMNS.ID.eq(PROPOSAL_KANBAN_POSITION.COLUMN_ID))
                .where(KANBAN_COLUMNS.BOARD_ID.eq(boardId))
                .groupBy(PROPOSAL_KANBAN_POSITION.COLUMN_ID)
                .fetchMap(PROPOSAL_KANBAN_POSITION.COLUMN_ID, DSL.count());
    }

    @Override
    public int getCountForStage(int boardId, int stageId) {
        // A column that is not on the given board counts 0 because the join and board filter
        // exclude its rows.
        Integer count = dslContext
                .selectCount()
                .from(PROPOSAL_KANBAN_POSITION)
                .join(KANBAN_COLUMNS).on(KANBAN_COLUMNS.ID.eq(PROPOSAL_KANBAN_POSITION.COLUMN_ID))
                .where(PROPOSAL_KANBAN_POSITION.COLUMN_ID.eq(stageId))
                .and(KANBAN_COLUMNS.BOARD_ID.eq(boardId))
                .fetchOneInto(Integer.class);

        return count != null ? count : 0;
    }

    @Override
    public void moveEntitiesToColumn(int boardId, int fromColumnId, int toColumnId) {
        // Finds the target column's highest position; with no proposals there, MAX returns null.
        Integer maxPosition = dslContext
                .select(DSL.max(PROPOSAL_KANBAN_POSITION.POSITION))
                .from(PROPOSAL_KANBAN_POSITION)
                .join(KANBAN_COLUMNS).on(KANBAN_COLUMNS.ID.eq(PROPOSAL_KANBAN_POSITION.COLUMN_ID))
                .where(PROPOSAL_KANBAN_POSITION.COLUMN_ID.eq(toColumnId))
                .and(KANBAN_COLUMNS.BOARD_ID.eq(boardId))
                .fetchOneInto(Integer.class);

        // n is the first free position at the end of the target: max 2 gives n = 3, and no rows
        // gives n = 0.
        int n = maxPosition != null ? maxPosition + 1 : 0;

        // Reading in position order keeps the moved proposals in the same relative order after the
        // move.
        List<Integer> proposalIds = dslContext
                .select(PROPOSAL_KANBAN_POSITION.PROPOSAL_ID)
                .from(PROPOSAL_KANBAN_POSITION)
                .join(KANBAN_COLUMNS).on(KANBAN_COLUMNS.ID.eq(PROPOSAL_KANBAN_POSITION.COLUMN_ID))
                .where(PROPOSAL_KANBAN_POSITION.COLUMN_ID.eq(fromColumnId))
                .and(KANBAN_COLUMNS.BOARD_ID.eq(boardId))
                .orderBy(PROPOSAL_KANBAN_POSITION.POSITION)
                .fetchInto(Integer.class);

        // Each proposal is updated by its own statement, keyed on PROPOSAL_ID only, to the target
        // column at position n + i, so two moved proposals land at n and n + 1.
        for (int i = 0; i < proposalIds.size(); i++) {
            dslContext
                    .update(PROPOSAL_KANBAN_POSITION)
                    .set(PROPOSAL_KANBAN_POSITION.COLUMN_ID, toColumnId)
                    .set(PROPOSAL_KANBAN_POSITION.POSITION, n + i)
                    .where(PROPOSAL_KANBAN_POSITION.PROPOSAL_ID.eq(proposalIds.get(i)))
                    .execute();
        }
    }

}
