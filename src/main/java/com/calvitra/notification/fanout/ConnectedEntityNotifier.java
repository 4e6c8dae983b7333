/*
 * Sends an in-app notification to every user connected to an entity, except the actor, deferred
 * until after the current transaction commits. The actor id is resolved first. Recipients are then
 * found with the actor excluded and, if requested, narrowed to licensed users, and only then is
 * one shared request built and copied for each recipient. Any failure inside raise is logged and
 * not rethrown.
 */
package com.calvitra.notification.fanout;

import com.calvitra.common.repository.WorkspaceUsersRepository;
import com.calvitra.notification.connection.ConnectedUserResolver;
import com.calvitra.notification.inapp.dto.NotificationCreateRequest;
import com.calvitra.notification.inapp.service.InAppNotificationService;

import java.sql.SQLException;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Component
@Slf4j
@AllArgsConstructor
public class ConnectedEntityNotifier {

    private final ConnectedUserResolver connectedUserResolver;
    private final InAppNotificationService inAppNotificationService;
    private final NotificationLabelResolver notificationLabelResolver;
    private final WorkspaceUsersRepository workspaceUsersRepository;

    /**
     * Defers {@link #raise(ConnectedEntityNotification)} via {@link AfterCommit}.
     * Best-effort: exceptions are caught and logged inside {@link #raise}.
     */
    public void raiseAfterCommit(ConnectedEntityNotification notification) {
        AfterCommit.run(() -> raise(notification));
    }

    /**
     * Builds the request once and sets each recipient on a toBuilder copy, so the message supplier
     * and label lookups run once per raise rather than once per user.
     */
    private void raise(ConnectedEntityNotification notification) {
        try {
            Integer actorUserId = resolveActorUserId(notification);
            Set<Integer> recipientUserIds = connectedUserResolver.resolveExcluding(
                    notification.getWorkspaceId(), notification.getEntityType(), notification.getEntityId(), actorUserId);
            // Skips the licence lookup when there are no recipients, which avoids a needless
            // repository call.
            if (notification.isLicensedOnly() && !recipientUserIds.isEmpty()) {
                recipientUserIds = workspaceUsersRepository.filterLicensed(recipientUserIds);
            }
            if (recipientUserIds.isEmpty()) {
                return;
            }

            NotificationCreateRequest eventRequest = buildRequest(notification, actorUserId);
            // A create that throws ends the loop through the catch below, so recipients after that
            // one are not sent to.
            for (Integer recipientUserId : recipientUserIds) {
                inAppNotificationService.create(eventRequest.toBuilder()
                        .recipientUserId(recipientUserId)
                        .build());
            }
        } catch (Exception e) {
            log.warn("Failed to raise {} notification for workspaceId={}, entityType={}, entityId={}",
                    notification.getType(), notification.getWorkspaceId(), notification.getEntityType(),
                    notification.getEntityId(), e);
        }
    }

    /**
     * A username takes precedence and is looked up within the workspace. Otherwise the preset
     * actorUserId is returned as is, and it may be null.
     */
    private Integer resolveActorUserId(ConnectedEntityNotification notification) throws SQLException {
        if (notification.getActorUsername() == null) {
            return notification.getActorUserId();
        }
        return workspaceUsersRepository.getWorkspaceUserId(notification.getWorkspaceId(), notification.getActorUsername());
    }

    private NotificationCreateRequest buildRequest(ConnectedEntityNotification notification, Integer actorUserId) {
        return NotificationCreateRequest.builder()
                .workspaceId(notification.getWorkspaceId())
                .type(notification.getType())
                .entityType(notification.getEntityType().name())
                .entityId(notification.getEntityId())
                .documentId(notification.getDocumentId())
                .actorUserId(actorUserId)
                .systemEvent(actorUserId == null)
                .messageSegments(notification.getMessage().get(),
                        notificationLabelResolver.resolveActorLabel(actorUserId),
                        notificationLabelResolver.resolveEntityLabel(notification.getWorkspaceId(),
                                notification.getEntityType(), notification.getEntityId(),
                                notification.getEntityLabelFallback()))
                .targetRef(notification.getTargetRef())
                .build();
    }
}
