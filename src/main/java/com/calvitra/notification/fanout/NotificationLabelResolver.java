/*
 * Resolves the labels a notification message is built from: the actor's display name ("First
 * Last", else the user name) from a workspace user id, and the entity's current title, falling
 * back to the label the caller gives. A null actor id gives a null label (a system event).
 */
package com.calvitra.notification.fanout;

import static com.calvitra.documentstore.db.Tables.USERS;
import static com.calvitra.documentstore.db.Tables.WORKSPACE_USERS;

import com.calvitra.entityassignment.EntityType;
import com.calvitra.notification.connection.EntityTitleRepository;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jooq.DSLContext;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
public class NotificationLabelResolver {

    private final DSLContext dslContext;
    private final EntityTitleRepository entityTitleRepository;

    public String resolveActorLabel(Integer actorUserId) {
        if (actorUserId == null) {
            return null;
        }
        var row = dslContext.select(WORKSPACE_USERS.USER_NAME, USERS.FIRST_NAME, USERS.LAST_NAME)
                .from(WORKSPACE_USERS)
                .leftJoin(USERS).on(USERS.USER_NAME.eq(WORKSPACE_USERS.USER_NAME))
                .where(WORKSPACE_USERS.ID.eq(actorUserId))
                .fetchOne();
        if (row == null) {
            return null;
        }
        return displayName(row.value1(), row.value2(), row.value3());
    }

    public String resolveEntityLabel(int workspaceId, EntityType entityType, int entityId, String fallback) {
        try {
            return entityTitleRepository.findTitle(workspaceId, entityType, entityId).orElse(fallback);
        } catch (RuntimeException e) {
            log.warn("Could not resolve the title of {} {}", entityType, entityId, e);
            return fallback;
        }
    }

    /** "First Last" trimmed, or the user name when neither name part is set. */
    public static String displayName(String userName, String firstName, String lastName) {
        String name = ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
        return name.isEmpty() ? userName : name;
    }
}
