/*
 * jOOQ repository over the notification table. Every read and update is scoped to one workspace
 * and one recipient (a workspace user id). Lists are newest first; the feed can be filtered by
 * read state and by category (the category's notification types). Message segments are stored as
 * JSON.
 */
package com.calvitra.notification.inapp.repository;

import static com.calvitra.documentstore.db.Tables.NOTIFICATION;

import com.calvitra.documentstore.db.tables.pojos.Notification;
import com.calvitra.notification.inapp.NotificationCategory;
import com.calvitra.notification.inapp.dto.NotificationCreateRequest;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.OffsetDateTime;
import java.util.List;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.JSONB;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

/**
 * Holds no state beyond the injected DSLContext; each method builds and runs one statement.
 */
@Repository
public class InAppNotificationRepository {

    /**
     * One shared mapper serialises the segment list on each insert.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final DSLContext dslContext;

    public InAppNotificationRepository(DSLContext dslContext) {
        this.dslContext = dslContext;
    }

    /**
     * Writes one row from the request, with both the message text and the segment JSON taken from
     * it; RETURNING hands back the full stored row, including any values the database filled in,
     * as a Notification.
     */
    public Notification insert(NotificationCreateRequest request) {
        return dslContext.insertInto(NOTIFICATION)
                .set(NOTIFICATION.WORKSPACE_ID, request.getWorkspaceId())
                .set(NOTIFICATION.RECIPIENT_USER_ID, request.getRecipientUserId())
                .set(NOTIFICATION.TYPE, request.getType().name())
                .set(NOTIFICATION.ENTITY_TYPE, request.getEntityType())
                .set(NOTIFICATION.ENTITY_ID, request.getEntityId())
                .set(NOTIFICATION.DOCUMENT_ID, request.getDocumentId())
                .set(NOTIFICATION.ACTOR_USER_ID, request.getActorUserId())
                .set(NOTIFICATION.SYSTEM_EVENT, request.isSystemEvent())
                .set(NOTIFICATION.MESSAGE, request.messageText())
                .set(NOTIFICATION.MESSAGE_SEGMENTS, segmentsJson(request))
                .set(NOTIFICATION.ENTITY_LABEL, request.getEntityLabel())
                .set(NOTIFICATION.TARGET_REF, request.getTargetRef())
                .returning()
                .fetchOne()
                .into(Notification.class);
    }

    public List<Notification> listByRecipient(int workspaceId, int recipientUserId, Boolean readFilter,
                                              NotificationCategory categoryFilter, int offset, int limit) {
        // Sorting on id after created_at gives rows with the same timestamp a fixed order, so
        // offset paging neither repeats nor skips them. A negative offset is clamped to zero; the
        // limit is passed as given.
        return dslContext.selectFrom(NOTIFICATION)
                .where(recipient(workspaceId, recipientUserId))
                .and(filters(readFilter, categoryFilter))
                .orderBy(NOTIFICATION.CREATED_AT.desc(), NOTIFICATION.ID.desc())
                .offset(Math.max(offset, 0))
                .limit(limit)
                .fetchInto(Notification.class);
    }

    public List<Notification> listByRecipientAndEntity(int workspaceId, int recipientUserId, String entityType,
                                                       int entityId) {
        // No limit: every notification of this recipient about the one entity is returned, newest
        // first.
        return dslContext.selectFrom(NOTIFICATION)
                .where(recipient(workspaceId, recipientUserId))
                .and(NOTIFICATION.ENTITY_TYPE.eq(entityType))
                .and(NOTIFICATION.ENTITY_ID.eq(entityId))
                .orderBy(NOTIFICATION.CREATED_AT.desc(), NOTIFICATION.ID.desc())
                .fetchInto(Notification.class);
    }

    public List<Notification> listByRecipientAndEntityTypes(int workspaceId, int recipientUserId,
                                                            List<String> entityTypes, OffsetDateTime from,
                                                            OffsetDateTime to, int limit) {
        // A null from or to drops that bound. When both are set the window is half-open: with from
        // T and to T plus one hour, a row created exactly at T plus one hour is left out.
        Condition window = DSL.noCondition();
        if (from != null) {
            window = window.and(NOTIFICATION.CREATED_AT.ge(from));
        }
        if (to != null) {
            window = window.and(NOTIFICATION.CREATED_AT.lt(to));
        }
        // jOOQ renders IN over an empty entityTypes list as a false condition, so an empty list
        // returns no rows.
        return dslContext.selectFrom(NOTIFICATION)
                .where(recipient(workspaceId, recipientUserId))
                .and(NOTIFICATION.ENTITY_TYPE.in(entityTypes))
                .and(window)
                .orderBy(NOTIFICATION.CREATED_AT.desc(), NOTIFICATION.ID.desc())
                .limit(limit)
                .fetchInto(Notification.class);
    }

    public int countUnread(int workspaceId, int recipientUserId) {
        // Counts across all categories, ignoring any feed filters.
        return dslContext.fetchCount(NOTIFICATION,
                recipient(workspaceId, recipientUserId).and(NOTIFICATION.IS_READ.isFalse()));
    }

    public int countUnreadByEntity(int workspaceId, int recipientUserId, String entityType, int entityId) {
        return dslContext.fetchCount(NOTIFICATION, recipient(workspaceId, recipientUserId)
                .and(NOTIFICATION.IS_READ.isFalse())
                .and(NOTIFICATION.ENTITY_TYPE.eq(entityType))
                .and(NOTIFICATION.ENTITY_ID.eq(entityId)));
    }

    /** True when the recipient's notification was found (and is now read). */
    public boolean markRead(int workspaceId, int recipientUserId, int notificationId) {
        // COALESCE keeps the first read time when the row was already read; such a row still
        // matches, so repeating the call also returns true. An id belonging to another recipient
        // matches nothing and gives false.
        return dslContext.update(NOTIFICATION)
                .set(NOTIFICATION.IS_READ, true)
                .set(NOTIFICATION.READ_AT, DSL.coalesce(NOTIFICATION.READ_AT, DSL.currentOffsetDateTime()))
                .where(recipient(workspaceId, recipientUserId))
                .and(NOTIFICATION.ID.eq(notificationId))
                .execute() > 0;
    }

    /** Marks every unread notification matching the filters read; returns how many changed. */
    public int markAllRead(int workspaceId, int recipientUserId, Boolean readFilter,
                           NotificationCategory categoryFilter) {
        // Only unread rows are touched, so rows read earlier keep their READ_AT. The read filter
        // is added on top of IS_READ false, so a readFilter of true matches no row and returns 0.
        return dslContext.update(NOTIFICATION)
                .set(NOTIFICATION.IS_READ, true)
                .set(NOTIFICATION.READ_AT, DSL.currentOffsetDateTime())
                .where(recipient(workspaceId, recipientUserId))
                .and(NOTIFICATION.IS_READ.isFalse())
                .and(filters(readFilter, categoryFilter))
                .execute();
    }

    private static Condition recipient(int workspaceId, int recipientUserId) {
        // Base scope for every query here: the workspace and the recipient's workspace user id
        // together.
        return NOTIFICATION.WORKSPACE_ID.eq(workspaceId).and(NOTIFICATION.RECIPIENT_USER_ID.eq(recipientUserId));
    }

    private static Condition filters(Boolean readFilter, NotificationCategory categoryFilter) {
        // noCondition is neutral inside AND, so with both filters null the caller's query is
        // unchanged; each non-null filter adds one clause. A category is matched through its list
        // of type names.
        Condition condition = DSL.noCondition();
        if (readFilter != null) {
            condition = condition.and(NOTIFICATION.IS_READ.eq(readFilter));
        }
        if (categoryFilter != null) {
            condition = condition.and(NOTIFICATION.TYPE.in(categoryFilter.typeNames()));
        }
        return condition;
    }

    private static JSONB segmentsJson(NotificationCreateRequest request) {
        try {
            // Null segments are stored as an empty JSON array, so the mapper reads them back as an
            // empty list.
            return JSONB.valueOf(MAPPER.writeValueAsString(request.getSegments() == null ? List.of() : request.getSegments()));
        } catch (JsonProcessingException e) {
            // A serialisation failure aborts the insert as an IllegalArgumentException before any
            // SQL is executed.
            throw new IllegalArgumentException("Notification message cannot be stored", e);
        }
    }
}
