/*
 * Notifies users newly made Editors of a collection, skipping the user who made the change.
 * notifyEditorsAdded trims the recipient set and hands the work to AfterCommit.run. The deferred
 * raise step then checks the workspace setting, resolves the actor label once and creates one
 * in-app notification per recipient. Every recipient's notification shares the static MESSAGE and
 * the same entity type and target, and they differ only by recipient.
 */
package com.calvitra.notification.collectioneditor;

import com.calvitra.notification.fanout.AfterCommit;
import com.calvitra.notification.fanout.NotificationLabelResolver;
import com.calvitra.notification.inapp.NotificationType;
import com.calvitra.notification.inapp.dto.NotificationCreateRequest;
import com.calvitra.notification.inapp.dto.NotificationMessage;
import com.calvitra.notification.inapp.service.InAppNotificationService;
import com.calvitra.notification.settings.repository.NotificationSettingsRepository;
import com.calvitra.targetref.TargetRef;

import java.util.Set;
import java.util.TreeSet;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
@Slf4j
public class CollectionEditorAddedNotifier {
    /**
     * Used both as the request's entity type and in the target reference, so the two always agree.
     */
    private static final String COLLECTION_ENTITY_TYPE = "COLLECTION";
    /**
     * Built once and shared by every notification; each request supplies the actor label and the
     * quoted collection name as segments.
     */
    private static final NotificationMessage MESSAGE =
            NotificationMessage.aboutEntity("made you an Editor of ", "");

    private final InAppNotificationService inAppNotificationService;
    private final NotificationSettingsRepository notificationSettingsRepository;
    private final NotificationLabelResolver notificationLabelResolver;

    /**
     * Raises a "collection editor added" notification, after the enclosing transaction commits, for each newly added
     * Editor other than the actor. A no-op when no one but the actor was added. Failures are logged and swallowed.
     */
    public void notifyEditorsAdded(int workspaceId, int collectionId, String collectionName,
                                   Set<Integer> addedEditorIds, int actorUserId) {
        // the actor is not notified about their own change
        Set<Integer> recipients = new TreeSet<>(addedEditorIds);
        // Copying into a new TreeSet leaves the caller's set unchanged when the actor is removed,
        // and the fan-out then runs in ascending user id order.
        recipients.remove(actorUserId);
        if (recipients.isEmpty()) {
            // Returning here means nothing is handed to AfterCommit at all when the actor was the
            // only one added.
            return;
        }
        AfterCommit.run(() -> raise(workspaceId, collectionId, collectionName, recipients, actorUserId));
    }

    private void raise(int workspaceId, int collectionId, String collectionName, Set<Integer> recipients,
                       int actorUserId) {
        try {
            // The setting is read inside the deferred task, so it reflects the value at the time
            // the task runs.
            if (!notificationSettingsRepository.isCollectionEditorAddedEnabled(workspaceId)) {
                return;
            }
        } catch (Exception e) {
            // A failed settings read is treated like a disabled setting, so no one is notified
            // rather than risking an unwanted notification.
            log.warn("Failed to read the collection editor notification setting for workspace={}", workspaceId, e);
            return;
        }
        String actorLabel = notificationLabelResolver.resolveActorLabel(actorUserId);
        // A null name is concatenated as the text null inside the quotes, not rejected.
        String collectionLabel = "\"" + collectionName + "\"";
        recipients.forEach(recipientUserId -> {
            // Each recipient gets its own try, so one failed create does not stop the others.
            try {
                inAppNotificationService.create(NotificationCreateRequest.builder()
                        .workspaceId(workspaceId)
                        .recipientUserId(recipientUserId)
                        .type(NotificationType.COLLECTION_EDITOR_ADDED)
                        .entityType(COLLECTION_ENTITY_TYPE)
                        .entityId(collectionId)
                        .actorUserId(actorUserId)
                        .systemEvent(false)
                        .messageSegments(MESSAGE, actorLabel, collectionLabel)
                        .targetRef(TargetRef.forEntity(COLLECTION_ENTITY_TYPE, collectionId))
                        .build());
            } catch (Exception e) {
                log.warn("Failed to raise collection editor notification for recipientUserId={}, collectionId={}",
                        recipientUserId, collectionId, e);
            }
        });
    }
}
