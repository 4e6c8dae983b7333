/*
 * Records deadline notices as rows keyed by entity type, entity id, notice kind and deadline, so
 * each such notice can be claimed only once. claim inserts the row and release deletes the same
 * row, after which a later claim on that key can succeed again.
 */
package com.calvitra.notification.deadline.repository;

import static com.calvitra.documentstore.db.Tables.NOTIFICATION_DEADLINE_NOTICE;

import com.calvitra.entityassignment.EntityType;

import java.time.OffsetDateTime;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

@Repository
public class NotificationDeadlineNoticeRepository {

    private final DSLContext dslContext;

    public NotificationDeadlineNoticeRepository(DSLContext dslContext) {
        this.dslContext = dslContext;
    }

    /**
     * Returns true only when this call inserted the row. If a row with the same four key values
     * already exists, the conflict clause skips the insert, execute reports 0 and the result is
     * false. The entity type is stored by its enum name.
     */
    public boolean claim(EntityType entityType, int entityId, String noticeKind, OffsetDateTime deadlineAt) {
        int claimed = dslContext.insertInto(NOTIFICATION_DEADLINE_NOTICE)
                .set(NOTIFICATION_DEADLINE_NOTICE.ENTITY_TYPE, entityType.name())
                .set(NOTIFICATION_DEADLINE_NOTICE.ENTITY_ID, entityId)
                .set(NOTIFICATION_DEADLINE_NOTICE.NOTICE_KIND, noticeKind)
                .set(NOTIFICATION_DEADLINE_NOTICE.DEADLINE_AT, deadlineAt)
                .onConflict(NOTIFICATION_DEADLINE_NOTICE.ENTITY_TYPE,
                        NOTIFICATION_DEADLINE_NOTICE.ENTITY_ID,
                        NOTIFICATION_DEADLINE_NOTICE.NOTICE_KIND,
                        NOTIFICATION_DEADLINE_NOTICE.DEADLINE_AT)
                .doNothing()
                .execute();
        return claimed > 0;
    }

    /**
     * Matches on the same four values that claim writes. If the key was never claimed, the delete
     * affects no rows and nothing else happens.
     */
    public void release(EntityType entityType, int entityId, String noticeKind, OffsetDateTime deadlineAt) {
        dslContext.deleteFrom(NOTIFICATION_DEADLINE_NOTICE)
                .where(NOTIFICATION_DEADLINE_NOTICE.ENTITY_TYPE.eq(entityType.name()))
                .and(NOTIFICATION_DEADLINE_NOTICE.ENTITY_ID.eq(entityId))
                .and(NOTIFICATION_DEADLINE_NOTICE.NOTICE_KIND.eq(noticeKind))
                .and(NOTIFICATION_DEADLINE_NOTICE.DEADLINE_AT.eq(deadlineAt))
                .execute();
    }
}
