/*
 * Serves paged activity-log reads for three scopes: one owner, one entity, or every entity of a
 * type, each inside a single workspace. Each public find/count pair builds its scope condition
 * through ownedBy, aboutEntity or ofEntityType. It then hands that condition to find for one page
 * or to count for the total, so a page and its total always filter the same rows. find selects the
 * log columns plus the joined user names and maps each record through toRow into an
 * ActivityLogRow.
 */
package com.calvitra.activitylog.repository;

import static com.calvitra.documentstore.db.Tables.ACTIVITY_LOG;
import static com.calvitra.documentstore.db.Tables.USERS;

import com.fasterxml.jackson.databind.JsonNode;
import com.calvitra.nextgen.util.JsonbUtils;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.Record;
import org.springframework.stereotype.Repository;

/**
 * Read-only access to the activity log through the jOOQ DSL. The user join is a left join, so it
 * only decorates rows with the actor's name and still returns rows whose actor has no user record.
 */
@Repository
@RequiredArgsConstructor
public class ActivityFeedRepository {

    /**
     * Injected through the Lombok-generated constructor; every query in this class runs on it.
     */
    private final DSLContext dslContext;

    /**
     * offset and pageSize go straight to OFFSET and LIMIT, so the third page of 20 is offset 40
     * with pageSize 20, returning rows 41 to 60 of the ordered result.
     */
    public List<ActivityLogRow> findByOwner(int workspaceId, String ownerType, String ownerId, int offset, int pageSize) {
        return find(ownedBy(workspaceId, ownerType, ownerId), offset, pageSize);
    }

    /**
     * Uses the same condition as findByOwner, so the total matches the number of rows that paging
     * through findByOwner can return.
     */
    public int countByOwner(int workspaceId, String ownerType, String ownerId) {
        return count(ownedBy(workspaceId, ownerType, ownerId));
    }

    public List<ActivityLogRow> findByEntity(int workspaceId, String entityType, String entityId, int offset, int pageSize) {
        return find(aboutEntity(workspaceId, entityType, entityId), offset, pageSize);
    }

    public int countByEntity(int workspaceId, String entityType, String entityId) {
        return count(aboutEntity(workspaceId, entityType, entityId));
    }

    public List<ActivityLogRow> findByEntityType(int workspaceId, String entityType, int offset, int pageSize) {
        return find(ofEntityType(workspaceId, entityType), offset, pageSize);
    }

    public int countByEntityType(int workspaceId, String entityType) {
        return count(ofEntityType(workspaceId, entityType));
    }

    private static Condition ownedBy(int workspaceId, String ownerType, String ownerId) {
        return ACTIVITY_LOG.WORKSPACE_ID.eq(workspaceId)
                .and(ACTIVITY_LOG.OWNER_TYPE.eq(ownerType))
                .and(ACTIVITY_LOG.OWNER_ID.eq(ownerId));
    }

    private static Condition aboutEntity(int workspaceId, String entityType, String entityId) {
        // Reuses the entity-type filter and adds the entity id, so a match needs the same
        // workspace, entity type and id; the same id under another type is excluded.
        return ofEntityType(workspaceId, entityType).and(ACTIVITY_LOG.ENTITY_ID.eq(entityId));
    }

    private static Condition ofEntityType(int workspaceId, String entityType) {
        return ACTIVITY_LOG.WORKSPACE_ID.eq(workspaceId)
                .and(ACTIVITY_LOG.ENTITY_TYPE.eq(entityType));
    }

    /**
     * Ordering by timestamp and then id makes the order total, so rows with equal timestamps keep
     * a fixed place and consecutive OFFSET pages neither repeat nor skip them; newest entries come
     * first.
     */
    private List<ActivityLogRow> find(Condition scoped, int offset, int pageSize) {
        return dslContext.select(
                        ACTIVITY_LOG.ID,
                        ACTIVITY_LOG.EVENT_TIMESTAMP,
                        ACTIVITY_LOG.ACTOR_USER_NAME,
                        USERS.FIRST_NAME,
                        USERS.LAST_NAME,
                        ACTIVITY_LOG.SUB_AREA,
                        ACTIVITY_LOG.ACTION,
                        ACTIVITY_LOG.DESCRIPTION,
                        ACTIVITY_LOG.ENTITY_TYPE,
                        ACTIVITY_LOG.ENTITY_ID,
                        ACTIVITY_LOG.OWNER_TYPE,
                        ACTIVITY_LOG.OWNER_ID,
                        ACTIVITY_LOG.METADATA)
                .from(ACTIVITY_LOG)
                .leftJoin(USERS).on(USERS.USER_NAME.eq(ACTIVITY_LOG.ACTOR_USER_NAME))
                .where(scoped)
                .orderBy(ACTIVITY_LOG.EVENT_TIMESTAMP.desc(), ACTIVITY_LOG.ID.desc())
                .limit(pageSize).offset(offset)
                .fetch(ActivityFeedRepository::toRow);
    }

    private int count(Condition scoped) {
        Integer total = dslContext.selectCount()
                .from(ACTIVITY_LOG)
                .where(scoped)
                .fetchOne(0, Integer.class);
        // Treats a missing count result as zero instead of unboxing a null Integer.
        return total == null ? 0 : total;
    }

    /**
     * Reads each value through the same field used in find's select list, so a column added to the
     * row must be added in both places; the stored metadata is converted to a JsonNode by
     * JsonbUtils.
     */
    private static ActivityLogRow toRow(Record rec) {
        return new ActivityLogRow(
                rec.get(ACTIVITY_LOG.ID),
                rec.get(ACTIVITY_LOG.EVENT_TIMESTAMP),
                rec.get(ACTIVITY_LOG.ACTOR_USER_NAME),
                rec.get(USERS.FIRST_NAME),
                rec.get(USERS.LAST_NAME),
                rec.get(ACTIVITY_LOG.SUB_AREA),
                rec.get(ACTIVITY_LOG.ACTION),
                rec.get(ACTIVITY_LOG.DESCRIPTION),
                rec.get(ACTIVITY_LOG.ENTITY_TYPE),
                rec.get(ACTIVITY_LOG.ENTITY_ID),
                rec.get(ACTIVITY_LOG.OWNER_TYPE),
                rec.get(ACTIVITY_LOG.OWNER_ID),
                JsonbUtils.toJsonNode(rec.get(ACTIVITY_LOG.METADATA)));
    }

    /** Activity-log row as read for the feed, with the actor's first and last name from the user join. */
    public record ActivityLogRow(
            long id,
            OffsetDateTime timestamp,
            String actorUserName,
            String firstName,
            String lastName,
            String subArea,
            String action,
            String description,
            String entityType,
            String entityId,
            String ownerType,
            String ownerId,
            JsonNode metadata) {
    }
}
