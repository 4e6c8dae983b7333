/*
 * Reads KANBAN_STAGE_MOVE rows as KanbanStageMove objects through jOOQ's DAOImpl base class, which
 * holds the attached Configuration and runs every query. Each column has two finders. The range
 * finder passes the column and two bounds to fetchRange, and the set finder passes the column and
 * a varargs array to fetch. The id column also has single-row lookups. getId tells the base class
 * which value is the Integer primary key, so the inherited insert, update, delete and exists calls
 * can find a row. This class keeps no state of its own beyond what the base class stores.
 */
package com.calvitra.documentstore.db.tables.daos;

import com.calvitra.documentstore.db.tables.pojos.KanbanStageMove;
import com.calvitra.documentstore.db.tables.records.KanbanStageMoveRecord;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.jooq.Configuration;
import org.jooq.impl.DAOImpl;

@SuppressWarnings({ "all", "unchecked", "rawtypes", "this-escape" })
public class KanbanStageMoveDao extends DAOImpl<KanbanStageMoveRecord, KanbanStageMove, Integer> {

    /**
     * Create a new KanbanStageMoveDao without any configuration
     */
    public KanbanStageMoveDao() {
        // Passes the table and the POJO class so the base class can map each fetched record onto a
        // new KanbanStageMove. This form attaches no Configuration, so setConfiguration must be
        // called before any finder runs, because every query is executed through that
        // Configuration.
        super(com.calvitra.documentstore.db.tables.KanbanStageMove.KANBAN_STAGE_MOVE, KanbanStageMove.class);
    }

    /**
     * Create a new KanbanStageMoveDao with an attached configuration
     */
    public KanbanStageMoveDao(Configuration configuration) {
        // Binds the DAO to the given Configuration at once. Every finder and inherited write then
        // uses its connection and SQL dialect.
        super(com.calvitra.documentstore.db.tables.KanbanStageMove.KANBAN_STAGE_MOVE, KanbanStageMove.class,
                configuration);
    }

    // The base class reads this key when it updates, deletes or checks a POJO. Because the key is
    // an Integer, a POJO that has not yet been stored can return null here.
    @Override
    public Integer getId(KanbanStageMove object) {
        return object.getId();
    }

    /**
     * Fetch records that have <code>id BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<KanbanStageMove> fetchRangeOfId(Integer lowerInclusive, Integer upperInclusive) {
        // fetchRange handles null bounds. Two nulls add no condition and return every row. A null
        // lower bound becomes id <= upper, and a null upper bound becomes id >= lower. Both ends
        // are inclusive, so (5, 7) returns ids 5, 6 and 7, while (7, 5) returns nothing.
        return fetchRange(com.calvitra.documentstore.db.tables.KanbanStageMove.KANBAN_STAGE_MOVE.ID,
                lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>id IN (values)</code>
     */
    public List<KanbanStageMove> fetchById(Integer... values) {
        // An empty array yields an empty list. Ids with no row are left out, so the result can be
        // shorter than the input. No ORDER BY is added, so the rows come back in whatever order
        // the database returns them.
        return fetch(com.calvitra.documentstore.db.tables.KanbanStageMove.KANBAN_STAGE_MOVE.ID, values);
    }

    /**
     * Fetch a unique record that has <code>id = value</code>
     */
    public KanbanStageMove fetchOneById(Integer value) {
        // Returns null when no row matches and throws jOOQ's TooManyRowsException if more than one
        // does. On the primary key, at most one row can match.
        return fetchOne(com.calvitra.documentstore.db.tables.KanbanStageMove.KANBAN_STAGE_MOVE.ID, value);
    }

    /**
     * Fetch a unique record that has <code>id = value</code>
     */
    public Optional<KanbanStageMove> fetchOptionalById(Integer value) {
        // Runs the same lookup as fetchOneById, but a missing row gives Optional.empty() instead
        // of null.
        return fetchOptional(com.calvitra.documentstore.db.tables.KanbanStageMove.KANBAN_STAGE_MOVE.ID, value);
    }

    /**
     * Fetch records that have <code>workspace_id BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<KanbanStageMove> fetchRangeOfWorkspaceId(Integer lowerInclusive, Integer upperInclusive) {
        // Selects moves across a span of workspaces: (10, 12) covers workspaces 10, 11 and 12. A
        // row whose workspace_id is NULL never satisfies BETWEEN.
        return fetchRange(com.calvitra.documentstore.db.tables.KanbanStageMove.KANBAN_STAGE_MOVE.WORKSPACE_ID,
                lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>workspace_id IN (values)</code>
     */
    public List<KanbanStageMove> fetchByWorkspaceId(Integer... values) {
        return fetch(com.calvitra.documentstore.db.tables.KanbanStageMove.KANBAN_STAGE_MOVE.WORKSPACE_ID, values);
    }

    /**
     * Fetch records that have <code>board_type BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<KanbanStageMove> fetchRangeOfBoardType(String lowerInclusive, String upperInclusive) {
        // String bounds compare by the database's ordering for the column. For example, ('A', 'C')
        // includes 'B' and 'C' but not 'Ca', which sorts after 'C'.
        return fetchRange(com.calvitra.documentstore.db.tables.KanbanStageMove.KANBAN_STAGE_MOVE.BOARD_TYPE,
                lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>board_type IN (values)</code>
     */
    public List<KanbanStageMove> fetchByBoardType(String... values) {
        return fetch(com.calvitra.documentstore.db.tables.KanbanStageMove.KANBAN_STAGE_MOVE.BOARD_TYPE, values);
    }

    /**
     * Fetch records that have <code>entity_id BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<KanbanStageMove> fetchRangeOfEntityId(Long lowerInclusive, Long upperInclusive) {
        // entity_id is a Long column, so the bounds are Long values. The same null-bound rules as
        // fetchRangeOfId apply.
        return fetchRange(com.calvitra.documentstore.db.tables.KanbanStageMove.KANBAN_STAGE_MOVE.ENTITY_ID,
                lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>entity_id IN (values)</code>
     */
    public List<KanbanStageMove> fetchByEntityId(Long... values) {
        return fetch(com.calvitra.documentstore.db.tables.KanbanStageMove.KANBAN_STAGE_MOVE.ENTITY_ID, values);
    }

    /**
     * Fetch records that have <code>moved_by BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<KanbanStageMove> fetchRangeOfMovedBy(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.KanbanStageMove.KANBAN_STAGE_MOVE.MOVED_BY,
                lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>moved_by IN (values)</code>
     */
    public List<KanbanStageMove> fetchByMovedBy(String... values) {
        // A value must equal the stored moved_by exactly, because no trimming or case folding is
        // applied before the IN comparison.
        return fetch(com.calvitra.documentstore.db.tables.KanbanStageMove.KANBAN_STAGE_MOVE.MOVED_BY, values);
    }

    /**
     * Fetch records that have <code>moved_at BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<KanbanStageMove> fetchRangeOfMovedAt(LocalDateTime lowerInclusive, LocalDateTime upperInclusive) {
        // LocalDateTime values carry no offset, so they are compared with the stored moved_at
        // exactly as written. Because the upper bound is inclusive, the range (day 00:00, next day
        // 00:00) also picks up a move stamped exactly at the next midnight.
        return fetchRange(com.calvitra.documentstore.db.tables.KanbanStageMove.KANBAN_STAGE_MOVE.MOVED_AT,
                lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>moved_at IN (values)</code>
     */
    public List<KanbanStageMove> fetchByMovedAt(LocalDateTime... values) {
        // Matches exact instants only. A move stored with fractional seconds is missed unless the
        // given value has the same fraction.
        return fetch(com.calvitra.documentstore.db.tables.KanbanStageMove.KANBAN_STAGE_MOVE.MOVED_AT, values);
    }

    /**
     * Fetch records that have <code>from_stage_name BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<KanbanStageMove> fetchRangeOfFromStageName(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.KanbanStageMove.KANBAN_STAGE_MOVE.FROM_STAGE_NAME,
                lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>from_stage_name IN (values)</code>
     */
    public List<KanbanStageMove> fetchByFromStageName(String... values) {
        // This finder matches only the stage a move left. Moves into a stage are found with
        // fetchByToStageName, which checks the other column.
        return fetch(com.calvitra.documentstore.db.tables.KanbanStageMove.KANBAN_STAGE_MOVE.FROM_STAGE_NAME,
                values);
    }

    /**
     * Fetch records that have <code>to_stage_name BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<KanbanStageMove> fetchRangeOfToStageName(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.KanbanStageMove.KANBAN_STAGE_MOVE.TO_STAGE_NAME,
                lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>to_stage_name IN (values)</code>
     */
    public List<KanbanStageMove> fetchByToStageName(String... values) {
        // Matches only the stage a move entered. Calling both stage finders with one name gives
        // two separate lists, and a move between two stages of that name would appear in both.
        return fetch(com.calvitra.documentstore.db.tables.KanbanStageMove.KANBAN_STAGE_MOVE.TO_STAGE_NAME, values);
    }

    /**
     * Fetch records that have <code>direction BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<KanbanStageMove> fetchRangeOfDirection(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.KanbanStageMove.KANBAN_STAGE_MOVE.DIRECTION,
                lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>direction IN (values)</code>
     */
    public List<KanbanStageMove> fetchByDirection(String... values) {
        // Only the listed direction strings match. This finder does not check which direction
        // values are allowed.
        return fetch(com.calvitra.documentstore.db.tables.KanbanStageMove.KANBAN_STAGE_MOVE.DIRECTION, values);
    }

    /**
     * Fetch records that have <code>gate_outcome BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<KanbanStageMove> fetchRangeOfGateOutcome(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.KanbanStageMove.KANBAN_STAGE_MOVE.GATE_OUTCOME,
                lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>gate_outcome IN (values)</code>
     */
    public List<KanbanStageMove> fetchByGateOutcome(String... values) {
        // Matches exact gate_outcome strings. Passing several values returns the moves that have
        // any one of them.
        return fetch(com.calvitra.documentstore.db.tables.KanbanStageMove.KANBAN_STAGE_MOVE.GATE_OUTCOME, values);
    }

    /**
     * Fetch records that have <code>skip_note BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<KanbanStageMove> fetchRangeOfSkipNote(String lowerInclusive, String upperInclusive) {
        return fetchRange(com.calvitra.documentstore.db.tables.KanbanStageMove.KANBAN_STAGE_MOVE.SKIP_NOTE,
                lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>skip_note IN (values)</code>
     */
    public List<KanbanStageMove> fetchBySkipNote(String... values) {
        // A NULL skip_note is never matched, even when null is among the values, because SQL IN
        // never treats NULL as equal to anything.
        return fetch(com.calvitra.documentstore.db.tables.KanbanStageMove.KANBAN_STAGE_MOVE.SKIP_NOTE, values);
    }

    /**
     * Fetch records that have <code>move_group_id BETWEEN lowerInclusive AND upperInclusive</code>
     */
    public List<KanbanStageMove> fetchRangeOfMoveGroupId(UUID lowerInclusive, UUID upperInclusive) {
        // UUID bounds follow the database's ordering for UUIDs, which need not follow the order in
        // which they were created. To gather the moves that share one group id, call
        // fetchByMoveGroupId with that single UUID.
        return fetchRange(com.calvitra.documentstore.db.tables.KanbanStageMove.KANBAN_STAGE_MOVE.MOVE_GROUP_ID,
                lowerInclusive, upperInclusive);
    }

    /**
     * Fetch records that have <code>move_group_id IN (values)</code>
     */
    public List<KanbanStageMove> fetchByMoveGroupId(UUID... values) {
        // fetchByMoveGroupId(g) returns every move whose move_group_id is g in one list. Several
        // ids return the moves of all those groups mixed together.
        return fetch(com.calvitra.documentstore.db.tables.KanbanStageMove.KANBAN_STAGE_MOVE.MOVE_GROUP_ID, values);
    }
}
