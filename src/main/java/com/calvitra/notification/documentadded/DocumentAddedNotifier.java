/*
 * Tells the users connected to an entity that documents were added to it, after the adding
 * transaction commits. The actor is a workspace user id or a user name, or nobody for documents
 * fetched from a source (then the source label names where they came from). A single document is
 * linked through its id.
 */
package com.calvitra.notification.documentadded;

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
 * The three public entry points differ only in how the actor is given (a workspace user id or a
 * user name) and in whether a source label is set. All of them go through raise, which builds one
 * ConnectedEntityNotification and hands it to raiseAfterCommit.
 */
@Component
@RequiredArgsConstructor
public class DocumentAddedNotifier {

    private final ConnectedEntityNotifier connectedEntityNotifier;

    public void notifyDocumentsAdded(int workspaceId, EntityType entityType, int entityId, Integer addedByUserId,
                                     int documentCount, Integer documentId) {
        // Passes a null source label, so the message carries no "from" part.
        notifyDocumentsAdded(workspaceId, entityType, entityId, addedByUserId, documentCount, null, documentId);
    }

    public void notifyDocumentsAdded(int workspaceId, EntityType entityType, int entityId, Integer addedByUserId,
                                     int documentCount, String sourceLabel, Integer documentId) {
        raise(ConnectedEntityNotification.builder().actorUserId(addedByUserId), workspaceId, entityType, entityId,
                documentCount, sourceLabel, documentId);
    }

    /**
     * The actor is identified by user name instead of workspace user id, and no source label is
     * passed.
     */
    public void notifyDocumentsAddedBy(int workspaceId, EntityType entityType, int entityId, String addedByUsername,
                                       int documentCount, Integer documentId) {
        raise(ConnectedEntityNotification.builder().actorUsername(addedByUsername), workspaceId, entityType, entityId,
                documentCount, null, documentId);
    }

    private void raise(ConnectedEntityNotification.ConnectedEntityNotificationBuilder builder, int workspaceId,
                       EntityType entityType, int entityId, int documentCount, String sourceLabel,
                       Integer documentId) {
        // A count of 1 gives "a document", a count of 3 gives "3 documents" and a count of 0 gives
        // "0 documents".
        String documents = documentCount == 1 ? "a document" : documentCount + " documents";
        // A null or blank label adds nothing. With 2 documents and label "Upload", the prefix
        // reads "added 2 documents from Upload to ", and the entity label follows it.
        String fromSource = sourceLabel == null || sourceLabel.isBlank() ? "" : " from " + sourceLabel;
        // The document id is kept only when exactly one document was added, so several documents
        // carry no document id. The message is passed as a supplier. The fallback label joins the
        // title-cased type and the id, e.g. "Misc Analysis 42".
        connectedEntityNotifier.raiseAfterCommit(builder
                .workspaceId(workspaceId)
                .entityType(entityType)
                .entityId(entityId)
                .type(NotificationType.DOCUMENT_ADDED)
                .documentId(documentCount == 1 ? documentId : null)
                .message(() -> NotificationMessage.aboutEntity("added " + documents + fromSource + " to ", ""))
                .entityLabelFallback(EntityLabels.toTitleCase(entityType.name()) + " " + entityId)
                .targetRef(TargetRef.forEntity(entityType, entityId))
                .build());
    }
}
