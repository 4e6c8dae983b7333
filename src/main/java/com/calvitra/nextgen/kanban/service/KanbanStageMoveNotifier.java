/*
 * Tells the users connected to an opportunity or proposal (its owners and assignees) that the card
 * moved to another stage, by an in-app notification raised after the transaction commits. The
 * actor is not notified; failures are handled by the connected-entity notifier.
 */
package com.calvitra.nextgen.kanban.service;

import com.calvitra.entityassignment.EntityType;
import com.calvitra.notification.fanout.ConnectedEntityNotification;
import com.calvitra.notification.fanout.ConnectedEntityNotifier;
import com.calvitra.notification.fanout.EntityLabels;
import com.calvitra.notification.inapp.NotificationType;
import com.calvitra.notification.inapp.dto.NotificationMessage;
import com.calvitra.targetref.TargetRef;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class KanbanStageMoveNotifier {

    private final ConnectedEntityNotifier connectedEntityNotifier;

    /**
     * @param entityTitle label of the card when the caller has it (null: resolved from the entity)
     */
    public void notifyStageMove(int workspaceId, EntityType entityType, int entityId, String entityTitle,
                                String fromStage, String toStage, String actorUsername) {
        String fallback = StringUtils.isNotBlank(entityTitle) ? entityTitle
                : EntityLabels.toTitleCase(entityType.name()) + " " + entityId;
        String suffix = " from " + StringUtils.defaultIfBlank(fromStage, "no stage")
                + " to " + StringUtils.defaultIfBlank(toStage, "no stage");
        connectedEntityNotifier.raiseAfterCommit(ConnectedEntityNotification.builder()
                .workspaceId(workspaceId)
                .entityType(entityType)
                .entityId(entityId)
                .type(NotificationType.STAGE_MOVED)
                .actorUsername(actorUsername)
                .message(() -> NotificationMessage.aboutEntity("moved ", suffix))
                .entityLabelFallback(fallback)
                .targetRef(TargetRef.forEntity(entityType, entityId))
                .build());
    }
}
