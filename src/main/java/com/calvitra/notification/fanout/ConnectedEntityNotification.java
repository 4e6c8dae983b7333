/*
 * An immutable, builder-made description of one connected-entity notification, which
 * ConnectedEntityNotifier reads to choose recipients and build each in-app notification.
 */
package com.calvitra.notification.fanout;

import com.calvitra.entityassignment.EntityType;
import com.calvitra.notification.inapp.NotificationType;
import com.calvitra.notification.inapp.dto.NotificationMessage;

import java.util.function.Supplier;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Use-case event for a notification about something that happened to an entity
 * the receiving user is connected to.
 *
 * <p>The actor is identified by {@link #getActorUsername() username} or, when
 * that is {@code null}, by {@link #getActorUserId() userId}. The message is
 * built lazily, only once at least one recipient is known. The entity label is
 * resolved by {@link NotificationLabelResolver}, with
 * {@link #getEntityLabelFallback()} passed as the fallback.
 */
@Getter
@EqualsAndHashCode
@ToString
@Builder
public final class ConnectedEntityNotification {

    private final int workspaceId;
    private final EntityType entityType;
    private final int entityId;
    private final NotificationType type;
    private final String actorUsername;
    /**
     * Used only when actorUsername is null. If both are null, the notifier marks the notification
     * as a system event.
     */
    private final Integer actorUserId;
    private final Integer documentId;
    /**
     * Invoked once per raise, and only after recipients are found, so the message is never built
     * when nobody would receive it.
     */
    private final Supplier<NotificationMessage> message;
    private final String entityLabelFallback;
    private final String targetRef;
    /**
     * When true, recipients are narrowed to licensed workspace users before anything is sent.
     */
    private final boolean licensedOnly;
}
