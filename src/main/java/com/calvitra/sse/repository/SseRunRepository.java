/*
 * Stores run records and each run's authorised user list in tables referenced by name through
 * jOOQ. insertIfAbsent creates a run in ACTIVE state with sequence 0, and the finders locate it by
 * identity, id or resource. lockForUpdate holds the row while updateLastSequence advances it, and
 * markTerminal stores the final event with the expiry timestamps that the two cleanup queries
 * later select in skip-locked batches. map turns every fetched row into an SseRunRow.
 */
package com.calvitra.sse.repository;

import com.calvitra.sse.api.RunState;
import com.calvitra.sse.durable.SseRunRow;
import com.calvitra.sse.security.AuthorizedAudience;
import com.calvitra.sse.security.ResourceReference;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.JSONB;
import org.jooq.Record;
import org.jooq.Table;
import org.jooq.impl.SQLDataType;
import org.springframework.stereotype.Repository;

import static org.jooq.impl.DSL.field;
import static org.jooq.impl.DSL.name;
import static org.jooq.impl.DSL.table;

@Repository
@RequiredArgsConstructor
public class SseRunRepository {

    /**
     * Tables and columns are referenced by plain name rather than by generated classes, so a
     * schema mismatch only fails when a query runs; unqualified fields work because each query
     * reads a single table.
     */
    private static final Table<Record> RUN = table(name("sse_run"));
    private static final Table<Record> AUDIENCE = table(name("sse_run_audience"));
    private static final Table<Record> EVENT = table(name("sse_event"));

    private static final Field<UUID> RUN_ID = field(name("run_id"), UUID.class);
    private static final Field<String> FLOW_TYPE = field(name("flow_type"), String.class);
    private static final Field<Integer> WORKSPACE_ID = field(name("workspace_id"), Integer.class);
    private static final Field<String> RESOURCE_TYPE = field(name("resource_type"), String.class);
    private static final Field<String> RESOURCE_ID = field(name("resource_id"), String.class);
    private static final Field<String> ATTEMPT_KEY = field(name("attempt_key"), String.class);
    private static final Field<String> AUDIENCE_MODE = field(name("audience_mode"), String.class);
    private static final Field<String> STATE = field(name("state"), String.class);
    private static final Field<Long> LAST_SEQUENCE = field(name("last_sequence"), Long.class);
    private static final Field<OffsetDateTime> CREATED_AT = field(name("created_at"), OffsetDateTime.class);
    private static final Field<OffsetDateTime> TERMINAL_AT = field(name("terminal_at"), OffsetDateTime.class);
    private static final Field<OffsetDateTime> EVENTS_EXPIRE_AT = field(name("events_expire_at"), OffsetDateTime.class);
    private static final Field<OffsetDateTime> SNAPSHOT_EXPIRES_AT = field(name("snapshot_expires_at"), OffsetDateTime.class);
    private static final Field<Long> TERMINAL_SEQUENCE = field(name("terminal_sequence"), Long.class);
    private static final Field<String> TERMINAL_EVENT_ID = field(name("terminal_event_id"), String.class);
    private static final Field<String> TERMINAL_EVENT_NAME = field(name("terminal_event_name"), String.class);
    private static final Field<Integer> TERMINAL_SCHEMA_VERSION = field(name("terminal_schema_version"), Integer.class);
    private static final Field<JSONB> TERMINAL_PAYLOAD = field(name("terminal_payload"), JSONB.class);
    private static final Field<String> TERMINAL_WIRE_DATA = field(name("terminal_wire_data"), SQLDataType.CLOB);
    private static final Field<String> USER_ID = field(name("user_id"), String.class);
    /**
     * These two are table-qualified because both tables have run_id; inside the EXISTS subquery an
     * unqualified run_id would bind to sse_event's own column and the correlation would always be
     * true.
     */
    private static final Field<UUID> EVENT_RUN_ID = field(name("sse_event", "run_id"), UUID.class);
    private static final Field<UUID> RUN_TABLE_RUN_ID = field(name("sse_run", "run_id"), UUID.class);

    private final DSLContext dsl;

    /**
     * All five identity columns are matched with equality, so a null argument never matches
     * because SQL comparison with NULL is not true; fetchOptional throws if more than one row
     * matches.
     */
    public Optional<SseRunRow> findByIdentity(String flowType, ResourceReference resource, String attemptKey) {
        return dsl.selectFrom(RUN)
                .where(FLOW_TYPE.eq(flowType))
                .and(WORKSPACE_ID.eq(resource.workspaceId()))
                .and(RESOURCE_TYPE.eq(resource.resourceType()))
                .and(RESOURCE_ID.eq(resource.resourceId()))
                .and(ATTEMPT_KEY.eq(attemptKey))
                .fetchOptional()
                .map(this::map);
    }

    public Optional<SseRunRow> findById(UUID runId) {
        return dsl.selectFrom(RUN)
                .where(RUN_ID.eq(runId))
                .fetchOptional()
                .map(this::map);
    }

    /**
     * Returns the run with the greatest created_at for this flow and resource; insertIfAbsent
     * never sets created_at, and runs tied on it come back in no defined order.
     */
    public Optional<SseRunRow> findLatestByResource(String flowType, ResourceReference resource) {
        return dsl.selectFrom(RUN)
                .where(FLOW_TYPE.eq(flowType))
                .and(WORKSPACE_ID.eq(resource.workspaceId()))
                .and(RESOURCE_TYPE.eq(resource.resourceType()))
                .and(RESOURCE_ID.eq(resource.resourceId()))
                .orderBy(CREATED_AT.desc())
                .limit(1)
                .fetchOptional()
                .map(this::map);
    }

    /**
     * On a uniqueness conflict nothing is written and no error is raised, so the stored row may
     * carry a different runId; callers should re-read it, for example with findByIdentity.
     */
    public void insertIfAbsent(
            UUID runId,
            String flowType,
            ResourceReference resource,
            String attemptKey,
            AuthorizedAudience.Mode audienceMode
    ) {
        dsl.insertInto(RUN)
                .set(RUN_ID, runId)
                .set(FLOW_TYPE, flowType)
                .set(WORKSPACE_ID, resource.workspaceId())
                .set(RESOURCE_TYPE, resource.resourceType())
                .set(RESOURCE_ID, resource.resourceId())
                .set(ATTEMPT_KEY, attemptKey)
                .set(AUDIENCE_MODE, audienceMode.name())
                .set(STATE, RunState.ACTIVE.name())
                .set(LAST_SEQUENCE, 0L)
                .onConflictDoNothing()
                .execute();
    }

    /**
     * SELECT ... FOR UPDATE blocks while another transaction holds the row, and the lock ends with
     * the enclosing transaction, so this must run in the same transaction as the writes it guards.
     */
    public Optional<SseRunRow> lockForUpdate(UUID runId) {
        return dsl.selectFrom(RUN)
                .where(RUN_ID.eq(runId))
                .forUpdate()
                .fetchOptional()
                .map(this::map);
    }

    /**
     * Overwrites last_sequence without comparing it to the stored value, so keeping sequences
     * increasing is left to the caller.
     */
    public void updateLastSequence(UUID runId, long sequence) {
        dsl.update(RUN)
                .set(LAST_SEQUENCE, sequence)
                .where(RUN_ID.eq(runId))
                .execute();
    }

    /**
     * One statement sets both last_sequence and terminal_sequence to sequence and stores the
     * terminal event; the three timestamps feed the cleanup queries below. The payload text is
     * stored as JSONB while wireData is kept as given, and an unknown runId changes nothing
     * without error.
     */
    public void markTerminal(
            UUID runId,
            RunState state,
            long sequence,
            String eventId,
            String eventName,
            int schemaVersion,
            String payload,
            String wireData,
            OffsetDateTime terminalAt,
            OffsetDateTime eventsExpireAt,
            OffsetDateTime snapshotExpiresAt
    ) {
        dsl.update(RUN)
                .set(STATE, state.name())
                .set(LAST_SEQUENCE, sequence)
                .set(TERMINAL_AT, terminalAt)
                .set(EVENTS_EXPIRE_AT, eventsExpireAt)
                .set(SNAPSHOT_EXPIRES_AT, snapshotExpiresAt)
                .set(TERMINAL_SEQUENCE, sequence)
                .set(TERMINAL_EVENT_ID, eventId)
                .set(TERMINAL_EVENT_NAME, eventName)
                .set(TERMINAL_SCHEMA_VERSION, schemaVersion)
                .set(TERMINAL_PAYLOAD, JSONB.valueOf(payload))
                .set(TERMINAL_WIRE_DATA, wireData)
                .where(RUN_ID.eq(runId))
                .execute();
    }

    /**
     * Issues one insert per user; an empty set issues none, and users already recorded for the run
     * are skipped by the conflict clause instead of failing.
     */
    public void insertAudience(UUID runId, Set<String> users) {
        for (String user : users) {
            dsl.insertInto(AUDIENCE)
                    .set(RUN_ID, runId)
                    .set(USER_ID, user)
                    .onConflictDoNothing()
                    .execute();
        }
    }

    /**
     * Returns an empty set when the run has no audience rows.
     */
    public Set<String> findAudience(UUID runId) {
        return dsl.select(USER_ID)
                .from(AUDIENCE)
                .where(RUN_ID.eq(runId))
                .fetchSet(USER_ID);
    }

    /**
     * Picks runs whose event retention has passed and that still have at least one event row,
     * oldest expiry first; a null events_expire_at never matches. SKIP LOCKED gives concurrent
     * workers disjoint batches, and the locks last until the caller's transaction ends.
     */
    public List<UUID> findRunsWithExpiredEvents(OffsetDateTime now, int limit) {
        return dsl.select(RUN_ID)
                .from(RUN)
                .where(EVENTS_EXPIRE_AT.lessOrEqual(now))
                .andExists(dsl.selectOne().from(EVENT).where(EVENT_RUN_ID.eq(RUN_TABLE_RUN_ID)))
                .orderBy(EVENTS_EXPIRE_AT)
                .limit(limit)
                .forUpdate()
                .skipLocked()
                .fetch(RUN_ID);
    }

    /**
     * Uses the same batching as above but has no existence check, so a run is returned whenever
     * snapshot_expires_at is at or before now.
     */
    public List<UUID> findRunsWithExpiredSnapshots(OffsetDateTime now, int limit) {
        return dsl.select(RUN_ID)
                .from(RUN)
                .where(SNAPSHOT_EXPIRES_AT.lessOrEqual(now))
                .orderBy(SNAPSHOT_EXPIRES_AT)
                .limit(limit)
                .forUpdate()
                .skipLocked()
                .fetch(RUN_ID);
    }

    /**
     * Unlike findLatestByResource, this ignores workspace_id, so it can return a run from any
     * workspace with the same resource type and id.
     */
    public Optional<SseRunRow> findLatestByResourceId(String flowType, String resourceType, String resourceId) {
        return dsl.selectFrom(RUN)
                .where(FLOW_TYPE.eq(flowType))
                .and(RESOURCE_TYPE.eq(resourceType))
                .and(RESOURCE_ID.eq(resourceId))
                .orderBy(CREATED_AT.desc())
                .limit(1)
                .fetchOptional()
                .map(this::map);
    }

    /** Remove o run. */
    public void delete(UUID runId) {
        dsl.deleteFrom(RUN).where(RUN_ID.eq(runId)).execute();
    }

    /**
     * valueOf throws if a stored enum text is null or not a constant name; the payload is
     * null-checked because only markTerminal sets it, and is then unwrapped back to its JSON text.
     */
    private SseRunRow map(Record r) {
        JSONB terminalPayload = r.get(TERMINAL_PAYLOAD);
        return new SseRunRow(
                r.get(RUN_ID),
                r.get(FLOW_TYPE),
                r.get(WORKSPACE_ID),
                r.get(RESOURCE_TYPE),
                r.get(RESOURCE_ID),
                r.get(ATTEMPT_KEY),
                AuthorizedAudience.Mode.valueOf(r.get(AUDIENCE_MODE)),
                RunState.valueOf(r.get(STATE)),
                r.get(LAST_SEQUENCE),
                r.get(CREATED_AT),
                r.get(TERMINAL_AT),
                r.get(EVENTS_EXPIRE_AT),
                r.get(SNAPSHOT_EXPIRES_AT),
                r.get(TERMINAL_SEQUENCE),
                r.get(TERMINAL_EVENT_ID),
                r.get(TERMINAL_EVENT_NAME),
                r.get(TERMINAL_SCHEMA_VERSION),
                terminalPayload == null ? null : terminalPayload.data(),
                r.get(TERMINAL_WIRE_DATA)
        );
    }
}
