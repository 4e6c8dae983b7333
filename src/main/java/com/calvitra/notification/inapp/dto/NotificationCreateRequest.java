/*
 * Everything needed to store one in-app notification for one recipient. messageSegments lays the
 * message out around the actor and entity labels (a null or blank label leaves its piece out), and
 * also keeps the entity label so the feed can show it when the entity title cannot be resolved.
 */
package com.calvitra.notification.inapp.dto;

import com.calvitra.notification.inapp.NotificationType;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@Builder(toBuilder = true)
@AllArgsConstructor
public class NotificationCreateRequest {

    private final int workspaceId;
    private final Integer recipientUserId;
    private final NotificationType type;
    private final String entityType;
    private final Integer entityId;
    private final Integer documentId;
    private final Integer actorUserId;
    private final boolean systemEvent;
    private final List<NotificationSegment> segments;
    private final String entityLabel;
    private final String targetRef;

    /** The message text: segments joined in order. */
    public String messageText() {
        StringBuilder text = new StringBuilder();
        if (segments != null) {
            segments.forEach(segment -> text.append(segment.text()));
        }
        return text.toString().trim();
    }

    public static class NotificationCreateRequestBuilder {

        public NotificationCreateRequestBuilder messageSegments(NotificationMessage message, String actorLabel,
                                                                String entityLabel) {
            List<NotificationSegment> parts = new ArrayList<>();
            if (actorLabel != null && !actorLabel.isBlank()) {
                parts.add(new NotificationSegment(NotificationSegment.Kind.ACTOR, actorLabel));
                parts.add(new NotificationSegment(NotificationSegment.Kind.TEXT, " "));
            }
            addText(parts, message.prefix());
            if (message.isAboutDetail()) {
                parts.add(new NotificationSegment(NotificationSegment.Kind.DETAIL, message.detail()));
            } else if (entityLabel != null && !entityLabel.isBlank()) {
                parts.add(new NotificationSegment(NotificationSegment.Kind.ENTITY, entityLabel));
            }
            addText(parts, message.suffix());
            this.segments = List.copyOf(parts);
            this.entityLabel = entityLabel;
            return this;
        }

        private static void addText(List<NotificationSegment> parts, String text) {
            if (text != null && !text.isEmpty()) {
                parts.add(new NotificationSegment(NotificationSegment.Kind.TEXT, text));
            }
        }
    }
}
