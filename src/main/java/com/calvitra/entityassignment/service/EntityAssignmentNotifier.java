/*
 * Tells a workspace user, by an in-app notification raised after the transaction commits, that
 * they were made an owner of an opportunity, proposal, contract or misc analysis, or of an outline
 * section, or that they were removed as one. The actor is never notified about their own change,
 * nor is a user who already held the assignment; failures are logged and swallowed.
 */
package com.calvitra.entityassignment.service;

import com.calvitra.entityassignment.EntityType;
import com.calvitra.entityassignment.dto.AssignmentResult;
import com.calvitra.notification.fanout.AfterCommit;
import com.calvitra.notification.fanout.EntityLabels;
import com.calvitra.notification.fanout.NotificationLabelResolver;
import com.calvitra.notification.inapp.NotificationType;
import com.calvitra.notification.inapp.dto.NotificationCreateRequest;
import com.calvitra.notification.inapp.dto.NotificationMessage;
import com.calvitra.notification.inapp.service.InAppNotificationService;
import com.calvitra.targetref.TargetRef;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Every public method first drops self-actions, then hands all remaining work to AfterCommit.run,
 * so neither label lookup nor notification creation happens in the caller's own code path.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class EntityAssignmentNotifier {

    /**
     * The detail token that marks an outline section inside a target reference.
     */
    private static final String OUTLINE_SECTION_TOKEN = "outline-section";

    /**
     * Creates the stored in-app notification once the labels are known.
     */
    private final InAppNotificationService inAppNotificationService;
    /**
     * Turns user and entity ids into display text for the message.
     */
    private final NotificationLabelResolver notificationLabelResolver;

    /**
     * Assignments notify both for a plain entity and for an outline section; the section variant
     * differs only in its message text and target reference.
     */
    public void notifyEntityAssigned(int workspaceId, EntityType entityType, int entityId, AssignmentResult result) {
        // Example: user 7 assigning user 7, or re-assigning someone who already held the
        // assignment, raises nothing.
        if (result.alreadyAssigned() || result.assigneeUserId() == result.assignedByUserId()) {
            return;
        }
        // The target reference points at the entity itself, and the message is built as "assigned
        // you to " followed by the entity.
        AfterCommit.run(() -> raise(workspaceId, entityType, entityId, result.assigneeUserId(),
                result.assignedByUserId(), NotificationType.ENTITY_ASSIGNMENT,
                NotificationMessage.aboutEntity("assigned you to ", ""),
                TargetRef.forEntity(entityType, entityId)));
    }

    public void notifyEntityUnassigned(int workspaceId, EntityType entityType, int entityId,
                                       int unassignedUserId, int actorUserId) {
        // An unassignment has no already-assigned flag to check, so only a self-removal is
        // skipped.
        if (unassignedUserId == actorUserId) {
            return;
        }
        AfterCommit.run(() -> raise(workspaceId, entityType, entityId, unassignedUserId, actorUserId,
                NotificationType.ENTITY_UNASSIGNMENT,
                NotificationMessage.aboutEntity("removed you from ", ""),
                TargetRef.forEntity(entityType, entityId)));
    }

    /**
     * The notification's entity is the section's owner (ownerType and ownerId); the outline item
     * id appears only in the target reference.
     */
    public void notifyOutlineItemAssigned(int workspaceId, EntityType ownerType, int ownerId, int outlineItemId,
                                          String sectionTitle, AssignmentResult result) {
        if (result.alreadyAssigned() || result.assigneeUserId() == result.assignedByUserId()) {
            return;
        }
        AfterCommit.run(() -> raise(workspaceId, ownerType, ownerId, result.assigneeUserId(),
                result.assignedByUserId(), NotificationType.ENTITY_ASSIGNMENT,
                NotificationMessage.aboutDetail("assigned you to outline section ", sectionLabel(sectionTitle), " in "),
                sectionRef(ownerType, ownerId, outlineItemId)));
    }

    public void notifyOutlineItemUnassigned(int workspaceId, EntityType ownerType, int ownerId, int outlineItemId,
                                            String sectionTitle, int unassignedUserId, int actorUserId) {
        // As with entities, removing oneself from a section raises nothing.
        if (unassignedUserId == actorUserId) {
            return;
        }
        AfterCommit.run(() -> raise(workspaceId, ownerType, ownerId, unassignedUserId, actorUserId,
                NotificationType.ENTITY_UNASSIGNMENT,
                NotificationMessage.aboutDetail("removed you from outline section ", sectionLabel(sectionTitle), " in "),
                sectionRef(ownerType, ownerId, outlineItemId)));
    }

    private void raise(int workspaceId, EntityType entityType, int entityId, int recipientUserId, int actorUserId,
                       NotificationType type, NotificationMessage message, String targetRef) {
        // Label lookup sits inside the try as well, so a lookup failure is logged the same way as
        // a failed create.
        try {
            String actorLabel = notificationLabelResolver.resolveActorLabel(actorUserId);
            // If the resolver finds no label, it gets a fallback made from the title-cased
            // constant name and the id.
            String entityLabel = notificationLabelResolver.resolveEntityLabel(workspaceId, entityType, entityId,
                    EntityLabels.toTitleCase(entityType.name()) + " " + entityId);
            // Entity notifications carry no document id and are marked as user actions, not system
            // events.
            inAppNotificationService.create(NotificationCreateRequest.builder()
                    .workspaceId(workspaceId)
                    .recipientUserId(recipientUserId)
                    .type(type)
                    .entityType(entityType.name())
                    .entityId(entityId)
                    .documentId(null)
                    .actorUserId(actorUserId)
                    .systemEvent(false)
                    .messageSegments(message, actorLabel, entityLabel)
                    .targetRef(targetRef)
                    .build());
        } catch (Exception e) {
            // The exception is passed last, so SLF4J logs its stack trace; nothing is rethrown to
            // the code that runs the lambda.
            log.warn("Failed to raise {} for user {} on {} {} in workspace {}",
                    type, recipientUserId, entityType, entityId, workspaceId, e);
        }
    }

    private static String sectionRef(EntityType ownerType, int ownerId, int outlineItemId) {
        // Nests the section under the owner's reference: the owner's entity reference, then the
        // token, then the item id.
        return TargetRef.forDetail(TargetRef.forEntity(ownerType, ownerId), OUTLINE_SECTION_TOKEN, outlineItemId);
    }

    private static String sectionLabel(String title) {
        // A null or blank title becomes "a section"; any other title is wrapped in double quotes,
        // e.g. Scope becomes "Scope".
        return title == null || title.isBlank() ? "a section" : "\"" + title + "\"";
    }
}
