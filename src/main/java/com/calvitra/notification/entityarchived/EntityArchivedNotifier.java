/*
 * Tells the users connected to an entity that it was archived, after the archiving transaction
 * commits; the user who archived it is not notified.
 */
package com.calvitra.notification.entityarchived;

import com.calvitra.entityassignment.EntityType;
import com.calvitra.notification.fanout.ConnectedEntityNotification;
import com.calvitra.notification.fanout.ConnectedEntityNotifier;
import com.calvitra.notification.fanout.EntityLabels;
import com.calvitra.notification.inapp.NotificationType;
import com.calvitra.notification.inapp.dto.NotificationMessage;
import com.calvitra.targetref.TargetRef;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Component with one entry point, which builds a single ConnectedEntityNotification and passes it
 * to ConnectedEntityNotifier.raiseAfterCommit.
 */
@Component
@RequiredArgsConstructor
public class EntityArchivedNotifier {

    private final ConnectedEntityNotifier connectedEntityNotifier;

    /**
     * The actor is given by user name; no document id or source label is set.
     */
    public void notifyEntityArchived(int workspaceId, EntityType entityType, int entityId, String actorUsername) {
        // The message has the prefix "archived " and an empty suffix, with the entity label
        // between them. The fallback label for PROPOSAL 15 is "Proposal 15".
        connectedEntityNotifier.raiseAfterCommit(ConnectedEntityNotification.builder()
                .workspaceId(workspaceId)
                .entityType(entityType)
                .entityId(entityId)
                .type(NotificationType.ENTITY_ARCHIVED)
                .actorUsername(actorUsername)
                .message(() -> NotificationMessage.aboutEntity("archived ", ""))
                .entityLabelFallback(EntityLabels.toTitleCase(entityType.name()) + " " + entityId)
                .targetRef(TargetRef.forEntity(entityType, entityId))
                .build());
    }
}
