/*
 * Turns stored notification rows into responses. Without enrichment the actor and entity show as
 * stored (no actor name, the entity label the notification was raised with); with it, the
 * current actor name and entity title are used when known, and the target flags are set.
 */
package com.calvitra.notification.inapp.mapper;

import com.calvitra.documentstore.db.tables.pojos.Notification;
import com.calvitra.notification.inapp.NotificationType;
import com.calvitra.notification.inapp.dto.NotificationResponse;
import com.calvitra.notification.inapp.dto.NotificationSegment;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.List;

/**
 * Stateless holder of static mapping functions; the private constructor keeps it from being
 * instantiated.
 */
public final class InAppNotificationMapper {

    /**
     * One shared ObjectMapper reads every row's stored segment JSON; a Jackson mapper can be
     * shared across threads once it is configured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private InAppNotificationMapper() {
    }

    /**
     * Unenriched form: no actor name, the stored entity label as title, and both target flags
     * false.
     */
    public static NotificationResponse toResponse(Notification notification) {
        return toResponse(notification, null, null, false, false);
    }

    public static NotificationResponse toResponse(Notification notification, String actorName, String entityTitle,
                                                  boolean targetMissing, boolean targetArchived) {
        // A null systemEvent or isRead column maps to false, because Boolean.TRUE.equals treats
        // null as not true.
        return NotificationResponse.builder()
                .id(notification.getId())
                .type(notification.getType())
                .category(categoryOf(notification.getType()))
                .entityType(notification.getEntityType())
                .entityId(notification.getEntityId())
                .documentId(notification.getDocumentId())
                .actorUserId(notification.getActorUserId())
                .actorName(actorName)
                .entityTitle(entityTitle != null ? entityTitle : notification.getEntityLabel())
                .systemEvent(Boolean.TRUE.equals(notification.getSystemEvent()))
                .message(notification.getMessage())
                .segments(segments(notification))
                .targetRef(notification.getTargetRef())
                .read(Boolean.TRUE.equals(notification.getIsRead()))
                .createdAt(notification.getCreatedAt())
                .targetMissing(targetMissing)
                .targetArchived(targetArchived)
                .build();
    }

    private static String categoryOf(String type) {
        // A linear scan rather than valueOf, so a stored type name that matches no
        // NotificationType gives a null category instead of an exception.
        return Arrays.stream(NotificationType.values())
                .filter(candidate -> candidate.name().equals(type))
                .findFirst()
                .map(candidate -> candidate.getCategory().name())
                .orElse(null);
    }

    private static List<NotificationSegment> segments(Notification notification) {
        // Rows without stored segments give an empty list, not null.
        if (notification.getMessageSegments() == null) {
            return List.of();
        }
        try {
            // The empty diamond on the anonymous TypeReference takes List<NotificationSegment>
            // from the method's return type.
            return MAPPER.readValue(notification.getMessageSegments().data(), new TypeReference<>() {
            });
        } catch (Exception e) {
            // Unreadable JSON yields no segments instead of failing the whole response; the plain
            // message text is still returned.
            return List.of();
        }
    }
}
