/*
 * Sends document queue events to users by event name over two channels. Single-user methods pass
 * one user id straight to ClientNotification. The collection and NotificationRecipients variants
 * loop through notifyMultipleUsers, which keeps one user's failure from stopping the rest. The
 * overloads that take a flowId instead broadcast once through EnhancedSseService, tagged with the
 * initiator user id. They fall back to the per-recipient path only when the flowId is null or
 * blank.
 */
package com.calvitra.queue.notification;

import com.calvitra.notification.ClientNotification;
import com.calvitra.queue.domain.NotificationRecipients;
import com.calvitra.sse.service.EnhancedSseService;

import java.util.Collection;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
@Slf4j
public class DocumentQueueNotificationService {

    /**
     * These names go out with every payload on both channels; changing one changes the name sent
     * for that kind of event.
     */
    public static final String DOCUMENT_FAILED_EVENT = "document-file-failed-event";
    public static final String UPLOAD_CHUNK_IN_PROGRESS = "upload-chunk-in-progress-event";
    public static final String DOCUMENT_QUEUE_EVENT = "document-queued-event";
    public static final String DOCUMENTS_QUEUE_EVENT = "documents-queued-event";
    public static final String DOCUMENT_COMPLETED_EVENT = "document-completed-event";
    public static final String DOCUMENT_ALREADY_PROCESSED_EVENT = "document-already-processed-event";
    public static final String DOCUMENT_SCORING_UPDATED_EVENT = "document-scoring-updated-event";

    /**
     * Per-user channel, used by every path that has no flowId.
     */
    private final ClientNotification notification;
    /**
     * Broadcast channel, used only when a non-blank flowId is given.
     */
    private final EnhancedSseService enhancedSseService;

    /**
     * The single-user variants call notify with no try/catch, so an exception from the client
     * reaches the caller, unlike the collection variants.
     */
    public void notifyDocumentFailed(String userId, Object args) {
        notification.notify(userId, DOCUMENT_FAILED_EVENT, args);
    }

    public void notifyChunkUploadInProgress(String userId, Object args) {
        notification.notify(userId, UPLOAD_CHUNK_IN_PROGRESS, args);
    }

    public void notifyDocumentsQueued(String userId, Object args) {
        notification.notify(userId, DOCUMENTS_QUEUE_EVENT, args);
    }

    public void notifyDocumentQueued(String userId, Object args) {
        notification.notify(userId, DOCUMENT_QUEUE_EVENT, args);
    }

    /**
     * Notifies each of the given users that a document was queued.
     *
     * @param userIds Collection of user IDs to notify
     * @param args    Event payload
     */
    public void notifyDocumentQueued(Collection<String> userIds, Object args) {
        // Overload choice is made at compile time from the static type: a Collection lands here,
        // while a single String goes to the direct notify above.
        notifyMultipleUsers(userIds, DOCUMENT_QUEUE_EVENT, args);
    }

    /**
     * Private helper to iterate and notify each user; a failure for one user is logged
     * and does not stop the others.
     *
     * @param userIds   Collection of user IDs
     * @param eventName Event name to send
     * @param args      Event payload
     */
    private void notifyMultipleUsers(Collection<String> userIds, String eventName, Object args) {
        // A null or empty collection does nothing rather than raising an error.
        if (userIds == null || userIds.isEmpty()) {
            return;
        }

        // Duplicates are not removed, so an id listed twice is notified twice.
        for (String userId : userIds) {
            try {
                notification.notify(userId, eventName, args);
            } catch (Exception e) {
                // Catching Exception keeps the loop going past a failing user. The exception is
                // the last argument, so SLF4J logs its stack trace and does not treat it as a
                // placeholder value.
                log.error("Failed to notify user {} for event {}", userId, eventName, e);
            }
        }
    }

    /**
     * Notifies all recipients that a document was queued.
     */
    public void notifyDocumentQueued(NotificationRecipients recipients, Object args) {
        // Both a null recipients object and one with no recipients send nothing;
        // getAllRecipientIds is called only after hasRecipients returns true.
        if (recipients != null && recipients.hasRecipients()) {
            notifyDocumentQueued(recipients.getAllRecipientIds(), args);
        }
    }

    /**
     * Notifies all recipients that a document was completed.
     */
    public void notifyDocumentCompleted(NotificationRecipients recipients, Object args) {
        if (recipients != null && recipients.hasRecipients()) {
            notifyDocumentCompleted(recipients.getAllRecipientIds(), args);
        }
    }

    /**
     * Null ids are handled inside notifyMultipleUsers, so callers may pass null here.
     */
    public void notifyDocumentCompleted(Collection<String> userIds, Object args) {
        notifyMultipleUsers(userIds, DOCUMENT_COMPLETED_EVENT, args);
    }

    public void notifyDocumentAlreadyProcessed(NotificationRecipients recipients, Object args) {
        if (recipients != null && recipients.hasRecipients()) {
            notifyDocumentAlreadyProcessed(recipients.getAllRecipientIds(), args);
        }
    }

    public void notifyDocumentAlreadyProcessed(Collection<String> userIds, Object args) {
        notifyMultipleUsers(userIds, DOCUMENT_ALREADY_PROCESSED_EVENT, args);
    }

    public void notifyDocumentFailed(NotificationRecipients recipients, Object args) {
        if (recipients != null && recipients.hasRecipients()) {
            notifyDocumentFailed(recipients.getAllRecipientIds(), args);
        }
    }

    public void notifyDocumentFailed(Collection<String> userIds, Object args) {
        notifyMultipleUsers(userIds, DOCUMENT_FAILED_EVENT, args);
    }

    // ===== Flow-aware notification methods (use enhanced SSE service) =====

    /**
     * Notifies documents queued using flow-based delivery if flowId is present.
     * Falls back to the per-recipient document queued notification if no flowId.
     *
     * @param recipients Recipients for fallback notification
     * @param args Event payload
     * @param flowId Flow ID for SSE routing (nullable)
     */
    public void notifyDocumentsQueued(NotificationRecipients recipients, Object args, String flowId) {
        // Only a non-null, non-blank flowId chooses the broadcast; for example, "  " counts as
        // absent and takes the fallback.
        if (flowId != null && !flowId.isBlank()) {
            // One broadcast to the flow replaces the per-recipient sends; recipients supply only
            // the initiator id here.
            enhancedSseService.broadcastToFlow(
                    flowId,
                    DOCUMENTS_QUEUE_EVENT,
                    args,
                    getInitiatorUserId(recipients)
            );
        } else {
            // Goes through the recipients overload, so null or empty recipients send nothing.
            this.notifyDocumentQueued(recipients, args);
        }
    }

    /**
     * Notifies document completed using flow-based delivery if flowId is present.
     * Falls back to per-recipient notification if no flowId.
     *
     * @param recipients Recipients for fallback notification
     * @param args Event payload
     * @param flowId Flow ID for SSE routing (nullable)
     */
    public void notifyDocumentCompleted(NotificationRecipients recipients, Object args, String flowId) {
        // Uses the same flowId test as notifyDocumentsQueued; the broadcast is sent instead of the
        // per-recipient notifications, not in addition to them.
        if (flowId != null && !flowId.isBlank()) {
            enhancedSseService.broadcastToFlow(
                    flowId,
                    DOCUMENT_COMPLETED_EVENT,
                    args,
                    getInitiatorUserId(recipients)
            );
        } else {
            this.notifyDocumentCompleted(recipients, args);
        }
    }

    /**
     * Notifies document failed using flow-based delivery if flowId is present.
     * Falls back to per-recipient notification if no flowId.
     *
     * @param recipients Recipients for fallback notification
     * @param args Event payload
     * @param flowId Flow ID for SSE routing (nullable)
     */
    public void notifyDocumentFailed(NotificationRecipients recipients, Object args, String flowId) {
        // A blank flowId sends the failure to every recipient separately, each guarded by the
        // try/catch in notifyMultipleUsers.
        if (flowId != null && !flowId.isBlank()) {
            enhancedSseService.broadcastToFlow(
                    flowId,
                    DOCUMENT_FAILED_EVENT,
                    args,
                    getInitiatorUserId(recipients)
            );
        } else {
            this.notifyDocumentFailed(recipients, args);
        }
    }

    /**
     * Notifies document scoring updated using flow-based delivery if flowId is present.
     * Falls back to notifying every recipient if no flowId.
     *
     * @param recipients Recipients for fallback notification
     * @param args Event payload
     * @param flowId Flow ID for SSE routing (nullable)
     */
    public void notifyDocumentScoringUpdated(NotificationRecipients recipients, Object args, String flowId) {
        if (flowId != null && !flowId.isBlank()) {
            enhancedSseService.broadcastToFlow(
                    flowId,
                    DOCUMENT_SCORING_UPDATED_EVENT,
                    args,
                    getInitiatorUserId(recipients)
            );
        } else {
            // Unlike the other fallbacks, this one skips hasRecipients and calls
            // getAllRecipientIds whenever recipients is non-null. A null or empty result still
            // does nothing inside notifyMultipleUsers.
            notifyMultipleUsers(recipients != null ? recipients.getAllRecipientIds() : null, DOCUMENT_SCORING_UPDATED_EVENT, args);
        }
    }

    /**
     * Notifies document queued using flow-based delivery if flowId is present.
     * Falls back to per-recipient notification if no flowId.
     *
     * @param recipients Recipients for fallback notification
     * @param args Event payload
     * @param flowId Flow ID for SSE routing (nullable)
     */
    public void notifyDocumentQueued(NotificationRecipients recipients, Object args, String flowId) {
        // Same choice as the other flow-aware methods, and the broadcast sends
        // DOCUMENT_QUEUE_EVENT.
        if (flowId != null && !flowId.isBlank()) {
            enhancedSseService.broadcastToFlow(
                    flowId,
                    DOCUMENT_QUEUE_EVENT,
                    args,
                    getInitiatorUserId(recipients)
            );
        } else {
            this.notifyDocumentQueued(recipients, args);
        }
    }

    /**
     * Extracts the initiator user ID from the recipients.
     *
     * @param recipients Recipients object (may be null)
     * @return Initiator user ID, or null if recipients is null
     */
    private static String getInitiatorUserId(NotificationRecipients recipients) {
        // Null recipients give a null initiator, which is passed to broadcastToFlow as is, so the
        // broadcast still goes out.
        return recipients != null ? recipients.getInitiatorUserId() : null;
    }
}
