/*
 * Looks up, for a page of notifications at once, the actors' current display names and the
 * entities' current titles and states (missing from the workspace, archived). One query reads the
 * actors, and TargetEntityStates reads the entities grouped by type.
 */
package com.calvitra.notification.inapp.service;

import static com.calvitra.documentstore.db.Tables.USERS;
import static com.calvitra.documentstore.db.Tables.WORKSPACE_USERS;

import com.calvitra.documentstore.db.tables.pojos.Notification;
import com.calvitra.notification.fanout.NotificationLabelResolver;
import com.calvitra.targetref.TargetEntityStates;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Component;

/**
 * Batch helper: enrich runs its lookups once per page and returns an Enrichment that the caller
 * then queries per notification.
 */
@Component
@RequiredArgsConstructor
public class NotificationEnricher {

    private final DSLContext dslContext;
    /**
     * Resolves entity titles and missing or archived states for a list of entity keys.
     */
    private final TargetEntityStates targetEntityStates;

    /** Per-notification answers for one enriched batch. */
    public record Enrichment(Map<Integer, String> actorNames, TargetEntityStates.Resolution entities) {

        /**
         * Null when the notification has no actor or its actor id was not among the rows found.
         */
        public String actorName(Notification notification) {
            return notification.getActorUserId() == null ? null : actorNames.get(notification.getActorUserId());
        }

        public String entityTitle(Notification notification) {
            return entities.title(notification.getEntityType(), entityIdOf(notification));
        }

        public boolean targetMissing(Notification notification) {
            return entities.missing(notification.getEntityType(), entityIdOf(notification));
        }

        public boolean targetArchived(Notification notification) {
            return entities.archived(notification.getEntityType(), entityIdOf(notification));
        }

        /**
         * Uses the string form of TargetEntityStates.EntityKey, matching the keys built in enrich,
         * so lookups hit the same entries; a null id stays null.
         */
        private static String entityIdOf(Notification notification) {
            return notification.getEntityId() == null ? null : String.valueOf(notification.getEntityId());
        }
    }

    public Enrichment enrich(int workspaceId, List<Notification> notifications) {
        // A set collapses repeated actors, so the whole page needs one IN query however many
        // notifications share an actor.
        Set<Integer> actorIds = notifications.stream()
                .map(Notification::getActorUserId)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        Map<Integer, String> actorNames = new HashMap<>();
        // With no actors the query is skipped and the map stays empty.
        if (!actorIds.isEmpty()) {
            // Left join so a workspace user with no matching users row still appears, with null
            // first and last names passed to displayName.
            dslContext.select(WORKSPACE_USERS.ID, WORKSPACE_USERS.USER_NAME, USERS.FIRST_NAME, USERS.LAST_NAME)
                    .from(WORKSPACE_USERS)
                    .leftJoin(USERS).on(USERS.USER_NAME.eq(WORKSPACE_USERS.USER_NAME))
                    .where(WORKSPACE_USERS.ID.in(actorIds))
                    .fetch()
                    .forEach(row -> actorNames.put(row.value1(),
                            NotificationLabelResolver.displayName(row.value2(), row.value3(), row.value4())));
        }
        // One key per notification, in page order; repeated entities are passed on as they are.
        TargetEntityStates.Resolution entities = targetEntityStates.resolve(workspaceId, notifications.stream()
                .map(notification -> new TargetEntityStates.EntityKey(notification.getEntityType(),
                        notification.getEntityId() == null ? null : String.valueOf(notification.getEntityId())))
                .toList());
        return new Enrichment(actorNames, entities);
    }
}
