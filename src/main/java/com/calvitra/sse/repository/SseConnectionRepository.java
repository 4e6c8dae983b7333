/*
 * jOOQ repository over the sse_connections table, using plain string table and column names rather
 * than generated classes. save inserts a row stamped with the current time for creation and
 * heartbeat, then reads it back through RETURNING. The finders select rows and build entities
 * through mapToEntity. The update methods refresh a heartbeat, close one connection, close active
 * rows whose heartbeat is too old, or change a connection's flow id. Rows are never deleted here,
 * only marked inactive with a closed time.
 */
package com.calvitra.sse.repository;

import com.calvitra.sse.entity.SseConnection;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jooq.DSLContext;
import org.jooq.exception.DataAccessException;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Repository
@RequiredArgsConstructor
public class SseConnectionRepository {

    /**
     * Column names shared by every query below; a type is passed to DSL.field only where a value
     * is read back.
     */
    private static final String TABLE_NAME = "sse_connections";
    public static final String CLOSED_AT_FIELD = "closed_at";
    public static final String IS_ACTIVE_FLAG = "is_active";
    public static final String CONNECTION_ID_FIELD = "connection_id";
    public static final String USER_ID_FIELD = "user_id";
    public static final String INSTANCE_ID_FIELD = "instance_id";
    public static final String FLOW_ID_FIELD = "flow_id";
    public static final String CREATED_AT_FIELD = "created_at";
    public static final String LAST_HEARTBEAT_FIELD = "last_heartbeat";

    private final DSLContext dslContext;

    /**
     * A DataAccessException is logged and rethrown unchanged; every other exception, including the
     * null-record failure below, is caught by the generic handler and wrapped in a new
     * RuntimeException.
     */
    @Transactional
    public SseConnection save(SseConnection connection) {
        try {
            log.debug("Saving SSE connection: connectionId={}, userId={}, flowId={}",
                    connection.getConnectionId(), connection.getUserId(), connection.getFlowId());

            // RETURNING lists every mapped column, so the database-assigned id and stored values
            // come back in the same round trip. closed_at is never set by this insert.
            org.jooq.Record record = dslContext.insertInto(DSL.table(TABLE_NAME))
                    .set(DSL.field(CONNECTION_ID_FIELD), connection.getConnectionId())
                    .set(DSL.field(USER_ID_FIELD), connection.getUserId())
                    .set(DSL.field(INSTANCE_ID_FIELD), connection.getInstanceId())
                    .set(DSL.field(FLOW_ID_FIELD), connection.getFlowId())
                    .set(DSL.field(IS_ACTIVE_FLAG), connection.getIsActive())
                    .set(DSL.field(CREATED_AT_FIELD), LocalDateTime.now())
                    .set(DSL.field(LAST_HEARTBEAT_FIELD), LocalDateTime.now())
                    .returning(
                            DSL.field("id", Integer.class),
                            DSL.field(CONNECTION_ID_FIELD, String.class),
                            DSL.field(USER_ID_FIELD, String.class),
                            DSL.field(INSTANCE_ID_FIELD, String.class),
                            DSL.field(FLOW_ID_FIELD, String.class),
                            DSL.field(IS_ACTIVE_FLAG, Boolean.class),
                            DSL.field(CREATED_AT_FIELD, Timestamp.class),
                            DSL.field(LAST_HEARTBEAT_FIELD, Timestamp.class),
                            DSL.field(CLOSED_AT_FIELD, Timestamp.class)
                    )
                    .fetchOne();

            // fetchOne gives null when the insert returns no row.
            if (record == null) {
                log.error("Insert returned null record for connection: {}", connection.getConnectionId());
                throw new RuntimeException("Failed to save SSE connection - insert returned null");
            }

            log.debug("Successfully saved SSE connection with id: {}", record.get(DSL.field("id", Integer.class)));
            return mapToEntity(record);

        } catch (DataAccessException ex) {
            // The log message assumes a duplicate connection id, but every jOOQ
            // DataAccessException takes this branch.
            log.warn("Possible duplicated connection id for the connection: connectionId={}, error={}",
                    connection.getConnectionId(), ex.getMessage(), ex);
            throw ex;
        } catch (Exception e) {
            log.error("Error saving SSE connection: connectionId={}, error={}",
                    connection.getConnectionId(), e.getMessage(), e);
            throw new RuntimeException("Failed to save SSE connection: " + e.getMessage(), e);
        }
    }

    /**
     * fetchOne throws when more than one row matches, so this expects at most one row per
     * connection id.
     */
    public Optional<SseConnection> findByConnectionId(String connectionId) {
        org.jooq.Record record = dslContext.selectFrom(DSL.table(TABLE_NAME))
                .where(DSL.field(CONNECTION_ID_FIELD).eq(connectionId))
                .fetchOne();

        return Optional.ofNullable(record).map(this::mapToEntity);
    }

    public Optional<SseConnection> findByFlowId(String flowId) {
        // Picks the newest row for the flow by created_at, whether active or not; limit 1 keeps
        // fetchOne from throwing when a flow has several rows.
        org.jooq.Record record = dslContext.selectFrom(DSL.table(TABLE_NAME))
                .where(DSL.field(FLOW_ID_FIELD).eq(flowId))
                .orderBy(DSL.field(CREATED_AT_FIELD).desc())
                .limit(1)
                .fetchOne();

        return Optional.ofNullable(record).map(this::mapToEntity);
    }

    /**
     * Only rows flagged active are returned; an unknown user gives an empty list, not an
     * exception.
     */
    public List<SseConnection> findActiveConnectionsByUserId(String userId) {
        return dslContext.selectFrom(DSL.table(TABLE_NAME))
                .where(DSL.field(USER_ID_FIELD).eq(userId))
                .and(DSL.field(IS_ACTIVE_FLAG).eq(true))
                .fetch()
                .map(this::mapToEntity);
    }

    public List<SseConnection> findActiveConnectionsByFlowId(String flowId) {
        return dslContext.selectFrom(DSL.table(TABLE_NAME))
                .where(DSL.field(FLOW_ID_FIELD).eq(flowId))
                .and(DSL.field(IS_ACTIVE_FLAG).eq(true))
                .fetch()
                .map(this::mapToEntity);
    }

    public List<SseConnection> findAllActiveConnections() {
        return dslContext.selectFrom(DSL.table(TABLE_NAME))
                .where(DSL.field(IS_ACTIVE_FLAG).eq(true))
                .fetch()
                .map(this::mapToEntity);
    }

    @Transactional
    public void updateHeartbeat(String connectionId) {
        // An unknown connection id updates nothing and raises no error, because the row count from
        // execute is discarded.
        dslContext.update(DSL.table(TABLE_NAME))
                .set(DSL.field(LAST_HEARTBEAT_FIELD), LocalDateTime.now())
                .where(DSL.field(CONNECTION_ID_FIELD).eq(connectionId))
                .execute();
    }

    @Transactional
    public void closeConnection(String connectionId) {
        // The where clause does not check is_active, so closing an already closed row stamps
        // closed_at again.
        dslContext.update(DSL.table(TABLE_NAME))
                .set(DSL.field(IS_ACTIVE_FLAG), false)
                .set(DSL.field(CLOSED_AT_FIELD), LocalDateTime.now())
                .where(DSL.field(CONNECTION_ID_FIELD).eq(connectionId))
                .execute();
    }

    @Transactional
    public void closeStaleConnections(java.time.LocalDateTime staleThreshold) {
        // Closes active rows whose last heartbeat is strictly before the threshold. With a
        // threshold of 10:00, a row last seen at 09:59 closes and one at 10:00 stays open. A null
        // heartbeat never satisfies lessThan, so such rows stay active.
        dslContext.update(DSL.table(TABLE_NAME))
                .set(DSL.field(IS_ACTIVE_FLAG), false)
                .set(DSL.field(CLOSED_AT_FIELD), LocalDateTime.now())
                .where(DSL.field(IS_ACTIVE_FLAG).eq(true))
                .and(DSL.field(LAST_HEARTBEAT_FIELD).lessThan(staleThreshold))
                .execute();
    }

    /**
     * Timestamps are read as java.sql.Timestamp and converted, with null kept as null. This works
     * for rows from both selectFrom and save's RETURNING, because both carry every column read
     * here.
     */
    private SseConnection mapToEntity(org.jooq.Record sseRecord) {
        Timestamp createdAtTs = sseRecord.get(DSL.field(CREATED_AT_FIELD, Timestamp.class));
        Timestamp lastHeartbeatTs = sseRecord.get(DSL.field(LAST_HEARTBEAT_FIELD, Timestamp.class));
        Timestamp closedAtTs = sseRecord.get(DSL.field(CLOSED_AT_FIELD, Timestamp.class));

        return SseConnection.builder()
                .id(sseRecord.get(DSL.field("id", Integer.class)))
                .connectionId(sseRecord.get(DSL.field(CONNECTION_ID_FIELD, String.class)))
                .userId(sseRecord.get(DSL.field(USER_ID_FIELD, String.class)))
                .instanceId(sseRecord.get(DSL.field(INSTANCE_ID_FIELD, String.class)))
                .flowId(sseRecord.get(DSL.field(FLOW_ID_FIELD, String.class)))
                .isActive(sseRecord.get(DSL.field(IS_ACTIVE_FLAG, Boolean.class)))
                .createdAt(createdAtTs != null ? createdAtTs.toLocalDateTime() : null)
                .lastHeartbeat(lastHeartbeatTs != null ? lastHeartbeatTs.toLocalDateTime() : null)
                .closedAt(closedAtTs != null ? closedAtTs.toLocalDateTime() : null)
                .build();
    }

    @Transactional
    public void updateFlowIdFromConnection(SseConnection connection) {
        // Only flow_id is written from the passed entity, matched on its connection id; its other
        // fields are ignored.
        dslContext
                .update(DSL.table(TABLE_NAME))
                .set(DSL.field(FLOW_ID_FIELD), connection.getFlowId())
                .where(DSL.field(CONNECTION_ID_FIELD).eq(connection.getConnectionId()))
                .execute();
    }
}
