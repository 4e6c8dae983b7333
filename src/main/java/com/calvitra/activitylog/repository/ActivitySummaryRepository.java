/*
 * Reads and writes the activity_log table for activity reporting, using jOOQ over an injected
 * DSLContext. insert turns an event into one row, storing enum values by name and metadata as
 * JSONB. Most methods are aggregate reports over one workspace, filtered by a half-open time
 * window and a set of source names, and mapped into small nested records. findPage, streamMatching
 * and countMatching share one filter and ordering, built by ActivityLogQueryExpressions, so the
 * pages, the export and the total cover the same rows. Page and export rows pass through
 * toEntryDto, which resolves actor names and display labels.
 */
package com.calvitra.activitylog.repository;

import static com.calvitra.documentstore.db.Tables.ACTIVITY_LOG;
import static com.calvitra.documentstore.db.Tables.USERS;
import static com.calvitra.documentstore.db.Tables.WORKSPACE_USERS;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.calvitra.activitylog.dto.ActivityEvent;
import com.calvitra.activitylog.dto.ActivityLogEntryDto;
import com.calvitra.activitylog.dto.ActivityLogQuery;
import com.calvitra.activitylog.util.ActivityDisplayLabels;
import com.calvitra.activitylog.util.ActivitySystemActors;
import com.calvitra.activitylog.util.ActivityTargetRef;
import com.calvitra.nextgen.util.JsonbUtils;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import org.jooq.DSLContext;
import org.jooq.JSONB;
import org.jooq.RecordMapper;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

/**
 * JOOQ access to {@code activity_log} for the summary/reporting slice.
 */
@Repository
public class ActivitySummaryRepository {

    /** Rows per cursor fetch when streaming an export. */
    private static final int EXPORT_FETCH_SIZE = 500;

    /**
     * Shared by every query; the class keeps no other state between calls.
     */
    private final DSLContext dslContext;
    /**
     * Used only by insert, to turn event metadata into a JSON tree before it is stored.
     */
    private final ObjectMapper objectMapper;

    public ActivitySummaryRepository(DSLContext dslContext, ObjectMapper objectMapper) {
        this.dslContext = dslContext;
        this.objectMapper = objectMapper;
    }

    /** Persist one activity event as a row in {@code activity_log}. */
    public void insert(ActivityEvent event) {
        // valueToTree turns the metadata object into a Jackson tree. Its toString() is the JSON
        // text wrapped into JSONB below.
        ObjectNode metadataNode = objectMapper.valueToTree(event.metadata());
        // area, action and source are dereferenced with no null check, so an event missing any of
        // them fails here. subArea, entityType, entityId, ownerType and ownerId become SQL NULL
        // when absent. Enum values are stored by name(), and the IDs as text through
        // String.valueOf, so an entity ID of 42 is stored as "42". ID and EVENT_TIMESTAMP are not
        // set by this insert.
        dslContext
                .insertInto(ACTIVITY_LOG)
                .set(ACTIVITY_LOG.WORKSPACE_ID, event.workspaceId())
                .set(ACTIVITY_LOG.ACTOR_USER_NAME, event.actorUserName())
                .set(ACTIVITY_LOG.AREA, event.area().name())
                .set(ACTIVITY_LOG.SUB_AREA, event.subArea() == null ? null : event.subArea().name())
                .set(ACTIVITY_LOG.ACTION, event.action().name())
                .set(
                        ACTIVITY_LOG.ENTITY_TYPE,
                        event.entityType() == null ? null : event.entityType().name())
                .set(ACTIVITY_LOG.ENTITY_ID, event.entityId() == null ? null : String.valueOf(event.entityId()))
                .set(ACTIVITY_LOG.OWNER_TYPE, event.ownerType() == null ? null : event.ownerType().name())
                .set(ACTIVITY_LOG.OWNER_ID, event.ownerId() == null ? null : String.valueOf(event.ownerId()))
                .set(ACTIVITY_LOG.DESCRIPTION, event.description())
                .set(ACTIVITY_LOG.SOURCE, event.source().name())
                .set(ACTIVITY_LOG.METADATA, JSONB.valueOf(metadataNode.toString()))
                .execute();
    }

    /** Timestamp of the workspace's earliest log event, or empty when there are none. */
    public Optional<OffsetDateTime> findEarliestEventTimestamp(int workspaceId) {
        // MIN over no matching rows gives SQL NULL, which Optional.ofNullable turns into an empty
        // result instead of a null.
        return Optional.ofNullable(dslContext
                .select(DSL.min(ACTIVITY_LOG.EVENT_TIMESTAMP))
                .from(ACTIVITY_LOG)
                .where(ACTIVITY_LOG.WORKSPACE_ID.eq(workspaceId))
                .fetchOne(0, OffsetDateTime.class));
    }

    /**
     * Count of events grouped by {@code (area, sub_area)} in
     * {@code [fromInclusive, toExclusive)}, restricted to the given sources.
     * Area is read directly from the column.
     *
     * @param sourceNames source names to include
     */
    public List<AreaSubAreaCount> countByAreaAndSubArea(
            int workspaceId, OffsetDateTime fromInclusive, OffsetDateTime toExclusive, Set<String> sourceNames) {
        // In SQL GROUP BY, rows with a NULL sub_area form one group of their own, returned with a
        // null subArea. For example, three events in area A with sub_area X and two with none give
        // (A, X, 3) and (A, null, 2). The window includes fromInclusive and excludes toExclusive,
        // so back-to-back windows never count an event twice.
        return dslContext
                .select(ACTIVITY_LOG.AREA, ACTIVITY_LOG.SUB_AREA, DSL.count())
                .from(ACTIVITY_LOG)
                .where(ACTIVITY_LOG.WORKSPACE_ID.eq(workspaceId)
                        .and(ACTIVITY_LOG.EVENT_TIMESTAMP.ge(fromInclusive))
                        .and(ACTIVITY_LOG.EVENT_TIMESTAMP.lt(toExclusive))
                        .and(ACTIVITY_LOG.SOURCE.in(sourceNames)))
                .groupBy(ACTIVITY_LOG.AREA, ACTIVITY_LOG.SUB_AREA)
                .fetch(rec -> new AreaSubAreaCount(
                        rec.get(ACTIVITY_LOG.AREA), rec.get(ACTIVITY_LOG.SUB_AREA), rec.get(2, Integer.class)));
    }

    /**
     * Count of events grouped by {@code (action, entity_type)} in
     * {@code [fromInclusive, toExclusive)}, restricted to the given sources.
     * {@code entity_type} may be NULL.
     */
    public List<ActionEntityCount> countByActionAndEntityType(
            int workspaceId, OffsetDateTime fromInclusive, OffsetDateTime toExclusive, Set<String> sourceNames) {
        // Column index 2 in the mapper is the COUNT(*) column. A NULL entity_type is returned as a
        // null entityType and has its own count.
        return dslContext
                .select(ACTIVITY_LOG.ACTION, ACTIVITY_LOG.ENTITY_TYPE, DSL.count())
                .from(ACTIVITY_LOG)
                .where(ACTIVITY_LOG.WORKSPACE_ID.eq(workspaceId)
                        .and(ACTIVITY_LOG.EVENT_TIMESTAMP.ge(fromInclusive))
                        .and(ACTIVITY_LOG.EVENT_TIMESTAMP.lt(toExclusive))
                        .and(ACTIVITY_LOG.SOURCE.in(sourceNames)))
                .groupBy(ACTIVITY_LOG.ACTION, ACTIVITY_LOG.ENTITY_TYPE)
                .fetch(rec -> new ActionEntityCount(
                        rec.get(ACTIVITY_LOG.ACTION), rec.get(ACTIVITY_LOG.ENTITY_TYPE), rec.get(2, Integer.class)));
    }

    /**
     * Count of events grouped by {@code (sub_area, action)} for one area in
     * {@code [fromInclusive, toExclusive)}, restricted to the given sources.
     */
    public List<SubAreaActionCount> countByAreaSubAreaAndAction(
            int workspaceId, String area, OffsetDateTime fromInclusive, OffsetDateTime toExclusive, Set<String> sourceNames) {
        // Same filter as countByAreaAndSubArea, plus an exact match on the area name. A NULL
        // sub_area again forms its own group.
        return dslContext
                .select(ACTIVITY_LOG.SUB_AREA, ACTIVITY_LOG.ACTION, DSL.count())
                .from(ACTIVITY_LOG)
                .where(ACTIVITY_LOG.WORKSPACE_ID.eq(workspaceId)
                        .and(ACTIVITY_LOG.AREA.eq(area))
                        .and(ACTIVITY_LOG.EVENT_TIMESTAMP.ge(fromInclusive))
                        .and(ACTIVITY_LOG.EVENT_TIMESTAMP.lt(toExclusive))
                        .and(ACTIVITY_LOG.SOURCE.in(sourceNames)))
                .groupBy(ACTIVITY_LOG.SUB_AREA, ACTIVITY_LOG.ACTION)
                .fetch(rec -> new SubAreaActionCount(
                        rec.get(ACTIVITY_LOG.SUB_AREA), rec.get(ACTIVITY_LOG.ACTION), rec.get(2, Integer.class)));
    }

    /**
     * Distinct actors with at least one event in
     * {@code [fromInclusive, toExclusive)}, restricted to the given sources.
     * Events with a NULL {@code actor_user_name} are excluded.
     */
    public int countDistinctActors(
            int workspaceId, OffsetDateTime fromInclusive, OffsetDateTime toExclusive, Set<String> sourceNames) {
        // COUNT(DISTINCT) counts each actor once however many events they have, so ten events by
        // two users give 2.
        Integer n = dslContext
                .select(DSL.countDistinct(ACTIVITY_LOG.ACTOR_USER_NAME))
                .from(ACTIVITY_LOG)
                .where(ACTIVITY_LOG.WORKSPACE_ID.eq(workspaceId)
                        .and(ACTIVITY_LOG.EVENT_TIMESTAMP.ge(fromInclusive))
                        .and(ACTIVITY_LOG.EVENT_TIMESTAMP.lt(toExclusive))
                        .and(ACTIVITY_LOG.SOURCE.in(sourceNames))
                        .and(ACTIVITY_LOG.ACTOR_USER_NAME.isNotNull()))
                .fetchOne(0, Integer.class);
        // A null from the fetch is reported as 0, so callers always get a number.
        return n == null ? 0 : n;
    }

    /**
     * Distinct users with a {@code LOGIN} event in
     * {@code [fromInclusive, toExclusive)}, restricted to the given sources and
     * counted only when they are still a workspace member.
     */
    public int countLicensesUsed(
            int workspaceId, OffsetDateTime fromInclusive, OffsetDateTime toExclusive, Set<String> sourceNames) {
        // The inner join keeps only LOGIN rows whose actor is still in workspace_users for the
        // same workspace. It also drops rows with a NULL actor, because NULL never equals a user
        // name. For example, if users a and b both log in but b has since left the workspace, the
        // result is 1.
        Integer n = dslContext
                .select(DSL.countDistinct(ACTIVITY_LOG.ACTOR_USER_NAME))
                .from(ACTIVITY_LOG)
                .join(WORKSPACE_USERS)
                .on(WORKSPACE_USERS.USER_NAME
                        .eq(ACTIVITY_LOG.ACTOR_USER_NAME)
                        .and(WORKSPACE_USERS.WORKSPACE_ID.eq(ACTIVITY_LOG.WORKSPACE_ID)))
                .where(ACTIVITY_LOG.WORKSPACE_ID.eq(workspaceId)
                        .and(ACTIVITY_LOG.ACTION.eq("LOGIN"))
                        .and(ACTIVITY_LOG.EVENT_TIMESTAMP.ge(fromInclusive))
                        .and(ACTIVITY_LOG.EVENT_TIMESTAMP.lt(toExclusive))
                        .and(ACTIVITY_LOG.SOURCE.in(sourceNames)))
                .fetchOne(0, Integer.class);
        // A null from the fetch is reported as 0.
        return n == null ? 0 : n;
    }

    /** Number of {@code LOGIN} events (all users) in {@code [fromInclusive, toExclusive)}. */
    public int countLoginEvents(
            int workspaceId, OffsetDateTime fromInclusive, OffsetDateTime toExclusive, Set<String> sourceNames) {
        // Counts every LOGIN row, repeats included, with no membership check. One user logging in
        // three times adds 3 here but only 1 to countDistinctLoginActors.
        Integer n = dslContext
                .selectCount()
                .from(ACTIVITY_LOG)
                .where(ACTIVITY_LOG.WORKSPACE_ID.eq(workspaceId)
                        .and(ACTIVITY_LOG.ACTION.eq("LOGIN"))
                        .and(ACTIVITY_LOG.EVENT_TIMESTAMP.ge(fromInclusive))
                        .and(ACTIVITY_LOG.EVENT_TIMESTAMP.lt(toExclusive))
                        .and(ACTIVITY_LOG.SOURCE.in(sourceNames)))
                .fetchOne(0, Integer.class);
        // A null from the fetch is reported as 0.
        return n == null ? 0 : n;
    }

    /** Most recent {@code LOGIN} timestamp for the workspace, or empty when none. */
    public Optional<OffsetDateTime> findLastLoginTimestamp(int workspaceId, Set<String> sourceNames) {
        // Has no time window, so it finds the latest matching login of all time. No matching row
        // gives NULL, returned as empty.
        return Optional.ofNullable(dslContext
                .select(DSL.max(ACTIVITY_LOG.EVENT_TIMESTAMP))
                .from(ACTIVITY_LOG)
                .where(ACTIVITY_LOG.WORKSPACE_ID.eq(workspaceId)
                        .and(ACTIVITY_LOG.ACTION.eq("LOGIN"))
                        .and(ACTIVITY_LOG.SOURCE.in(sourceNames)))
                .fetchOne(0, OffsetDateTime.class));
    }

    /**
     * Each user's most recent {@code LOGIN} timestamp, considering only logins
     * before {@code toExclusive}. Users with no qualifying login are absent from
     * the result.
     */
    public List<UserLastLogin> findLastLoginByUser(int workspaceId, OffsetDateTime toExclusive, Set<String> sourceNames) {
        // There is no lower time bound, so a user's last login may lie well before any report
        // window. Users whose only logins fall at or after toExclusive drop out of the result
        // entirely. Column index 1 is the MAX(event_timestamp) value.
        return dslContext
                .select(ACTIVITY_LOG.ACTOR_USER_NAME, DSL.max(ACTIVITY_LOG.EVENT_TIMESTAMP))
                .from(ACTIVITY_LOG)
                .where(ACTIVITY_LOG.WORKSPACE_ID.eq(workspaceId)
                        .and(ACTIVITY_LOG.ACTION.eq("LOGIN"))
                        .and(ACTIVITY_LOG.EVENT_TIMESTAMP.lt(toExclusive))
                        .and(ACTIVITY_LOG.ACTOR_USER_NAME.isNotNull())
                        .and(ACTIVITY_LOG.SOURCE.in(sourceNames)))
                .groupBy(ACTIVITY_LOG.ACTOR_USER_NAME)
                .fetch(rec -> new UserLastLogin(rec.get(ACTIVITY_LOG.ACTOR_USER_NAME), rec.get(1, OffsetDateTime.class)));
    }

    /** A user's most recent {@code LOGIN} timestamp. */
    public record UserLastLogin(String userName, OffsetDateTime lastLogin) {}

    /**
     * Distinct actors with a {@code LOGIN} event in
     * {@code [fromInclusive, toExclusive)}, restricted to the given sources.
     */
    public int countDistinctLoginActors(
            int workspaceId, OffsetDateTime fromInclusive, OffsetDateTime toExclusive, Set<String> sourceNames) {
        // Unlike countLicensesUsed, there is no join to workspace_users, so actors who have since
        // left the workspace are still counted.
        Integer n = dslContext
                .select(DSL.countDistinct(ACTIVITY_LOG.ACTOR_USER_NAME))
                .from(ACTIVITY_LOG)
                .where(ACTIVITY_LOG.WORKSPACE_ID.eq(workspaceId)
                        .and(ACTIVITY_LOG.EVENT_TIMESTAMP.ge(fromInclusive))
                        .and(ACTIVITY_LOG.EVENT_TIMESTAMP.lt(toExclusive))
                        .and(ACTIVITY_LOG.SOURCE.in(sourceNames))
                        .and(ACTIVITY_LOG.ACTION.eq("LOGIN")))
                .fetchOne(0, Integer.class);
        // A null from the fetch is reported as 0.
        return n == null ? 0 : n;
    }

    /**
     * One page of matching log rows. Joins {@code users} on
     * {@code actor_user_name} to resolve the actor's first/last name (LEFT JOIN —
     * the actor may have no user row). Returns the row plus the owner columns.
     */
    public List<OwnedLogEntry> findPage(ActivityLogQuery query) {
        // Adds the users first and last name to every activity_log column. Rows whose actor has no
        // user row keep null names. LIMIT pageSize with OFFSET offset picks the slice: pageSize 50
        // and offset 100 return matching rows 101 to 150 in the order that orderFields gives.
        // Pages stay consistent only if that order is deterministic.
        return dslContext
                .select(ACTIVITY_LOG.fields())
                .select(USERS.FIRST_NAME, USERS.LAST_NAME)
                .from(ACTIVITY_LOG)
                .leftJoin(USERS)
                .on(USERS.USER_NAME.eq(ACTIVITY_LOG.ACTOR_USER_NAME))
                .where(ActivityLogQueryExpressions.matching(query))
                .orderBy(ActivityLogQueryExpressions.orderFields(query))
                .limit(query.pageSize())
                .offset(query.offset())
                .fetch(ActivitySummaryRepository::toOwnedLogEntry);
    }

    /**
     * Stream every matching row to {@code consumer} without holding the whole
     * table in memory ({@code fetchLazy} pulls {@link #EXPORT_FETCH_SIZE} rows per
     * round-trip).
     */
    public void streamMatching(ActivityLogQuery query, Consumer<ActivityLogEntryDto> consumer) {
        // Builds the same query as findPage, with no limit or offset. fetchLazy returns an open
        // cursor, and the driver gets EXPORT_FETCH_SIZE as its fetch-size hint. try-with-resources
        // closes the cursor even when the consumer throws.
        try (var cursor = dslContext
                .select(ACTIVITY_LOG.fields())
                .select(USERS.FIRST_NAME, USERS.LAST_NAME)
                .from(ACTIVITY_LOG)
                .leftJoin(USERS)
                .on(USERS.USER_NAME.eq(ACTIVITY_LOG.ACTOR_USER_NAME))
                .where(ActivityLogQueryExpressions.matching(query))
                .orderBy(ActivityLogQueryExpressions.orderFields(query))
                .fetchSize(EXPORT_FETCH_SIZE)
                .fetchLazy()) {
            // Records arrive one at a time as the cursor advances. Memory holds roughly one fetch
            // batch rather than every matching row.
            for (var rec : cursor) {
                // The consumer runs while the cursor is still open, so a slow consumer keeps the
                // database result open for as long as it takes.
                consumer.accept(toEntryDto(rec));
            }
        }
    }

    /** Total matching rows for the given filters. */
    public int countMatching(ActivityLogQuery query) {
        // Repeats findPage's left join and its matching condition, so the total is computed over
        // the same rows that the pages walk through.
        Integer n = dslContext
                .selectCount()
                .from(ACTIVITY_LOG)
                .leftJoin(USERS)
                .on(USERS.USER_NAME.eq(ACTIVITY_LOG.ACTOR_USER_NAME))
                .where(ActivityLogQueryExpressions.matching(query))
                .fetchOne(0, Integer.class);
        // A null from the fetch is reported as 0.
        return n == null ? 0 : n;
    }

    /**
     * Mapper for findPage. It keeps the raw owner columns next to the DTO.
     */
    private static OwnedLogEntry toOwnedLogEntry(org.jooq.Record rec) {
        // The owner values are read straight from the record, unchanged by the DTO mapping.
        return new OwnedLogEntry(
                toEntryDto(rec),
                rec.get(ACTIVITY_LOG.OWNER_TYPE),
                rec.get(ACTIVITY_LOG.OWNER_ID));
    }

    /**
     * Mapper shared by findPage, through toOwnedLogEntry, and by streamMatching. It expects a
     * record holding the activity_log columns plus USERS.FIRST_NAME and USERS.LAST_NAME.
     */
    private static ActivityLogEntryDto toEntryDto(org.jooq.Record rec) {
        // The metadata is parsed once here. The same tree feeds the name extraction, the DTO's
        // metadata field and ActivityTargetRef.derive.
        JsonNode metadata = JsonbUtils.toJsonNode(rec.get(ACTIVITY_LOG.METADATA));
        String area = rec.get(ACTIVITY_LOG.AREA);
        String subArea = rec.get(ACTIVITY_LOG.SUB_AREA);
        String action = rec.get(ACTIVITY_LOG.ACTION);
        String entityType = rec.get(ACTIVITY_LOG.ENTITY_TYPE);
        String entityId = rec.get(ACTIVITY_LOG.ENTITY_ID);
        String ownerType = rec.get(ACTIVITY_LOG.OWNER_TYPE);
        String ownerId = rec.get(ACTIVITY_LOG.OWNER_ID);
        // System actors show their label as the first name and no last name.
        String actorUserName = rec.get(ACTIVITY_LOG.ACTOR_USER_NAME);
        // A non-null label marks the actor as a system actor. A null label means the names come
        // from the joined users row.
        String systemActorLabel = ActivitySystemActors.label(actorUserName);
        // For a system actor the label takes the place of the first name from the users table.
        String firstName = systemActorLabel != null ? systemActorLabel : rec.get(USERS.FIRST_NAME);
        // A system actor always gets a null last name, even if a users row with that user name
        // exists.
        String lastName = systemActorLabel != null ? null : rec.get(USERS.LAST_NAME);
        // The timestamp is converted to an Instant, so the text is ISO-8601 in UTC ending in Z,
        // whatever offset the column carried. Each stored code (area, subArea, action) is paired
        // with its label from ActivityDisplayLabels. The subArea label is looked up together with
        // its area.
        return new ActivityLogEntryDto(
                rec.get(ACTIVITY_LOG.ID),
                rec.get(ACTIVITY_LOG.EVENT_TIMESTAMP).toInstant().toString(),
                actorUserName,
                firstName,
                lastName,
                area,
                ActivityDisplayLabels.area(area),
                subArea,
                ActivityDisplayLabels.subArea(area, subArea),
                action,
                ActivityDisplayLabels.action(action),
                entityType,
                extractName(metadata),
                rec.get(ACTIVITY_LOG.DESCRIPTION),
                metadata,
                rec.get(ACTIVITY_LOG.SOURCE),
                ActivityTargetRef.derive(ownerType, ownerId, entityType, entityId, subArea, metadata),
                false,
                false);
    }

    /** An action-log row plus its owner columns. */
    public record OwnedLogEntry(ActivityLogEntryDto entry, String ownerType, String ownerId) {}

    /** Best-effort human name for the row, taken from the metadata's {@code name} field. */
    private static String extractName(JsonNode metadata) {
        // path() never returns null. A missing key yields a missing node, so the only null case
        // here is null metadata.
        JsonNode n = metadata == null ? null : metadata.path("name");
        // Only a JSON string counts as a name. For example, {"name":"Q3 plan"} gives "Q3 plan",
        // while {"name":42} or no name key gives null.
        return n != null && n.isTextual() ? n.asText() : null;
    }

    /** Current workspace members with their first/last names. */
    public List<WorkspaceMember> findWorkspaceMembers(int workspaceId) {
        // Starts from workspace_users and left-joins users, so a member with no users row still
        // appears, with null first and last names. The cast picks the RecordMapper overload of
        // fetch for the lambda.
        return dslContext
                .select(WORKSPACE_USERS.USER_NAME, USERS.FIRST_NAME, USERS.LAST_NAME)
                .from(WORKSPACE_USERS)
                .leftJoin(USERS)
                .on(USERS.USER_NAME.eq(WORKSPACE_USERS.USER_NAME))
                .where(WORKSPACE_USERS.WORKSPACE_ID.eq(workspaceId))
                .fetch((RecordMapper<org.jooq.Record, WorkspaceMember>) rec -> new WorkspaceMember(
                        rec.get(WORKSPACE_USERS.USER_NAME),
                        rec.get(USERS.FIRST_NAME),
                        rec.get(USERS.LAST_NAME)));
    }

    /** A workspace member. */
    public record WorkspaceMember(String userName, String firstName, String lastName) {}

    /** Total current workspace members. */
    public int countWorkspaceMembers(int workspaceId) {
        // Counts the rows in workspace_users for the workspace, with no join. It matches the size
        // of findWorkspaceMembers when each user name has at most one users row.
        Integer n = dslContext
                .selectCount()
                .from(WORKSPACE_USERS)
                .where(WORKSPACE_USERS.WORKSPACE_ID.eq(workspaceId))
                .fetchOne(0, Integer.class);
        // A null from the fetch is reported as 0.
        return n == null ? 0 : n;
    }

    /**
     * Per-user event count grouped by (user, area, sub_area). Same window/sources
     * convention as {@link #countByAreaAndSubArea}; rows with a NULL actor or a
     * NULL sub_area are excluded.
     */
    public List<UserAreaSubAreaCount> countByUserAreaAndSubArea(
            int workspaceId, OffsetDateTime fromInclusive, OffsetDateTime toExclusive, Set<String> sourceNames) {
        // Unlike countByAreaAndSubArea, rows with a NULL sub_area are filtered out rather than
        // grouped, so these per-user totals can add up to less than the area totals. Column index
        // 3 is the count.
        return dslContext
                .select(
                        ACTIVITY_LOG.ACTOR_USER_NAME,
                        ACTIVITY_LOG.AREA,
                        ACTIVITY_LOG.SUB_AREA,
                        DSL.count())
                .from(ACTIVITY_LOG)
                .where(ACTIVITY_LOG.WORKSPACE_ID.eq(workspaceId)
                        .and(ACTIVITY_LOG.EVENT_TIMESTAMP.ge(fromInclusive))
                        .and(ACTIVITY_LOG.EVENT_TIMESTAMP.lt(toExclusive))
                        .and(ACTIVITY_LOG.SOURCE.in(sourceNames))
                        .and(ACTIVITY_LOG.SUB_AREA.isNotNull())
                        .and(ACTIVITY_LOG.ACTOR_USER_NAME.isNotNull()))
                .groupBy(ACTIVITY_LOG.ACTOR_USER_NAME, ACTIVITY_LOG.AREA, ACTIVITY_LOG.SUB_AREA)
                .fetch(rec -> new UserAreaSubAreaCount(
                        rec.get(ACTIVITY_LOG.ACTOR_USER_NAME),
                        rec.get(ACTIVITY_LOG.AREA),
                        rec.get(ACTIVITY_LOG.SUB_AREA),
                        rec.get(3, Integer.class)));
    }

    /** One (user, area, sub_area) group and its event count. */
    public record UserAreaSubAreaCount(String userName, String area, String subArea, int count) {}

    /**
     * Per-user drill: one area's event count grouped by (user, sub_area, action);
     * rows with a NULL actor are excluded.
     */
    public List<UserSubAreaActionCount> countByUserAreaSubAreaAndAction(
            int workspaceId, String area, OffsetDateTime fromInclusive, OffsetDateTime toExclusive, Set<String> sourceNames) {
        // Rows with a NULL sub_area are kept here and grouped under a null subArea. Only a NULL
        // actor is excluded. For example, user a with two EDIT and one VIEW events in sub_area X
        // gives (a, X, EDIT, 2) and (a, X, VIEW, 1).
        return dslContext
                .select(
                        ACTIVITY_LOG.ACTOR_USER_NAME,
                        ACTIVITY_LOG.SUB_AREA,
                        ACTIVITY_LOG.ACTION,
                        DSL.count())
                .from(ACTIVITY_LOG)
                .where(ACTIVITY_LOG.WORKSPACE_ID.eq(workspaceId)
                        .and(ACTIVITY_LOG.AREA.eq(area))
                        .and(ACTIVITY_LOG.EVENT_TIMESTAMP.ge(fromInclusive))
                        .and(ACTIVITY_LOG.EVENT_TIMESTAMP.lt(toExclusive))
                        .and(ACTIVITY_LOG.SOURCE.in(sourceNames))
                        .and(ACTIVITY_LOG.ACTOR_USER_NAME.isNotNull()))
                .groupBy(ACTIVITY_LOG.ACTOR_USER_NAME, ACTIVITY_LOG.SUB_AREA, ACTIVITY_LOG.ACTION)
                .fetch(rec -> new UserSubAreaActionCount(
                        rec.get(ACTIVITY_LOG.ACTOR_USER_NAME),
                        rec.get(ACTIVITY_LOG.SUB_AREA),
                        rec.get(ACTIVITY_LOG.ACTION),
                        rec.get(3, Integer.class)));
    }

    /** One user's area grouped by sub_area and action and its count. */
    public record UserSubAreaActionCount(String userName, String subArea, String action, int count) {}

    /** Count grouped by {@code (action, entity_type)}. */
    public record ActionEntityCount(String action, String entityType, int count) {}

    /** Count grouped by {@code (sub_area, action)}. */
    public record SubAreaActionCount(String subArea, String action, int count) {}

    /** Count grouped by {@code (area, sub_area)}. */
    public record AreaSubAreaCount(String area, String subArea, int count) {}
}
