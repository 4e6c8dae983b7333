/*
 * Runs the SQL behind the AI usage report and timeline: grouped token and call sums,
 * earliest-event lookups, and name lookups against the users and workspace members tables. Every
 * event query starts from a condition built from a scope record, which always pins the workspace,
 * the sources and the retention cutoff. Callers then add a half-open range, from inclusive to
 * exclusive. Usernames are compared after lower-casing both sides, so "Ann" and "ann" count as one
 * user, and the shared static fields keep that key the same in every query.
 */
package com.calvitra.llmusage.report;

import static com.calvitra.documentstore.db.Tables.USERS;
import static com.calvitra.documentstore.db.Tables.WORKSPACE_USERS;
import static com.calvitra.documentstore.db.tables.LlmUsageEvent.LLM_USAGE_EVENT;

import com.calvitra.llmusage.LlmUsageFeature;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.impl.DSL;
import org.jooq.impl.SQLDataType;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
public class LlmUsageReportRepository {

    /**
     * An event is measured only when both token counts are present, so an event with just one
     * count is counted as unmeasured, though SUM still adds its one present value to that token
     * total.
     */
    private static final Condition MEASURED = LLM_USAGE_EVENT.PROMPT_TOKENS.isNotNull()
            .and(LLM_USAGE_EVENT.COMPLETION_TOKENS.isNotNull());

    /** PostgreSQL's byte-wise collation, independent of the locale. */
    private static final String BYTE_ORDER = "C";

    /** Case-insensitive key of an event's username. */
    private static final Field<String> USER_KEY = DSL.lower(LLM_USAGE_EVENT.USERNAME);

    /** The calendar day of an event in UTC. */
    private static final Field<LocalDate> UTC_DAY = DSL.field(
            "cast({0} at time zone 'UTC' as date)", SQLDataType.LOCALDATE, LLM_USAGE_EVENT.OCCURRED_AT);

    private final DSLContext dsl;

    /** Token and call totals per user, feature and provider within the given range. */
    public List<LlmUsageCell> sumByUserFeatureAndProvider(
            LlmUsageReportScope scope, OffsetDateTime fromInclusive, OffsetDateTime toExclusive) {
        // SUM skips nulls and returns NULL for a group in which no event has that count, so a
        // group of unmeasured calls can yield a null token total; the cast makes the result read
        // as Long.
        Field<Long> inputTokens = DSL.sum(LLM_USAGE_EVENT.PROMPT_TOKENS).cast(SQLDataType.BIGINT);
        Field<Long> outputTokens = DSL.sum(LLM_USAGE_EVENT.COMPLETION_TOKENS).cast(SQLDataType.BIGINT);
        // The measured and unmeasured filters split every group exactly, because IS NOT NULL never
        // yields NULL; for example, 5 events with 3 fully measured give 3 and 2.
        Field<Long> measuredCalls = DSL.count().filterWhere(MEASURED).cast(SQLDataType.BIGINT);
        Field<Long> unmeasuredCalls = DSL.count().filterWhere(DSL.not(MEASURED)).cast(SQLDataType.BIGINT);
        /*
         * One display name per user key: the byte-order smallest spelling, taken over all groups
         * that share the key.
         */
        Field<String> userName = DSL.min(DSL.min(LLM_USAGE_EVENT.USERNAME.collate(BYTE_ORDER)))
                .over(DSL.partitionBy(USER_KEY));
        // The select groups by the lower-cased key, so the raw username can only be read through
        // an aggregate. The inner MIN aggregates per group, and the outer MIN OVER runs after
        // grouping across all rows of the key, so each row shows the same name. Under byte order
        // "Ann" sorts before "ann", since 'A' is byte 0x41 and 'a' is 0x61.
        return dsl.select(userName, LLM_USAGE_EVENT.FEATURE, LLM_USAGE_EVENT.PROVIDER,
                        inputTokens, outputTokens, measuredCalls, unmeasuredCalls)
                .from(LLM_USAGE_EVENT)
                .where(scoped(scope))
                .and(LLM_USAGE_EVENT.OCCURRED_AT.ge(fromInclusive))
                .and(LLM_USAGE_EVENT.OCCURRED_AT.lt(toExclusive))
                .groupBy(USER_KEY, LLM_USAGE_EVENT.FEATURE, LLM_USAGE_EVENT.PROVIDER)
                .orderBy(USER_KEY, LLM_USAGE_EVENT.FEATURE, LLM_USAGE_EVENT.PROVIDER)
                .fetch(row -> new LlmUsageCell(
                        row.get(userName),
                        row.get(LLM_USAGE_EVENT.FEATURE),
                        row.get(LLM_USAGE_EVENT.PROVIDER),
                        row.get(inputTokens),
                        row.get(outputTokens),
                        row.get(measuredCalls),
                        row.get(unmeasuredCalls)));
    }

    /**
     * Tokens and call counts per UTC day, user and feature. Prompt and completion tokens are
     * summed together; a missing token count adds zero.
     */
    public List<LlmUsageDailyCell> sumDailyTokensByUserAndFeature(
            LlmUsageTimelineScope scope, OffsetDateTime fromInclusive, OffsetDateTime toExclusive) {
        // Each event's two counts are added before summing, so events (100, 50) and (30, null)
        // give 180. A group always has at least one event, so the total is never null.
        Field<Long> tokens = DSL.sum(DSL.coalesce(LLM_USAGE_EVENT.PROMPT_TOKENS, 0L)
                        .plus(DSL.coalesce(LLM_USAGE_EVENT.COMPLETION_TOKENS, 0L)))
                .cast(SQLDataType.BIGINT);
        // Counts every event in the group, so the measured count is calls minus unmeasuredCalls.
        Field<Long> calls = DSL.count().cast(SQLDataType.BIGINT);
        Field<Long> unmeasuredCalls = DSL.count().filterWhere(DSL.not(MEASURED)).cast(SQLDataType.BIGINT);
        // Same display name per user key as in sumByUserFeatureAndProvider.
        Field<String> userName = DSL.min(DSL.min(LLM_USAGE_EVENT.USERNAME.collate(BYTE_ORDER)))
                .over(DSL.partitionBy(USER_KEY));
        // The lower-cased key is returned alongside the display name in the same form that
        // findMembers, findName and findNames return first, so rows can be matched to names. Days
        // are UTC calendar days: 23:30 at offset -02:00 is 01:30 UTC and falls on the next day.
        return dsl.select(USER_KEY, userName, UTC_DAY, LLM_USAGE_EVENT.FEATURE, tokens, calls, unmeasuredCalls)
                .from(LLM_USAGE_EVENT)
                .where(timelineScoped(scope))
                .and(LLM_USAGE_EVENT.OCCURRED_AT.ge(fromInclusive))
                .and(LLM_USAGE_EVENT.OCCURRED_AT.lt(toExclusive))
                .groupBy(USER_KEY, UTC_DAY, LLM_USAGE_EVENT.FEATURE)
                .orderBy(USER_KEY, UTC_DAY, LLM_USAGE_EVENT.FEATURE)
                .fetch(row -> new LlmUsageDailyCell(
                        row.get(USER_KEY),
                        row.get(userName),
                        row.get(UTC_DAY),
                        row.get(LLM_USAGE_EVENT.FEATURE),
                        row.get(tokens),
                        row.get(calls),
                        row.get(unmeasuredCalls)));
    }

    /** The oldest event within the timeline scope, if there is one. */
    public Optional<OffsetDateTime> findEarliestTimelineEventAt(LlmUsageTimelineScope scope) {
        // MIN over no rows still yields one row holding NULL, which becomes an empty Optional.
        return Optional.ofNullable(dsl.select(DSL.min(LLM_USAGE_EVENT.OCCURRED_AT))
                .from(LLM_USAGE_EVENT)
                .where(timelineScoped(scope))
                .fetchOne(0, OffsetDateTime.class));
    }

    /** The members of a workspace, with first and last names where a matching user exists. */
    public List<LlmUsagePersonName> findMembers(int workspaceId) {
        // The left join keeps members with no matching user row, whose first and last names are
        // then null; a member appears once per user row sharing the lower-cased name.
        Field<String> memberKey = DSL.lower(WORKSPACE_USERS.USER_NAME);
        return dsl.select(memberKey, WORKSPACE_USERS.USER_NAME, USERS.FIRST_NAME, USERS.LAST_NAME)
                .from(WORKSPACE_USERS)
                .leftJoin(USERS).on(DSL.lower(USERS.USER_NAME).eq(memberKey))
                .where(WORKSPACE_USERS.WORKSPACE_ID.eq(workspaceId))
                .fetch(row -> new LlmUsagePersonName(
                        row.get(memberKey),
                        row.get(WORKSPACE_USERS.USER_NAME),
                        row.get(USERS.FIRST_NAME),
                        row.get(USERS.LAST_NAME)));
    }

    /** The name of one user, matched on the username regardless of case. */
    public Optional<LlmUsagePersonName> findName(String userName) {
        // Several user rows may differ only in case, so at most one is taken; with no ORDER BY,
        // the database chooses which.
        Field<String> nameKey = DSL.lower(USERS.USER_NAME);
        return dsl.select(nameKey, USERS.USER_NAME, USERS.FIRST_NAME, USERS.LAST_NAME)
                .from(USERS)
                .where(nameKey.eq(DSL.lower(DSL.val(userName))))
                .limit(1)
                .fetchOptional(row -> new LlmUsagePersonName(
                        row.get(nameKey),
                        row.get(USERS.USER_NAME),
                        row.get(USERS.FIRST_NAME),
                        row.get(USERS.LAST_NAME)));
    }

    /** The names of the users whose lower-cased usernames are among the given keys. */
    public List<LlmUsagePersonName> findNames(Collection<String> userKeys) {
        // An empty collection returns without a query. Only the column side is lower-cased, so
        // keys must already be lower case: the key "Ann" matches nothing.
        if (userKeys.isEmpty()) {
            return List.of();
        }
        Field<String> nameKey = DSL.lower(USERS.USER_NAME);
        return dsl.select(nameKey, USERS.USER_NAME, USERS.FIRST_NAME, USERS.LAST_NAME)
                .from(USERS)
                .where(nameKey.in(userKeys))
                .fetch(row -> new LlmUsagePersonName(
                        row.get(nameKey),
                        row.get(USERS.USER_NAME),
                        row.get(USERS.FIRST_NAME),
                        row.get(USERS.LAST_NAME)));
    }

    /** The oldest event within the report scope, if there is one. */
    public Optional<OffsetDateTime> findEarliestOccurredAt(LlmUsageReportScope scope) {
        return Optional.ofNullable(dsl.select(DSL.min(LLM_USAGE_EVENT.OCCURRED_AT))
                .from(LLM_USAGE_EVENT)
                .where(scoped(scope))
                .fetchOne(0, OffsetDateTime.class));
    }

    /**
     * Whether {@code userName} is a current member of the workspace, or appears on at least one
     * of its events since {@code retainedSince}.
     */
    public boolean isMemberOrHasUsage(int workspaceId, String userName, OffsetDateTime retainedSince) {
        // The membership check runs first, and the event query runs only for non-members. The
        // event check applies only the workspace and the retention cutoff, not sources or
        // features.
        boolean isMember = dsl.fetchExists(dsl.selectOne()
                .from(WORKSPACE_USERS)
                .where(WORKSPACE_USERS.WORKSPACE_ID.eq(workspaceId))
                .and(DSL.lower(WORKSPACE_USERS.USER_NAME).eq(DSL.lower(DSL.val(userName)))));
        if (isMember) {
            return true;
        }
        return dsl.fetchExists(dsl.selectOne()
                .from(LLM_USAGE_EVENT)
                .where(LLM_USAGE_EVENT.WORKSPACE_ID.eq(workspaceId))
                .and(LLM_USAGE_EVENT.OCCURRED_AT.ge(retainedSince))
                .and(USER_KEY.eq(DSL.lower(DSL.val(userName)))));
    }

    /** The rows a timeline may read; narrowed to one user when the scope names one. */
    private static Condition timelineScoped(LlmUsageTimelineScope scope) {
        // Unlike scoped, this drops events without a username and keeps only the scope's features,
        // with no separate system health switch.
        Condition condition = LLM_USAGE_EVENT.WORKSPACE_ID.eq(scope.workspaceId())
                .and(LLM_USAGE_EVENT.USERNAME.isNotNull())
                .and(LLM_USAGE_EVENT.SOURCE.in(scope.sources()))
                // Only the features the scope allows.
                .and(LLM_USAGE_EVENT.FEATURE.in(scope.features()))
                .and(LLM_USAGE_EVENT.OCCURRED_AT.ge(scope.retainedSince()));
        if (scope.userName() != null) {
            condition = condition.and(USER_KEY.eq(DSL.lower(DSL.val(scope.userName()))));
        }
        return condition;
    }

    /**
     * The rows a report may read; narrowed to one user when the scope names one, and without the
     * system health check unless the scope includes it.
     */
    private static Condition scoped(LlmUsageReportScope scope) {
        // Events with a null username are not excluded here, so in the grouped query they form a
        // group with a null key.
        Condition condition = LLM_USAGE_EVENT.WORKSPACE_ID.eq(scope.workspaceId())
                .and(LLM_USAGE_EVENT.SOURCE.in(scope.sources()))
                .and(LLM_USAGE_EVENT.OCCURRED_AT.ge(scope.retainedSince()));
        if (scope.userName() != null) {
            condition = condition.and(USER_KEY.eq(DSL.lower(DSL.val(scope.userName()))));
        }
        if (!scope.includeSystemHealth()) {
            // Under SQL null rules, a row with a null feature also fails this test and is dropped.
            condition = condition.and(LLM_USAGE_EVENT.FEATURE.ne(LlmUsageFeature.SYSTEM_HEALTH_CHECK.getKey()));
        }
        return condition;
    }
}
