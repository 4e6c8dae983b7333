/*
 * Board-independent queries on the stages (KANBAN_COLUMNS) of a workspace's board of one type:
 * reading, inserting, renaming, reordering and deleting stages, the board's gate mode, and the
 * per-stage edit lock. Subclasses supply the board type and everything that touches the cards of
 * their entity kind.
 */
package com.calvitra.nextgen.kanbanstages.repository;

import static com.calvitra.documentstore.db.Tables.KANBAN_BOARDS;
import static com.calvitra.documentstore.db.Tables.KANBAN_COLUMNS;
import static com.calvitra.nextgen.util.EnumParseUtils.parse;

import com.calvitra.documentstore.db.tables.records.KanbanColumnsRecord;
import com.calvitra.nextgen.enums.BoardType;
import com.calvitra.nextgen.enums.GateMode;
import com.calvitra.nextgen.kanbanstages.dto.StageDTO;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.impl.DSL;

public abstract class StagesRepository<D extends StageDTO> {

    /** Added to every position while positions are rewritten, so no two stages collide. */
    private static final int TEMPORARY_POSITION_OFFSET = 100_000;

    protected final DSLContext dslContext;

    protected StagesRepository(DSLContext dslContext) {
        this.dslContext = dslContext;
    }

    public abstract BoardType getBoardType();

    /** Ids of the entities in the column, in card order; empty for a column of another workspace. */
    public abstract List<Long> getEntityIdsInColumn(int columnId, int workspaceId);

    protected abstract D newStage();

    /** Number of cards per column of the board; columns without cards may be absent. */
    protected abstract Map<Integer, Integer> getCountsByColumn(int boardId);

    public abstract int getCountForStage(int boardId, int stageId);

    /** Moves every card of one column to the end of another. */
    public abstract void moveEntitiesToColumn(int boardId, int fromColumnId, int toColumnId);

    private Condition boardOfWorkspace(int workspaceId) {
        return KANBAN_BOARDS.WORKSPACE_ID.eq(workspaceId).and(KANBAN_BOARDS.BOARD_TYPE.eq(getBoardType().name()));
    }

    public Optional<Integer> getBoardIdByWorkspace(int workspaceId) {
        return dslContext.select(KANBAN_BOARDS.ID)
                .from(KANBAN_BOARDS)
                .where(boardOfWorkspace(workspaceId))
                .orderBy(KANBAN_BOARDS.ID)
                .limit(1)
                .fetchOptional(KANBAN_BOARDS.ID);
    }

    /** The workspace's stages in position order, each with its card count. */
    public List<D> getStages(int workspaceId) {
        Optional<Integer> boardId = getBoardIdByWorkspace(workspaceId);
        if (boardId.isEmpty()) {
            return new java.util.ArrayList<>();
        }
        Map<Integer, Integer> counts = getCountsByColumn(boardId.get());
        return dslContext.selectFrom(KANBAN_COLUMNS)
                .where(KANBAN_COLUMNS.BOARD_ID.eq(boardId.get()))
                .orderBy(KANBAN_COLUMNS.POSITION, KANBAN_COLUMNS.ID)
                .fetch(column -> toStage(column, counts.getOrDefault(column.getId(), 0)));
    }

    /** The stage with this id on the workspace's board, or null. */
    public D getOneStage(Integer stageId, int workspaceId) {
        Optional<Integer> boardId = getBoardIdByWorkspace(workspaceId);
        if (boardId.isEmpty()) {
            return null;
        }
        return dslContext.selectFrom(KANBAN_COLUMNS)
                .where(KANBAN_COLUMNS.ID.eq(stageId))
                .and(KANBAN_COLUMNS.BOARD_ID.eq(boardId.get()))
                .fetchOptional()
                .map(column -> toStage(column, getCountForStage(boardId.get(), stageId)))
                .orElse(null);
    }

    private D toStage(KanbanColumnsRecord column, int count) {
        D stage = newStage();
        stage.setId(column.getId());
        stage.setName(column.getName());
        stage.setColor(column.getColor());
        stage.setPosition(column.getPosition());
        stage.setCount(count);
        stage.setLocked(column.getLocked());
        stage.setUpdatedBy(column.getUpdatedBy());
        stage.setLastUpdated(column.getLastUpdated());
        return stage;
    }

    public GateMode getGateMode(Integer boardId) {
        String mode = dslContext.select(KANBAN_BOARDS.GATE_MODE)
                .from(KANBAN_BOARDS)
                .where(KANBAN_BOARDS.ID.eq(boardId))
                .fetchOne(KANBAN_BOARDS.GATE_MODE);
        return parse(GateMode.class, mode).orElse(GateMode.SOFT_GATE);
    }

    public void updateGateMode(int boardId, GateMode gateMode) {
        dslContext.update(KANBAN_BOARDS)
                .set(KANBAN_BOARDS.GATE_MODE, gateMode.name())
                .where(KANBAN_BOARDS.ID.eq(boardId))
                .execute();
    }

    /**
     * The stage next to this one on its board: the following stage when next is true, the
     * preceding one otherwise.
     */
    public Optional<Integer> getAdjacentStageId(Integer stageId, int workspaceId, boolean next) {
        D stage = getOneStage(stageId, workspaceId);
        if (stage == null || stage.getPosition() == null) {
            return Optional.empty();
        }
        var query = dslContext.select(KANBAN_COLUMNS.ID)
                .from(KANBAN_COLUMNS)
                .join(KANBAN_BOARDS).on(KANBAN_BOARDS.ID.eq(KANBAN_COLUMNS.BOARD_ID))
                .where(boardOfWorkspace(workspaceId))
                .and(KANBAN_COLUMNS.ID.ne(stageId));
        return next
                ? query.and(KANBAN_COLUMNS.POSITION.gt(stage.getPosition()))
                        .orderBy(KANBAN_COLUMNS.POSITION.asc()).limit(1).fetchOptional(KANBAN_COLUMNS.ID)
                : query.and(KANBAN_COLUMNS.POSITION.lt(stage.getPosition()))
                        .orderBy(KANBAN_COLUMNS.POSITION.desc()).limit(1).fetchOptional(KANBAN_COLUMNS.ID);
    }

    public void deleteStage(int boardId, Integer stageId) {
        dslContext.deleteFrom(KANBAN_COLUMNS)
                .where(KANBAN_COLUMNS.ID.eq(stageId))
                .and(KANBAN_COLUMNS.BOARD_ID.eq(boardId))
                .execute();
    }

    /** Writes the name and colour of an existing stage. */
    public void updateStageWithoutPosition(int boardId, D stage, String username) {
        dslContext.update(KANBAN_COLUMNS)
                .set(KANBAN_COLUMNS.NAME, stage.getName())
                .set(KANBAN_COLUMNS.COLOR, stage.getColor())
                .set(KANBAN_COLUMNS.UPDATED_BY, username)
                .set(KANBAN_COLUMNS.LAST_UPDATED, OffsetDateTime.now())
                .where(KANBAN_COLUMNS.ID.eq(stage.getId()))
                .and(KANBAN_COLUMNS.BOARD_ID.eq(boardId))
                .execute();
    }

    /** Moves every stage of the board out of the way before positions are rewritten one by one. */
    public void setTemporaryPositions(int boardId) {
        dslContext.update(KANBAN_COLUMNS)
                .set(KANBAN_COLUMNS.POSITION, KANBAN_COLUMNS.POSITION.plus(TEMPORARY_POSITION_OFFSET))
                .where(KANBAN_COLUMNS.BOARD_ID.eq(boardId))
                .execute();
    }

    public void updateStagePosition(int boardId, Integer stageId, Integer position, String username) {
        dslContext.update(KANBAN_COLUMNS)
                .set(KANBAN_COLUMNS.POSITION, position)
                .set(KANBAN_COLUMNS.UPDATED_BY, username)
                .set(KANBAN_COLUMNS.LAST_UPDATED, OffsetDateTime.now())
                .where(KANBAN_COLUMNS.ID.eq(stageId))
                .and(KANBAN_COLUMNS.BOARD_ID.eq(boardId))
                .execute();
    }

    /** Adds the stage at its position, unlocked, and returns its id. */
    public Integer insertStage(int boardId, D stage, String username) {
        return dslContext.insertInto(KANBAN_COLUMNS)
                .set(KANBAN_COLUMNS.BOARD_ID, boardId)
                .set(KANBAN_COLUMNS.NAME, stage.getName())
                .set(KANBAN_COLUMNS.COLOR, stage.getColor())
                .set(KANBAN_COLUMNS.POSITION, stage.getPosition())
                .set(KANBAN_COLUMNS.LOCKED, false)
                .set(KANBAN_COLUMNS.UPDATED_BY, username)
                .set(KANBAN_COLUMNS.LAST_UPDATED, OffsetDateTime.now())
                .returning(KANBAN_COLUMNS.ID)
                .fetchOne(KANBAN_COLUMNS.ID);
    }

    public void updateLockForStage(int workspaceId, Integer stageId, boolean lock, String username) {
        dslContext.update(KANBAN_COLUMNS)
                .set(KANBAN_COLUMNS.LOCKED, lock)
                .set(KANBAN_COLUMNS.UPDATED_BY, username)
                .where(KANBAN_COLUMNS.ID.eq(stageId))
                .and(KANBAN_COLUMNS.BOARD_ID.in(DSL.select(KANBAN_BOARDS.ID).from(KANBAN_BOARDS)
                        .where(boardOfWorkspace(workspaceId))))
                .execute();
    }

    /** Releases every stage lock the user holds on boards of this type, in all workspaces. */
    public void unlockAllForUser(String username) {
        dslContext.update(KANBAN_COLUMNS)
                .set(KANBAN_COLUMNS.LOCKED, false)
                .where(KANBAN_COLUMNS.LOCKED.isTrue())
                .and(KANBAN_COLUMNS.UPDATED_BY.eq(username))
                .and(KANBAN_COLUMNS.BOARD_ID.in(DSL.select(KANBAN_BOARDS.ID).from(KANBAN_BOARDS)
                        .where(KANBAN_BOARDS.BOARD_TYPE.eq(getBoardType().name()))))
                .execute();
    }

    /** Clears every stage lock on boards of this type; run at start-up. */
    public void resetAllStageLocks() {
        dslContext.update(KANBAN_COLUMNS)
                .set(KANBAN_COLUMNS.LOCKED, false)
                .where(KANBAN_COLUMNS.LOCKED.isTrue())
                .and(KANBAN_COLUMNS.BOARD_ID.in(DSL.select(KANBAN_BOARDS.ID).from(KANBAN_BOARDS)
                        .where(KANBAN_BOARDS.BOARD_TYPE.eq(getBoardType().name()))))
                .execute();
    }
}
