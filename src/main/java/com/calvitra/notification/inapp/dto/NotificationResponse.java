/*
 * One notification as the client shows it: what and for which entity, the actor's name and the
 * entity's current title (falling back to the stored labels), the message pieces, where it links
 * to, whether it was read, and whether its target is now missing or archived.
 */
package com.calvitra.notification.inapp.dto;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class NotificationResponse {
    private Integer id;
    private String type;
    private String category;
    private String entityType;
    private Integer entityId;
    private Integer documentId;
    private Integer actorUserId;
    private String actorName;
    private String entityTitle;
    private boolean systemEvent;
    private String message;
    private List<NotificationSegment> segments;
    private String targetRef;
    private boolean read;
    private OffsetDateTime createdAt;
    private boolean targetMissing;
    private boolean targetArchived;
}
