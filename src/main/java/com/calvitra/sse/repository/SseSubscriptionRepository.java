/*
 * Stores subscription rows that tie a connection to a run and user, with a lease the writer keeps
 * extending. insert creates the row, renewLease records progress and pushes the lease forward, and
 * close, revokeForUser and closeExpiredLeases move OPEN rows to CLOSED or REVOKED. Every
 * transition applies only to OPEN rows, so the first one to land wins, and findRevokedOrClosed
 * shows which of a set of ids were ended elsewhere.
 */
package com.calvitra.sse.repository;

import com.calvitra.sse.durable.SseSubscriptionRow;
import com.calvitra.sse.durable.SubscriptionStatus;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.Record;
import org.jooq.Table;
import org.springframework.stereotype.Repository;

import static org.jooq.impl.DSL.field;
import static org.jooq.impl.DSL.name;
import static org.jooq.impl.DSL.table;

@Repository
@RequiredArgsConstructor
public class SseSubscriptionRepository {

    private static final Table<Record> SUBSCRIPTION = table(name("sse_subscription"));

    private static final Field<UUID> SUBSCRIPTION_ID = field(name("subscription_id"), UUID.class);
    private static final Field<String> CONNECTION_ID = field(name("connection_id"), String.class);
    private static final Field<UUID> RUN_ID = field(name("run_id"), UUID.class);
    private static final Field<Integer> WORKSPACE_ID = field(name("workspace_id"), Integer.class);
    private static final Field<String> USER_ID = field(name("user_id"), String.class);
    private static final Field<String> INSTANCE_ID = field(name("instance_id"), String.class);
    private static final Field<String> FLOW_TYPE = field(name("flow_type"), String.class);
    private static final Field<String> STATUS = field(name("status"), String.class);
    private static final Field<Long> INITIAL_SEQUENCE = field(name("initial_sequence"), Long.class);
    private static final Field<Long> LAST_WRITTEN_SEQUENCE = field(name("last_written_sequence"), Long.class);
    private static final Field<OffsetDateTime> CREATED_AT = field(name("created_at"), OffsetDateTime.class);
    private static final Field<OffsetDateTime> LEASE_EXPIRES_AT = field(name("lease_expires_at"), OffsetDateTime.class);
    private static final Field<OffsetDateTime> CLOSED_AT = field(name("closed_at"), OffsetDateTime.class);

    private final DSLContext dsl;

    /**
     * created_at and closed_at are not written here; created_at is left to the table, and
     * closed_at stays unset until a transition fills it.
     */
    public void insert(SseSubscriptionRow row) {
        dsl.insertInto(SUBSCRIPTION)
                .set(SUBSCRIPTION_ID, row.subscriptionId())
                .set(CONNECTION_ID, row.connectionId())
                .set(RUN_ID, row.runId())
                .set(WORKSPACE_ID, row.workspaceId())
                .set(USER_ID, row.userId())
                .set(INSTANCE_ID, row.instanceId())
                .set(FLOW_TYPE, row.flowType())
                .set(STATUS, row.status().name())
                .set(INITIAL_SEQUENCE, row.initialSequence())
                .set(LAST_WRITTEN_SEQUENCE, row.lastWrittenSequence())
                .set(LEASE_EXPIRES_AT, row.leaseExpiresAt())
                .execute();
    }

    public Optional<SseSubscriptionRow> findById(UUID subscriptionId) {
        return dsl.selectFrom(SUBSCRIPTION)
                .where(SUBSCRIPTION_ID.eq(subscriptionId))
                .fetchOptional()
                .map(this::map);
    }

    /**
     * Returns the number of rows changed: 0 means the id is unknown or the subscription is no
     * longer OPEN, which lets the caller detect a close or revoke made elsewhere.
     */
    public int renewLease(UUID subscriptionId, long lastWrittenSequence, OffsetDateTime leaseExpiresAt) {
        return dsl.update(SUBSCRIPTION)
                .set(LAST_WRITTEN_SEQUENCE, lastWrittenSequence)
                .set(LEASE_EXPIRES_AT, leaseExpiresAt)
                .where(SUBSCRIPTION_ID.eq(subscriptionId))
                .and(STATUS.eq(SubscriptionStatus.OPEN.name()))
                .execute();
    }

    /**
     * Because of the OPEN guard, closing a revoked or already closed subscription changes nothing
     * and keeps its earlier closed_at and last_written_sequence.
     */
    public void close(UUID subscriptionId, OffsetDateTime closedAt, long lastWrittenSequence) {
        dsl.update(SUBSCRIPTION)
                .set(STATUS, SubscriptionStatus.CLOSED.name())
                .set(CLOSED_AT, closedAt)
                .set(LAST_WRITTEN_SEQUENCE, lastWrittenSequence)
                .where(SUBSCRIPTION_ID.eq(subscriptionId))
                .and(STATUS.eq(SubscriptionStatus.OPEN.name()))
                .execute();
    }

    /**
     * A null workspaceId becomes noCondition, which revokes the user's OPEN subscriptions in every
     * workspace; returns the number revoked.
     */
    public int revokeForUser(Integer workspaceId, String userId, OffsetDateTime closedAt) {
        return dsl.update(SUBSCRIPTION)
                .set(STATUS, SubscriptionStatus.REVOKED.name())
                .set(CLOSED_AT, closedAt)
                .where(USER_ID.eq(userId))
                .and(workspaceId == null ? org.jooq.impl.DSL.noCondition() : WORKSPACE_ID.eq(workspaceId))
                .and(STATUS.eq(SubscriptionStatus.OPEN.name()))
                .execute();
    }

    /**
     * An empty list returns at once without a query; otherwise it returns the given ids whose
     * status is anything but OPEN, and ids with no row simply do not appear.
     */
    public List<SseSubscriptionRow> findRevokedOrClosed(List<UUID> subscriptionIds) {
        if (subscriptionIds.isEmpty()) {
            return List.of();
        }
        return dsl.selectFrom(SUBSCRIPTION)
                .where(SUBSCRIPTION_ID.in(subscriptionIds))
                .and(STATUS.ne(SubscriptionStatus.OPEN.name()))
                .fetch()
                .map(this::map);
    }

    /**
     * Uses a strict less-than, so a lease ending exactly at now still counts as live, unlike the
     * run expiry queries, which use at-or-before; a null lease never matches. Returns the number
     * closed.
     */
    public int closeExpiredLeases(OffsetDateTime now) {
        return dsl.update(SUBSCRIPTION)
                .set(STATUS, SubscriptionStatus.CLOSED.name())
                .set(CLOSED_AT, now)
                .where(STATUS.eq(SubscriptionStatus.OPEN.name()))
                .and(LEASE_EXPIRES_AT.lessThan(now))
                .execute();
    }

    /**
     * valueOf throws if the stored status text is not a SubscriptionStatus constant.
     */
    private SseSubscriptionRow map(Record r) {
        return new SseSubscriptionRow(
                r.get(SUBSCRIPTION_ID),
                r.get(CONNECTION_ID),
                r.get(RUN_ID),
                r.get(WORKSPACE_ID),
                r.get(USER_ID),
                r.get(INSTANCE_ID),
                r.get(FLOW_TYPE),
                SubscriptionStatus.valueOf(r.get(STATUS)),
                r.get(INITIAL_SEQUENCE),
                r.get(LAST_WRITTEN_SEQUENCE),
                r.get(CREATED_AT),
                r.get(LEASE_EXPIRES_AT),
                r.get(CLOSED_AT)
        );
    }
}
