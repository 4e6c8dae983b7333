/*
 * Stores and reads the durable SSE event log in sse_event, ordered within a run by sequence
 * number, through typed jOOQ fields built from names. insert writes an SseEventRow. The finders
 * look up a single event by idempotency key within a run, or by event id. findPage lets a caller
 * resume a run's stream after a known sequence number, and deleteByRunId removes a whole run. map
 * turns rows back into SseEventRow, restoring the payload text from JSONB and the terminal
 * RunState from its stored name.
 */
package com.calvitra.sse.repository;

import com.calvitra.sse.api.RunState;
import com.calvitra.sse.durable.SseEventRow;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.JSONB;
import org.jooq.Table;
import org.jooq.impl.DSL;
import org.jooq.impl.SQLDataType;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
public class SseEventRepository {

    /**
     * Names built with DSL.name are rendered as quoted identifiers by default, so they must match
     * the table's actual case.
     */
    private static final Table<org.jooq.Record> EVENT = DSL.table(DSL.name("sse_event"));
    private static final Field<UUID> RUN_ID = DSL.field(DSL.name("run_id"), SQLDataType.UUID);
    private static final Field<Long> SEQUENCE_NO =
            DSL.field(DSL.name("sequence_no"), SQLDataType.BIGINT);
    private static final Field<String> EVENT_ID =
            DSL.field(DSL.name("event_id"), SQLDataType.VARCHAR);
    private static final Field<String> EVENT_NAME =
            DSL.field(DSL.name("event_name"), SQLDataType.VARCHAR);
    private static final Field<Integer> SCHEMA_VERSION =
            DSL.field(DSL.name("schema_version"), SQLDataType.INTEGER);
    private static final Field<JSONB> PAYLOAD =
            DSL.field(DSL.name("payload"), SQLDataType.JSONB);
    private static final Field<String> WIRE_DATA =
            DSL.field(DSL.name("wire_data"), SQLDataType.CLOB);
    private static final Field<String> IDEMPOTENCY_KEY =
            DSL.field(DSL.name("idempotency_key"), SQLDataType.VARCHAR);
    private static final Field<String> TERMINAL_STATE =
            DSL.field(DSL.name("terminal_state"), SQLDataType.VARCHAR);
    private static final Field<OffsetDateTime> CREATED_AT =
            DSL.field(DSL.name("created_at"), SQLDataType.TIMESTAMPWITHTIMEZONE);

    private final DSLContext dsl;

    public void insert(SseEventRow event) {
        // created_at is not written, so its value comes from the table. terminal_state stores the
        // enum name, or null when the row has none.
        dsl.insertInto(EVENT)
                .set(RUN_ID, event.runId())
                .set(SEQUENCE_NO, event.sequenceNo())
                .set(EVENT_ID, event.eventId())
                .set(EVENT_NAME, event.eventName())
                .set(SCHEMA_VERSION, event.schemaVersion())
                .set(PAYLOAD, JSONB.valueOf(event.payload()))
                .set(WIRE_DATA, event.wireData())
                .set(IDEMPOTENCY_KEY, event.idempotencyKey())
                .set(TERMINAL_STATE,
                        event.terminalState() == null ? null : event.terminalState().name())
                .execute();
    }

    /**
     * fetchOptional throws if more than one row matches, so a key may appear only once within a
     * run; a different run can reuse it.
     */
    public Optional<SseEventRow> findByIdempotencyKey(UUID runId, String idempotencyKey) {
        return dsl.selectFrom(EVENT)
                .where(RUN_ID.eq(runId))
                .and(IDEMPOTENCY_KEY.eq(idempotencyKey))
                .fetchOptional()
                .map(this::map);
    }

    /**
     * Event ids are searched across all runs, so a match in two runs makes fetchOptional throw.
     */
    public Optional<SseEventRow> findByEventId(String eventId) {
        return dsl.selectFrom(EVENT)
                .where(EVENT_ID.eq(eventId))
                .fetchOptional()
                .map(this::map);
    }

    /**
     * Returns rows strictly after afterSequence in ascending order, so a caller pages by passing
     * the last sequence it saw. For example, afterSequence 0 with limit 100 returns the first 100
     * rows above 0, and passing the last one's sequence continues from there.
     */
    public List<SseEventRow> findPage(UUID runId, long afterSequence, int limit) {
        return dsl.selectFrom(EVENT)
                .where(RUN_ID.eq(runId))
                .and(SEQUENCE_NO.greaterThan(afterSequence))
                .orderBy(SEQUENCE_NO)
                .limit(limit)
                .fetch()
                .map(this::map);
    }

    /**
     * Returns the number of deleted rows, which is 0 for an unknown run.
     */
    public int deleteByRunId(UUID runId) {
        return dsl.deleteFrom(EVENT).where(RUN_ID.eq(runId)).execute();
    }

    private SseEventRow map(org.jooq.Record row) {
        // A stored name that is not a RunState constant makes valueOf throw
        // IllegalArgumentException while mapping.
        String terminalState = row.get(TERMINAL_STATE);
        JSONB payload = row.get(PAYLOAD);
        return new SseEventRow(
                row.get(RUN_ID),
                row.get(SEQUENCE_NO),
                row.get(EVENT_ID),
                row.get(EVENT_NAME),
                row.get(SCHEMA_VERSION),
                payload == null ? null : payload.data(),
                row.get(WIRE_DATA),
                row.get(IDEMPOTENCY_KEY),
                terminalState == null ? null : RunState.valueOf(terminalState),
                row.get(CREATED_AT));
    }
}
