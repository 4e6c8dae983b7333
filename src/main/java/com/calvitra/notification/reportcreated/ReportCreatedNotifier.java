/*
 * Tells the users connected to an entity that a report (shred, acronym report, technical
 * alignment) was created on it, after the creating transaction commits. The link points at the
 * report under its entity; the creator is not notified.
 */
package com.calvitra.notification.reportcreated;

import com.calvitra.entityassignment.EntityType;
import com.calvitra.notification.fanout.ConnectedEntityNotification;
import com.calvitra.notification.fanout.ConnectedEntityNotifier;
import com.calvitra.notification.fanout.EntityLabels;
import com.calvitra.notification.inapp.NotificationType;
import com.calvitra.notification.inapp.dto.NotificationMessage;
import com.calvitra.targetref.TargetRef;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class ReportCreatedNotifier {

    private final ConnectedEntityNotifier connectedEntityNotifier;

    public void notifyReportCreated(int workspaceId, EntityType entityType, int entityId, ReportKind kind,
                                    String reportName, String actorUsername, Integer reportId) {
        String name = reportName == null || reportName.isBlank() ? kind.getDisplayName() : reportName;
        String entityRef = TargetRef.forEntity(entityType, entityId);
        connectedEntityNotifier.raiseAfterCommit(ConnectedEntityNotification.builder()
                .workspaceId(workspaceId)
                .entityType(entityType)
                .entityId(entityId)
                .type(NotificationType.REPORT_CREATED)
                .actorUsername(actorUsername)
                .message(() -> NotificationMessage.aboutEntity(
                        "created " + kind.getDisplayName().toLowerCase() + " \"" + name + "\" on ", ""))
                .entityLabelFallback(EntityLabels.toTitleCase(entityType.name()) + " " + entityId)
                .targetRef(reportId == null ? entityRef : TargetRef.forDetail(entityRef, kind.getTargetToken(), reportId))
                .build());
    }
}
