/*
 * Periodically settles documents still marked PROCESSING by asking the RAG service for their index
 * status. Documents are grouped by workspace, and each group gets its own context and a single
 * status request keyed by trimmed hash. Each indexed or failed document then goes through
 * notification, a database status update and a collection-completion check. Errors are contained
 * at three levels, whole run, workspace and document, so one bad item does not stop the rest. The
 * context is destroyed at the end of every run.
 */
package com.calvitra.collection.service.schedule;

import com.calvitra.collection.domain.Collection;
import com.calvitra.collection.domain.RagDocument;
import com.calvitra.collection.domain.RagDocumentStatusEnum;
import com.calvitra.collection.domain.RagDocumentWithWorkspace;
import com.calvitra.collection.notification.RagDocumentNotificationService;
import com.calvitra.collection.repository.CollectionRepository;
import com.calvitra.collection.repository.RagDocumentRepository;
import com.calvitra.collection.service.RagDocumentStatusManager;
import com.calvitra.common.ContextManager;
import com.calvitra.queue.domain.IndexFile;
import com.calvitra.queue.domain.NotificationRecipients;
import com.calvitra.rag.domain.RagIndexStatus;
import com.calvitra.rag.service.RagApiService;
import com.calvitra.sse.repository.SseFlowOwner;
import com.calvitra.sse.repository.SseFlowOwnerRepository;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class RagIndexStatusPoller {

	private final RagDocumentRepository ragDocumentRepository;
	private final CollectionRepository collectionRepository;
	private final RagApiService ragApiService;
	private final RagDocumentStatusManager ragDocumentStatusManager;
	private final RagDocumentNotificationService ragDocumentNotificationService;
	private final ContextManager contextManager;
	private final SseFlowOwnerRepository flowOwnerRepository;

	/**
	 * With a fixed delay (default 5000 ms), the next run is timed from the end of the previous
	 * one, so runs of this method do not overlap.
	 */
	@Scheduled(fixedDelayString = "${vtdocs.ragStatus.poller.interval:5000}")
	public void pollProcessingDocuments() {
		try {
			List<RagDocumentWithWorkspace> processingDocs =
				ragDocumentRepository.findProcessingDocumentsWithWorkspace();
			// Returning here still passes through the finally block, which destroys the context.
			if (processingDocs.isEmpty()) {
				return;
			}
			// groupingBy produces a hash map, so workspaces are visited in no particular order.
			processingDocs.stream()
				.collect(Collectors.groupingBy(RagDocumentWithWorkspace::workspaceId))
				.forEach(this::pollWorkspaceGroup);
		} catch (Exception e) {
			log.error("Error during RAG index status poll: {}", e.getMessage(), e);
		} finally {
			// Each group re-initializes the context, so only the last group's context survives
			// until here.
			contextManager.destroyContext();
		}
	}

	/**
	 * Polls vtrag for all PROCESSING documents in a single workspace. The ContextManager is
	 * initialized with the first document's user and the workspace id before the status request.
	 */
	private void pollWorkspaceGroup(int workspaceId, List<RagDocumentWithWorkspace> group) {
		try {
			// groupingBy never yields an empty list, so get(0) always has an element. Its username
			// sets the context for the whole group, even if other documents in the group belong to
			// other users.
			RagDocumentWithWorkspace first = group.get(0);
			contextManager.initializeContext(first.username(), workspaceId);

			List<RagDocument> docs = group.stream().map(RagDocumentWithWorkspace::document).toList();
			// Status records are looked up by the trimmed hash.
			List<String> hashes = docs.stream().map(d -> d.getHash().trim()).toList();

			List<RagIndexStatus> statuses = ragApiService.getIndexStatuses(hashes);
			// A duplicate docId makes toMap throw, which is caught below, and the whole workspace
			// is skipped this cycle.
			Map<String, RagIndexStatus> statusByDocId = statuses.stream()
				.collect(Collectors.toMap(RagIndexStatus::docId, Function.identity()));

			// Each document has its own try block, so one failure leaves the others in the group
			// processed.
			docs.forEach(doc -> processDocumentSafely(doc, statusByDocId));

		} catch (Exception e) {
			log.error("Error polling RAG status for workspace {}: {}", workspaceId, e.getMessage(), e);
		}
	}

	private void processDocumentSafely(RagDocument doc, Map<String, RagIndexStatus> statusByDocId) {
		try {
			processDocument(doc, statusByDocId);
		} catch (Exception e) {
			log.error("Error processing RAG status poll for doc id {}: {}", doc.getId(), e.getMessage(), e);
		}
	}

	private void processDocument(RagDocument doc, Map<String, RagIndexStatus> statusByDocId) {
		String trimmedHash = doc.getHash().trim();
		RagIndexStatus ragStatus = statusByDocId.get(trimmedHash);

		// The document stays PROCESSING and is polled again next cycle.
		if (ragStatus == null) {
			log.warn("No vtrag status record for doc id {} (hash {}); leaving as PROCESSING", doc.getId(), trimmedHash);
			return;
		}

		// Still in progress; it is retried next cycle without logging.
		if (!ragStatus.isIndexed() && !ragStatus.isFailed()) {
			return;
		}

		Optional<Collection> collectionOpt = collectionRepository.findById(doc.getCollectionId());
		if (collectionOpt.isEmpty()) {
			log.warn("Collection {} not found for doc id {}; leaving as PROCESSING", doc.getCollectionId(), doc.getId());
			return;
		}

		String uploader = uploaderOf(doc, collectionOpt.get());
		if (uploader == null) {
			log.warn("No uploader known for doc id {} in collection {}; leaving as PROCESSING", doc.getId(), doc.getCollectionId());
			return;
		}

		// isIndexed is tested first, so a status reporting both indexed and failed is treated as
		// indexed.
		if (ragStatus.isIndexed()) {
			handleIndexed(doc, uploader);
		} else {
			handleFailed(doc, ragStatus.errorMessage(), uploader);
		}
	}

	private String uploaderOf(RagDocument doc, Collection collection) {
		// Without a flow id the collection owner is used. Otherwise the flow owner is used,
		// falling back to the collection owner when no owner record exists.
		if (doc.getFlowId() == null) {
			return collection.getUsername();
		}
		return flowOwnerRepository.find(doc.getFlowId())
			.map(SseFlowOwner::username)
			.orElse(collection.getUsername());
	}

	private void handleIndexed(RagDocument doc, String uploader) {
		IndexFile indexFile = new IndexFile((long) doc.getId(), doc.getHash().trim(), doc.getTitle(), null);
		// The notification is sent before the status update. If the update throws, the document
		// stays PROCESSING and a later poll goes through these steps again.
		ragDocumentNotificationService.notifyRagDocumentIndexingCompleted(recipients(uploader), indexFile, doc.getFlowId());
		ragDocumentStatusManager.updateStatusDbOnly(doc, RagDocumentStatusEnum.COMPLETED, null);
		// Runs after this document's status is written, so the check counts it as terminal.
		ragDocumentStatusManager.completeCollectionIfAllTerminal(doc.getCollectionId(), uploader, doc.getFlowId());
	}

	private void handleFailed(RagDocument doc, String errorMessage, String uploader) {
		// The RAG error message travels in the notification and is also stored with the FAILED
		// status.
		IndexFile indexFile = new IndexFile((long) doc.getId(), doc.getHash().trim(), doc.getTitle(), errorMessage);
		ragDocumentNotificationService.notifyRagDocumentIndexingFailed(recipients(uploader), indexFile, doc.getFlowId());
		ragDocumentStatusManager.updateStatusDbOnly(doc, RagDocumentStatusEnum.FAILED, errorMessage);
		ragDocumentStatusManager.completeCollectionIfAllTerminal(doc.getCollectionId(), uploader, doc.getFlowId());
	}

	/**
	 * Builds NotificationRecipients with the uploader as both the initiator and the collection owner.
	 */
	private static NotificationRecipients recipients(String uploader) {
		return NotificationRecipients.builder()
			.initiatorUserId(uploader)
			.collectionOwnerUserId(uploader)
			.build();
	}

}
