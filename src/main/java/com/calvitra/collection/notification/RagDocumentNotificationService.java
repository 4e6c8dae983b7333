/*
 * Routes document-level upload and indexing events either to an upload flow's broadcast or to each
 * recipient's own stream through ClientNotification. The in-progress event goes straight to one
 * user. The failed and completed events pass through toFlowOrUsers, which uses the flow whenever a
 * flow id is present. A failed delivery to one user is logged, not rethrown.
 */
package com.calvitra.collection.notification;

import com.calvitra.notification.ClientNotification;
import com.calvitra.queue.domain.IndexFile;
import com.calvitra.queue.domain.NotificationRecipients;
import com.calvitra.sse.service.EnhancedSseService;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Tells users how each collection document's upload and indexing went: to the upload flow's
 * event stream when the document belongs to one, otherwise to each recipient's own stream.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class RagDocumentNotificationService {

	public static final String RAG_UPLOAD_IN_PROGRESS_EVENT = "rag-upload-chunk-in-progress-event";
	public static final String RAG_DOCUMENT_COMPLETED_EVENT = "rag-document-completed-event";
	public static final String RAG_DOCUMENT_FAILED_EVENT = "rag-document-failed-event";

	private final ClientNotification notification;
	private final EnhancedSseService enhancedSseService;

	public void notifyRagDocumentUploadInProgress(String username, IndexFile file) {
		send(username, RAG_UPLOAD_IN_PROGRESS_EVENT, file);
	}

	public void notifyDocumentUploadFailed(String username, IndexFile file, String flowId) {
		// An upload failure is wrapped as a single-user recipient set, so it follows the same
		// flow-or-user routing as the indexing results.
		toFlowOrUsers(NotificationRecipients.forSingleUser(username), RAG_DOCUMENT_FAILED_EVENT, file, flowId);
	}

	public void notifyRagDocumentIndexingCompleted(NotificationRecipients recipients, IndexFile file, String flowId) {
		toFlowOrUsers(recipients, RAG_DOCUMENT_COMPLETED_EVENT, file, flowId);
	}

	public void notifyRagDocumentIndexingFailed(NotificationRecipients recipients, IndexFile file, String flowId) {
		toFlowOrUsers(recipients, RAG_DOCUMENT_FAILED_EVENT, file, flowId);
	}

	private void toFlowOrUsers(NotificationRecipients recipients, String event, IndexFile file, String flowId) {
		// A non-blank flow id wins. The event goes only to the flow, with the initiator's id
		// passed along, or null when there are no recipients, and no per-user copies are sent.
		if (flowId != null && !flowId.isBlank()) {
			enhancedSseService.broadcastToFlow(flowId, event, file, recipients == null ? null : recipients.getInitiatorUserId());
			return;
		}
		// Without a flow, every recipient id gets its own copy. A null or empty recipient set
		// sends nothing.
		if (recipients != null && recipients.hasRecipients()) {
			recipients.getAllRecipientIds().forEach(userId -> send(userId, event, file));
		}
	}

	/**
	 * Failures are caught per user, so one undeliverable recipient does not stop the loop over the
	 * rest.
	 */
	private void send(String username, String event, Object payload) {
		if (username == null) {
			return;
		}
		try {
			notification.notify(username, event, payload);
		} catch (Exception e) {
			log.warn("Could not send {} to {}: {}", event, username, e.getMessage());
		}
	}
}
