/*
 * Keeps the opportunity board's card placement (opportunity_kanban_position: one column and rank
 * per tracked opportunity) and reads the cards of given columns. Visible rank lists leave out
 * archived and untracked opportunities; the highest-rank lookup counts every row.
 */
package com.calvitra.nextgen.kanban.repository;

import static com.calvitra.documentstore.db.Tables.KANBAN_COLUMNS;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_BUSINESS_ALIGNMENT_SAM_GOV;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_DETAILS_EBUY;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_DETAILS_MANUAL;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_DETAILS_OCDS;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_DETAILS_SAM_GOV;
import static com.calvitra.documentstore.db.Tables.OPPORTUNITY_KANBAN_POSITION;
import static org.jooq.impl.DSL.max;

import com.calvitra.documentstore.db.enums.EntitySource;
import com.calvitra.nextgen.domain.ResolvedEstimate;
import com.calvitra.nextgen.enums.BoardType;

import java.math.BigDecimal;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;

import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

/**
 * Subclass of KanbanRepository; dslContext is the inherited field set through the constructor.
 * Placement is keyed by opportunity id alone, with no workspace or board column in the position
 * table.
 */
@Repository
public class OpportunityKanbanRepository extends KanbanRepository {

    /** One opportunity card as read, before currency conversion and actor resolution. */
    public record OpportunityCardRow(int opportunityId, int columnId, int position, String title, String source,
                                     String agency, Integer businessAlignmentScore, ResolvedEstimate estimate,
                                     OffsetDateTime dueDate, String trackedBy) {
    }

    public OpportunityKanbanRepository(DSLContext dslContext) {
        super(dslContext);
    }

    @Override
    public BoardType getBoardType() {
        // Tells the shared board logic that this repository serves the opportunity board.
        return BoardType.OPPORTUNITY;
    }

    @Override
    public Map<String, Object> getPosition(int entityId) {
        // Returns the row as a map keyed by the two fields' names, or null when the opportunity
        // has no place. fetchOneMap throws TooManyRowsException if more than one row matches.
        return dslContext.select(OPPORTUNITY_KANBAN_POSITION.COLUMN_ID, OPPORTUNITY_KANBAN_POSITION.POSITION)
                .from(OPPORTUNITY_KANBAN_POSITION)
                .where(OPPORTUNITY_KANBAN_POSITION.OPPORTUNITY_ID.eq(entityId))
                .fetchOneMap();
    }

    @Override
    public int getHighestPositionInColumn(int columnId) {
        // MAX over no rows yields one null row, so an empty column reports -1 and the next rank
        // starts at 0. Example: ranks 0, 1 and 4 give 4, so the next card gets 5. Hidden rows are
        // counted too, so a new rank is above every rank in the column.
        Integer highest = dslContext.select(max(OPPORTUNITY_KANBAN_POSITION.POSITION))
                .from(OPPORTUNITY_KANBAN_POSITION)
                .where(OPPORTUNITY_KANBAN_POSITION.COLUMN_ID.eq(columnId))
                .fetchOneInto(Integer.class);
        return highest != null ? highest : -1;
    }

    @Override
    public void addToColumn(int entityId, int columnId, int position) {
        // Inserts without checking for an existing row and without shifting other ranks.
        // addOpportunityToKanbanBoardIfAbsent checks isOnBoard first.
        dslContext.insertInto(OPPORTUNITY_KANBAN_POSITION)
                .set(OPPORTUNITY_KANBAN_POSITION.OPPORTUNITY_ID, entityId)
                .set(OPPORTUNITY_KANBAN_POSITION.COLUMN_ID, columnId)
                .set(OPPORTUNITY_KANBAN_POSITION.POSITION, position)
                .execute();
    }

    @Override
    public void removeFromColumn(int entityId) {
        // Deletes every position row of the opportunity; the remaining ranks in the column are not
        // compacted.
        dslContext.deleteFrom(OPPORTUNITY_KANBAN_POSITION)
                .where(OPPORTUNITY_KANBAN_POSITION.OPPORTUNITY_ID.eq(entityId))
                .execute();
    }

    /** Whether the opportunity already has a place on the board. */
    public boolean isOnBoard(int opportunityId) {
        // Looks only at the position table, so it matches a row for this opportunity id on any
        // board.
        return dslContext.fetchExists(OPPORTUNITY_KANBAN_POSITION,
                OPPORTUNITY_KANBAN_POSITION.OPPORTUNITY_ID.eq(opportunityId));
    }

    @Override
    protected PositionTable positionTable() {
        // Hands the shared base class the table and its three columns so it can run its common
        // position queries on them.
        return new PositionTable(OPPORTUNITY_KANBAN_POSITION, OPPORTUNITY_KANBAN_POSITION.OPPORTUNITY_ID,
                OPPORTUNITY_KANBAN_POSITION.COLUMN_ID, OPPORTUNITY_KANBAN_POSITION.POSITION);
    }

    @Override
    public List<Integer> getVisibleEntityIdsInColumn(int columnId) {
        // The inner join drops position rows whose opportunity no longer exists. Archived and
        // untracked cards keep their rows and ranks, so the ranks in this list can have gaps.
        return dslContext.select(OPPORTUNITY_KANBAN_POSITION.OPPORTUNITY_ID)
                .from(OPPORTUNITY_KANBAN_POSITION)
                .join(OPPORTUNITY).on(OPPORTUNITY.ID.eq(OPPORTUNITY_KANBAN_POSITION.OPPORTUNITY_ID))
                .where(OPPORTUNITY_KANBAN_POSITION.COLUMN_ID.eq(columnId))
                .and(OPPORTUNITY.ARCHIVED_AT.isNull())
                .and(OPPORTUNITY.TRACKED.isTrue())
                .orderBy(OPPORTUNITY_KANBAN_POSITION.POSITION.asc())
                .fetchInto(Integer.class);
    }

    /** The lowest-positioned column of the workspace's opportunity board, or null without a board. */
    public Integer getFirstColumnId(int workspaceId) {
        // getBoardId is inherited and looks up this board type for the workspace.
        Integer boardId = getBoardId(workspaceId);
        if (boardId == null) {
            return null;
        }
        // Equal column positions fall back to the lower id, so the choice is stable. fetchOneInto
        // yields null when the board has no columns.
        return dslContext.select(KANBAN_COLUMNS.ID)
                .from(KANBAN_COLUMNS)
                .where(KANBAN_COLUMNS.BOARD_ID.eq(boardId))
                .orderBy(KANBAN_COLUMNS.POSITION.asc(), KANBAN_COLUMNS.ID.asc())
                .limit(1)
                .fetchOneInto(Integer.class);
    }

    /** Cards (tracked, non-archived opportunities) of the given columns, in rank order. */
    public List<OpportunityCardRow> findCardsInColumns(List<Integer> columnIds) {
        // The first non-null of SAM.gov agency, OCDS buyer and eBuy agency is used. Manual details
        // add no agency.
        Field<String> agency = DSL.coalesce(OPPORTUNITY_DETAILS_SAM_GOV.DEPARTMENT_AGENCY,
                OPPORTUNITY_DETAILS_OCDS.BUYER_NAME, OPPORTUNITY_DETAILS_EBUY.DEPARTMENT_AGENCY);
        // The manual due date wins over the SAM.gov response deadline, then the OCDS submission
        // deadline, then the eBuy due date.
        Field<OffsetDateTime> dueDate = DSL.coalesce(OPPORTUNITY_DETAILS_MANUAL.DUE_DATE,
                OPPORTUNITY_DETAILS_SAM_GOV.RESPONSE_DEADLINE, OPPORTUNITY_DETAILS_OCDS.SUBMISSION_DEADLINE,
                OPPORTUNITY_DETAILS_EBUY.DUE_DATE);
        // The mapper below reads values by index, value1 to value13, in this select order. Adding
        // or reordering a field here must update those indices. The card rows are ordered by rank
        // and then id across all the requested columns together.
        return dslContext.select(OPPORTUNITY_KANBAN_POSITION.OPPORTUNITY_ID, OPPORTUNITY_KANBAN_POSITION.COLUMN_ID,
                        OPPORTUNITY_KANBAN_POSITION.POSITION, OPPORTUNITY.TITLE, OPPORTUNITY.OPPORTUNITY_SOURCE, agency,
                        OPPORTUNITY_BUSINESS_ALIGNMENT_SAM_GOV.SCORE, OPPORTUNITY_DETAILS_OCDS.ESTIMATED_VALUE,
                        OPPORTUNITY_DETAILS_OCDS.CURRENCY, OPPORTUNITY.ESTIMATED_VALUE,
                        OPPORTUNITY.ESTIMATED_VALUE_CURRENCY, dueDate, OPPORTUNITY.TRACKED_BY)
                .from(OPPORTUNITY_KANBAN_POSITION)
                .join(OPPORTUNITY).on(OPPORTUNITY.ID.eq(OPPORTUNITY_KANBAN_POSITION.OPPORTUNITY_ID))
                .leftJoin(OPPORTUNITY_DETAILS_SAM_GOV).on(OPPORTUNITY_DETAILS_SAM_GOV.OPPORTUNITY_ID.eq(OPPORTUNITY.ID))
                .leftJoin(OPPORTUNITY_DETAILS_OCDS).on(OPPORTUNITY_DETAILS_OCDS.OPPORTUNITY_ID.eq(OPPORTUNITY.ID))
                .leftJoin(OPPORTUNITY_DETAILS_EBUY).on(OPPORTUNITY_DETAILS_EBUY.OPPORTUNITY_ID.eq(OPPORTUNITY.ID))
                .leftJoin(OPPORTUNITY_DETAILS_MANUAL).on(OPPORTUNITY_DETAILS_MANUAL.OPPORTUNITY_ID.eq(OPPORTUNITY.ID))
                .leftJoin(OPPORTUNITY_BUSINESS_ALIGNMENT_SAM_GOV)
                .on(OPPORTUNITY_BUSINESS_ALIGNMENT_SAM_GOV.OPPORTUNITY_ID.eq(OPPORTUNITY.ID))
                .where(OPPORTUNITY_KANBAN_POSITION.COLUMN_ID.in(columnIds))
                .and(OPPORTUNITY.ARCHIVED_AT.isNull())
                .and(OPPORTUNITY.TRACKED.isTrue())
                .orderBy(OPPORTUNITY_KANBAN_POSITION.POSITION.asc(), OPPORTUNITY.ID.asc())
                .fetch(r -> {
                    // The OCDS amount and currency and the opportunity's own value and currency
                    // all go to ResolvedEstimate.of, which combines them into one estimate.
                    BigDecimal sourceAmount = r.value8();
                    // The source is exposed as its database literal, or null. The alignment score
                    // is kept only for SAM_GOV rows, so other sources get null even when an
                    // alignment row exists.
                    return new OpportunityCardRow(r.value1(), r.value2(), r.value3(), r.value4(),
                            r.value5() == null ? null : r.value5().getLiteral(), r.value6(),
                            r.value5() == EntitySource.SAM_GOV ? r.value7() : null,
                            ResolvedEstimate.of(sourceAmount, r.value9(), r.value10(), r.value11()),
                            r.value12(), r.value13());
                });
    }
}
