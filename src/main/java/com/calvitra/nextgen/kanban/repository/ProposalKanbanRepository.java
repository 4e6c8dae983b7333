/*
 * Keeps the proposal board's card placement in a position table that links each proposal to one
 * kanban column with an integer rank, and answers board-level queries about that layout. The
 * overridden row methods are the hooks the shared kanban service drives when it moves cards.
 * Visible rank lists leave out archived proposals and proposals with no joined opportunity, but
 * the highest-rank lookup counts every row. The remaining queries resolve the workspace's proposal
 * board to read its first column name, a proposal's current stage, and per-stage proposal counts.
 */
package com.calvitra.nextgen.kanban.repository;

import static com.calvitra.documentstore.db.Tables.KANBAN_BOARDS;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY;
import static com.calvitra.documentstore.db.tables.KanbanColumns.KANBAN_COLUMNS;
import static com.calvitra.documentstore.db.tables.Proposal.PROPOSAL;
import static com.calvitra.documentstore.db.tables.ProposalKanbanPosition.PROPOSAL_KANBAN_POSITION;
import static org.jooq.impl.DSL.count;
import static org.jooq.impl.DSL.max;

import com.calvitra.documentstore.db.Tables;
import com.calvitra.documentstore.db.tables.daos.ProposalKanbanPositionDao;
import com.calvitra.documentstore.db.tables.pojos.KanbanBoards;
import com.calvitra.documentstore.db.tables.pojos.KanbanColumns;
import com.calvitra.documentstore.db.tables.pojos.ProposalKanbanPosition;
import com.calvitra.nextgen.dto.ProposalStageSummaryDTO;
import com.calvitra.nextgen.enums.BoardType;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

/**
 * Proposal implementation of the kanban row methods, with board type PROPOSAL.
 */
@Repository
@Slf4j
public class ProposalKanbanRepository extends KanbanRepository {

    /**
     * Built on the same jOOQ configuration as the inherited dslContext, so inserts and queries go
     * through the same database setup.
     */
    private final ProposalKanbanPositionDao proposalKanbanPositionDao;

    public ProposalKanbanRepository(DSLContext dslContext) {
        super(dslContext);
        this.proposalKanbanPositionDao = new ProposalKanbanPositionDao(dslContext
                .configuration());
    }

    @Override
    public BoardType getBoardType() {
        return BoardType.PROPOSAL;
    }

    @Override
    public int getHighestPositionInColumn(int columnId) {
        // MAX over a column with no rows yields a single NULL, which arrives here as null rather
        // than as an empty result.
        Integer highestPosition = dslContext.select(max(PROPOSAL_KANBAN_POSITION.POSITION))
                .from(PROPOSAL_KANBAN_POSITION)
                .where(PROPOSAL_KANBAN_POSITION.COLUMN_ID.eq(columnId))
                .fetchOneInto(Integer.class);

        // No proposals in the column: -1, so the next position is 0
        return highestPosition != null ? highestPosition : -1;
    }

    /**
     * Inserts the row exactly as given; it shifts no other proposal's position, so the caller must
     * pick a free rank.
     */
    public void addProposalToColumn(ProposalKanbanPosition proposalKanbanPosition) {
        proposalKanbanPositionDao.insert(proposalKanbanPosition);
    }

    @Override
    public void addToColumn(int entityId, int columnId, int position) {
        // movedAt is stamped with local server time at the moment of the insert.
        ProposalKanbanPosition proposalKanbanPosition = new ProposalKanbanPosition();
        proposalKanbanPosition.setProposalId(entityId);
        proposalKanbanPosition.setColumnId(columnId);
        proposalKanbanPosition.setPosition(position);
        proposalKanbanPosition.setMovedAt(LocalDateTime.now());
        addProposalToColumn(proposalKanbanPosition);
    }

    @Override
    public Map<String, Object> getPosition(int entityId) {
        // Yields null when the proposal has no position row; otherwise the map is keyed by
        // database column name, and the service reads "column_id" from it.
        return dslContext.select(PROPOSAL_KANBAN_POSITION.COLUMN_ID, PROPOSAL_KANBAN_POSITION.POSITION)
                .from(PROPOSAL_KANBAN_POSITION)
                .where(PROPOSAL_KANBAN_POSITION.PROPOSAL_ID.eq(entityId))
                .fetchOneMap();
    }

    @Override
    protected PositionTable positionTable() {
        // Gives the inherited code this table and its proposal, column and position fields so the
        // generic ordering logic can address proposal rows.
        return new PositionTable(
                PROPOSAL_KANBAN_POSITION,
                PROPOSAL_KANBAN_POSITION.PROPOSAL_ID,
                PROPOSAL_KANBAN_POSITION.COLUMN_ID,
                PROPOSAL_KANBAN_POSITION.POSITION);
    }

    /**
     * Returns the proposal IDs shown on the board for a column, in rank order.
     * Archived proposals and proposals without a matching opportunity are excluded.
     */
    @Override
    public List<Integer> getVisibleEntityIdsInColumn(int columnId) {
        // Both joins are inner, so a position row whose proposal or opportunity row is missing is
        // dropped along with archived proposals.
        return dslContext.select(PROPOSAL_KANBAN_POSITION.PROPOSAL_ID)
                .from(PROPOSAL_KANBAN_POSITION)
                .join(PROPOSAL).on(PROPOSAL_KANBAN_POSITION.PROPOSAL_ID.eq(PROPOSAL.ID))
                .join(OPPORTUNITY).on(OPPORTUNITY.ID.eq(PROPOSAL.OPPORTUNITY_ID))
                .where(PROPOSAL_KANBAN_POSITION.COLUMN_ID.eq(columnId))
                .and(PROPOSAL.ARCHIVED_AT.isNull())
                .orderBy(PROPOSAL_KANBAN_POSITION.POSITION.asc())
                .fetchInto(Integer.class);
    }

    @Override
    public void removeFromColumn(int entityId) {
        dslContext.deleteFrom(PROPOSAL_KANBAN_POSITION)
                .where(PROPOSAL_KANBAN_POSITION.PROPOSAL_ID.eq(entityId))
                .execute();
    }

    /**
     * Returns the name of the lowest-positioned column on the workspace's proposal board, or the
     * fixed fallback name when that board does not exist.
     */
    public String getFirstColumnName(int workspaceId) {
        // Get PROPOSAL board for the workspace
        var boards = dslContext.selectFrom(Tables.KANBAN_BOARDS)
                .where(Tables.KANBAN_BOARDS.WORKSPACE_ID.eq(workspaceId))
                .and(Tables.KANBAN_BOARDS.BOARD_TYPE.eq(BoardType.PROPOSAL.name()))
                .fetchInto(KanbanBoards.class);

        // If the workspace has more than one proposal board, only the first row fetched is used,
        // and the query sets no order for it.
        if (boards.isEmpty()) {
            return "INITIATED"; // fallback if no PROPOSAL board exists
        }

        // Get the first column by position
        return dslContext.select(KANBAN_COLUMNS.NAME)
                .from(KANBAN_COLUMNS)
                .where(KANBAN_COLUMNS.BOARD_ID.eq(boards.get(0).getId()))
                .orderBy(KANBAN_COLUMNS.POSITION.asc())
                .limit(1)
                .fetchOneInto(String.class); // Fetch the name of the first column
    }

    /**
     * Only name and color are filled on the returned column; it is null when the proposal has no
     * position row.
     */
    public KanbanColumns getStageInfoForProposal(int proposalId) {
        return dslContext.select(KANBAN_COLUMNS.NAME, KANBAN_COLUMNS.COLOR)
                .from(PROPOSAL_KANBAN_POSITION)
                .join(KANBAN_COLUMNS).on(KANBAN_COLUMNS.ID.eq(PROPOSAL_KANBAN_POSITION.COLUMN_ID))
                .where(PROPOSAL_KANBAN_POSITION.PROPOSAL_ID.eq(proposalId))
                .fetchOneInto(KanbanColumns.class);
    }

    public ProposalStageSummaryDTO summarizeProposalsByStage(int workspaceId) {
        // The left joins keep columns that have no cards, and the archived filter sits in the join
        // condition so archived cards become nulls that count(PROPOSAL.ID) skips instead of
        // removing the column; a column holding two live and one archived proposal reports 2.
        var byStage = dslContext.select(KANBAN_COLUMNS.NAME, KANBAN_COLUMNS.COLOR, count(PROPOSAL.ID))
                .from(KANBAN_BOARDS)
                .join(KANBAN_COLUMNS).on(KANBAN_COLUMNS.BOARD_ID.eq(KANBAN_BOARDS.ID))
                .leftJoin(PROPOSAL_KANBAN_POSITION)
                        .on(PROPOSAL_KANBAN_POSITION.COLUMN_ID.eq(KANBAN_COLUMNS.ID))
                .leftJoin(PROPOSAL)
                        .on(PROPOSAL.ID.eq(PROPOSAL_KANBAN_POSITION.PROPOSAL_ID)
                                .and(PROPOSAL.ARCHIVED_AT.isNull()))
                .where(KANBAN_BOARDS.WORKSPACE_ID.eq(workspaceId))
                .and(KANBAN_BOARDS.BOARD_TYPE.eq(BoardType.PROPOSAL.name()))
                .groupBy(KANBAN_COLUMNS.ID, KANBAN_COLUMNS.NAME, KANBAN_COLUMNS.POSITION, KANBAN_COLUMNS.COLOR)
                .orderBy(KANBAN_COLUMNS.POSITION)
                .fetch(r -> new ProposalStageSummaryDTO.StageCountDTO(
                        r.get(KANBAN_COLUMNS.NAME),
                        r.get(count(PROPOSAL.ID)),
                        r.get(KANBAN_COLUMNS.COLOR)));

        // The total is the sum of the per-column counts, so it covers only proposals that hold a
        // position on the board.
        int total = byStage.stream().mapToInt(ProposalStageSummaryDTO.StageCountDTO::count).sum();
        return new ProposalStageSummaryDTO(total, byStage);
    }

}
