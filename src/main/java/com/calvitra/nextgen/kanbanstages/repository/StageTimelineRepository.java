/*
 * Reads the stage-move history and the gate answers of the cards plotted on a Timeline, for one
 * board of one workspace, in one query each.
 */
package com.calvitra.nextgen.kanbanstages.repository;

import static com.calvitra.documentstore.db.Tables.KANBAN_GATE_RESPONSE;
import static com.calvitra.documentstore.db.Tables.KANBAN_STAGE_MOVE;

import com.calvitra.nextgen.enums.BoardType;
import com.calvitra.nextgen.kanbanstages.dto.GateResponseRecord;
import com.calvitra.nextgen.kanbanstages.dto.StageMoveRecord;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

/**
 * The two finders apply the same filter on workspace, board type name and entity ids, so for the
 * same arguments the responses map is keyed by ids of moves that findMovesByBoard would select.
 */
@Repository
@RequiredArgsConstructor
public class StageTimelineRepository {

    private final DSLContext dslContext;

    /** Moves of the given cards keyed by entity id, each list oldest first. */
    public Map<Long, List<StageMoveRecord>> findMovesByBoard(int workspaceId, BoardType boardType, Set<Long> entityIds) {
        // LinkedHashMap keeps keys in first-seen order, which is each card's earliest move order
        // because rows arrive sorted by time.
        Map<Long, List<StageMoveRecord>> byEntity = new LinkedHashMap<>();
        // A null or empty id set returns the empty map without touching the database, which also
        // avoids an IN clause with no values.
        if (entityIds == null || entityIds.isEmpty()) {
            return byEntity;
        }
        // Ordering by MOVED_AT and then ID breaks ties between moves with the same timestamp, so
        // moves 7 and 9 at one instant stay 7 then 9. Rows are appended in this order, keeping
        // each list oldest first. Reading ID through Number turns it into a long whatever numeric
        // type the generated column has.
        dslContext.selectFrom(KANBAN_STAGE_MOVE)
                .where(KANBAN_STAGE_MOVE.WORKSPACE_ID.eq(workspaceId))
                .and(KANBAN_STAGE_MOVE.BOARD_TYPE.eq(boardType.name()))
                .and(KANBAN_STAGE_MOVE.ENTITY_ID.in(entityIds))
                .orderBy(KANBAN_STAGE_MOVE.MOVED_AT, KANBAN_STAGE_MOVE.ID)
                .fetch()
                .forEach(r -> byEntity.computeIfAbsent(r.get(KANBAN_STAGE_MOVE.ENTITY_ID), k -> new ArrayList<>())
                        .add(new StageMoveRecord(
                                ((Number) r.get(KANBAN_STAGE_MOVE.ID)).longValue(),
                                r.get(KANBAN_STAGE_MOVE.ENTITY_ID),
                                toInstant(r.get(KANBAN_STAGE_MOVE.MOVED_AT)),
                                r.get(KANBAN_STAGE_MOVE.MOVED_BY),
                                r.get(KANBAN_STAGE_MOVE.FROM_STAGE_NAME),
                                r.get(KANBAN_STAGE_MOVE.TO_STAGE_NAME),
                                r.get(KANBAN_STAGE_MOVE.DIRECTION),
                                r.get(KANBAN_STAGE_MOVE.GATE_OUTCOME),
                                r.get(KANBAN_STAGE_MOVE.SKIP_NOTE),
                                r.get(KANBAN_STAGE_MOVE.MOVE_GROUP_ID))));
        return byEntity;
    }

    /** Gate answers of the given cards' moves keyed by move id, each list in question order. */
    public Map<Long, List<GateResponseRecord>> findResponsesByBoard(int workspaceId, BoardType boardType,
                                                                   Set<Long> entityIds) {
        // Keys are inserted in ascending move id because the query orders by MOVE_ID before
        // POSITION.
        Map<Long, List<GateResponseRecord>> byMove = new LinkedHashMap<>();
        if (entityIds == null || entityIds.isEmpty()) {
            return byMove;
        }
        // The join to KANBAN_STAGE_MOVE is what limits answers to one workspace, board and card
        // set, since every filter is on move columns. Only the response table's fields are
        // selected, so rows are read through KANBAN_GATE_RESPONSE fields.
        dslContext.select(KANBAN_GATE_RESPONSE.fields())
                .from(KANBAN_GATE_RESPONSE)
                .join(KANBAN_STAGE_MOVE).on(KANBAN_STAGE_MOVE.ID.eq(KANBAN_GATE_RESPONSE.MOVE_ID))
                .where(KANBAN_STAGE_MOVE.WORKSPACE_ID.eq(workspaceId))
                .and(KANBAN_STAGE_MOVE.BOARD_TYPE.eq(boardType.name()))
                .and(KANBAN_STAGE_MOVE.ENTITY_ID.in(entityIds))
                .orderBy(KANBAN_GATE_RESPONSE.MOVE_ID, KANBAN_GATE_RESPONSE.POSITION)
                .fetch()
                .forEach(r -> {
                    // The same converted long is both the map key and the move id stored in each
                    // record.
                    long moveId = ((Number) r.get(KANBAN_GATE_RESPONSE.MOVE_ID)).longValue();
                    byMove.computeIfAbsent(moveId, k -> new ArrayList<>()).add(new GateResponseRecord(
                            moveId,
                            r.get(KANBAN_GATE_RESPONSE.QUESTION_ID),
                            r.get(KANBAN_GATE_RESPONSE.QUESTION_TEXT),
                            r.get(KANBAN_GATE_RESPONSE.QUESTION_TYPE),
                            r.get(KANBAN_GATE_RESPONSE.ANSWER),
                            r.get(KANBAN_GATE_RESPONSE.POSITION)));
                });
        return byMove;
    }

    /**
     * A stored OffsetDateTime keeps its own offset, and a LocalDateTime is read as UTC, so a local
     * 10:00 becomes 10:00Z. Any other value, including null, yields null.
     */
    static Instant toInstant(Object value) {
        if (value instanceof OffsetDateTime offset) {
            return offset.toInstant();
        }
        if (value instanceof LocalDateTime local) {
            return local.toInstant(ZoneOffset.UTC);
        }
        return null;
    }
}
