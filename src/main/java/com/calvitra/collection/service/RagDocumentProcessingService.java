/*
 * Takes a collection document from its bytes to a RAG index submission and records the result. The
 * asynchronous paths build a Tracking from the collection and document tracking ids, obtain a
 * file, scan it and hand it to index. index maps the submission outcome to complete, a PROCESSING
 * status or fail, each written through RagDocumentStatusManager. A conversion error additionally
 * marks the document as not convertible in the repository. The synchronous paths share download
 * and indexSync, throw instead of recording a status, and delete the file they created.
 */
package com.calvitra.collection.service;

import com.calvitra.collection.domain.RagDocument;
import com.calvitra.collection.domain.RagDocumentStatusEnum;
import com.calvitra.collection.domain.SharepointDocumentIndexEvent;
import com.calvitra.collection.event.RagDocumentReindexEvent;
import com.calvitra.collection.event.RagFileUploadEvent;
import com.calvitra.collection.event.RagProcessingListeners;
import com.calvitra.collection.notification.RagDocumentNotificationService;
import com.calvitra.collection.repository.RagDocumentRepository;
import com.calvitra.docrepostarter.responses.DocumentResponse;
import com.calvitra.queue.domain.IndexFile;
import com.calvitra.queue.domain.NotificationRecipients;
import com.calvitra.queue.domain.enums.FileSourceEnum;
import com.calvitra.queue.service.UploadFileStorageService;
import com.calvitra.queue.util.QueueUtil;
import com.calvitra.rag.domain.RagSubmitOutcome;
import com.calvitra.rag.service.RagApiService;
import com.calvitra.retrieval.PreparedDocument;
import com.calvitra.retrieval.RetrievalConversionException;
import com.calvitra.security.VirusScanService;
import com.calvitra.utils.FileSystemUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Indexes collection documents in the RAG service. A local upload is assembled from its chunks,
 * scanned, stored and submitted, a SharePoint document of a collection's flow fetched with the
 * user's tokens, scanned and submitted; the document then becomes COMPLETED (indexed at once), PROCESSING
 * (the status poller settles it) or FAILED, tracked under its collection so the collection
 * finishes when its last document does. The re-index paths used by chat refresh run synchronously
 * and throw when the document cannot be indexed.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class RagDocumentProcessingService implements RagProcessingListeners {

	/**
	 * Failure texts stored with a FAILED status and sent in the failed event. The synchronous
	 * paths reuse them as exception messages.
	 */
	static final String UPLOAD_ERROR_MESSAGE = "The document content was not retrieved. Please upload the document again.";
	static final String NOT_SEARCHABLE_MESSAGE = "This document could not be converted for search.";
	static final String REJECTED_MESSAGE = "The document service is busy. Please try again later.";
	static final String INDEX_FAILED_MESSAGE = "The document could not be indexed.";

	private final RagDocumentStatusManager statusManager;
	private final RagDocumentRepository ragDocumentRepository;
	private final RagDocumentNotificationService notificationService;
	private final RagApiService ragApiService;
	private final UploadFileStorageService uploadFileStorageService;
	private final VirusScanService virusScanService;

	@Lazy
	@Autowired
	private CollectionService collectionService;
	@Lazy
	@Autowired
	private ConnectorService connectorService;
	@Lazy
	@Autowired
	private SharepointContentAccessService contentAccessService;

	/** Starts tracking the documents of a collection so it completes with its last document. */
	public void trackDocumentsStatus(String collectionName, String username, List<RagDocument> documents) {
		// The main tracking id is built from user and collection name, the same way the indexing
		// paths build it, so their status updates count toward this collection.
		statusManager.initializeDocuments(QueueUtil.asMainTrackingId(username, collectionName), username, documents);
	}

	@Override
	public void onRagFileUploadReadyToAssemble(RagFileUploadEvent event) {
		// A missing document is thrown out of the listener as an error rather than recorded as
		// FAILED, because there is no document row to hold that status.
		RagDocument document = ragDocumentRepository.getDocumentById(event.ragDocumentId())
				.orElseThrow(() -> new IllegalStateException("Collection document " + event.ragDocumentId() + " not found"));
		String mainTrackingId = QueueUtil.asMainTrackingId(event.username(), event.collectionName());
		String trackingId = QueueUtil.asDocumentTrackingId(event.username(), document.getTitle(), FileSourceEnum.LOCAL);
		// Null user and collection ids become 0 because Tracking holds ints.
		Tracking tracking = new Tracking(mainTrackingId, trackingId, event.username(),
				event.workspaceUserId() == null ? 0 : event.workspaceUserId(),
				event.collectionId() == null ? 0 : event.collectionId(), event.flowId());

		File file = null;
		try {
			// Assembly, the virus scan and storing the content and upload link all happen before
			// indexing. A failure in any step deletes the partly built file and marks the document
			// FAILED with the re-upload message.
			file = uploadFileStorageService.assembleAndReturnFileFromChunksWithTimeout(event.chunks(), event.fileUpload());
			virusScanService.scan(file);
			collectionService.updateRagDocumentContentWithFile(file, document.getId());
			collectionService.updateFileUploadLinkWithRagDocument(event.fileUpload(), document.getId());
		} catch (Exception e) {
			log.error("Could not assemble collection document {}: {}", document.getTitle(), e.getMessage(), e);
			FileSystemUtils.delete(file);
			fail(document, tracking, UPLOAD_ERROR_MESSAGE);
			return;
		}
		// The uploaded file name is preferred for indexing, with the title as fallback. index
		// deletes the file afterwards.
		index(document, event.documentFileName() == null ? document.getTitle() : event.documentFileName(), file, tracking);
	}

	/** Fetches a SharePoint document of a collection's flow and indexes it, tracked under its collection. */
	public void processSharepointDocument(SharepointDocumentIndexEvent event) {
		RagDocument document = event.getRagDocument();
		Tracking tracking = new Tracking(QueueUtil.asMainTrackingId(event.getUsername(), event.getCollectionName()),
				QueueUtil.asDocumentTrackingId(event.getUsername(), document.getTitle(), FileSourceEnum.SHAREPOINT),
				event.getUsername(), event.getWorkspaceUserId(), event.getCollectionId(), event.getFlowId());
		File file = null;
		try {
			file = download(event);
			virusScanService.scan(file);
		} catch (Exception e) {
			log.error("Could not fetch collection document {} from SharePoint: {}", document.getTitle(), e.getMessage(), e);
			FileSystemUtils.delete(file);
			fail(document, tracking, UPLOAD_ERROR_MESSAGE);
			return;
		}
		index(document, document.getTitle(), file, tracking);
	}

	private File download(SharepointDocumentIndexEvent event) {
		RagDocument document = event.getRagDocument();
		// The location actually fetched comes from contentAccessService for the workspace, not
		// straight from the event's site and stored path.
		var target = contentAccessService.downloadTarget(event.getWorkspaceId(), event.getSite(),
				document.getSharepointFilePathFromSite());
		DocumentResponse content = connectorService.getDocument(target.filePath(), target.site(),
				event.getAccessTokenResponse().getAccessToken(), event.getAccessTokenResponse().getRefreshToken());
		// The fetched bytes are written to a file named after the title for the scan and
		// submission steps.
		return uploadFileStorageService.createFileFromBytes(content.getDocumentBytes(), document.getTitle(), event.getUsername());
	}

	/** Fetches a SharePoint document again and indexes it; throws when that fails. */
	public void processSharepointDocumentSync(SharepointDocumentIndexEvent event) throws IOException {
		RagDocument document = event.getRagDocument();
		// The download sits outside the try, so its failure propagates with no file to delete.
		// Once a file exists, finally removes it whether scanning and indexing succeed or throw.
		File file = download(event);
		try {
			virusScanService.scan(file);
			indexSync(document, document.getTitle(), file, event.getUsername());
		} finally {
			Files.deleteIfExists(file.toPath());
		}
	}

	/** Indexes the stored content of a local document again; throws when that fails. */
	public void processLocalDocumentSync(RagDocumentReindexEvent event) throws IOException {
		RagDocument document = event.ragDocument();
		byte[] content = ragDocumentRepository.getDocumentFileContent(document.getId());
		// Content that is no longer stored cannot be re-indexed, so this throws before any file is
		// created.
		if (content == null) {
			throw new IllegalStateException("The stored content of this document is missing");
		}
		File file = uploadFileStorageService.createFileFromBytes(content, document.getTitle(), event.username());
		try {
			indexSync(document, document.getTitle(), file, event.username());
		} finally {
			Files.deleteIfExists(file.toPath());
		}
	}

	private void indexSync(RagDocument document, String fileName, File file, String username) throws IOException {
		try (PreparedDocument prepared = ragApiService.prepareForIndexing(fileName, file)) {
			// PROCESSING counts as success here without waiting for it to settle. REJECTED and
			// FAILED throw with the matching user message.
			RagSubmitOutcome outcome = ragApiService.submitForIndexing(document.getHash().trim(), username, prepared);
			if (outcome != RagSubmitOutcome.INDEXED && outcome != RagSubmitOutcome.PROCESSING) {
				throw new IllegalStateException(outcome == RagSubmitOutcome.REJECTED ? REJECTED_MESSAGE : INDEX_FAILED_MESSAGE);
			}
		} catch (RetrievalConversionException e) {
			// The document is marked as not convertible before the exception is thrown, so the
			// mark is stored even though the call fails.
			ragDocumentRepository.markConversionFailed(document);
			throw new IllegalStateException(NOT_SEARCHABLE_MESSAGE, e);
		} catch (IOException | RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * Holds the ids every status update and notification for one document needs, so index,
	 * complete and fail share them.
	 */
	private record Tracking(String mainTrackingId, String trackingId, String username, int workspaceUserId,
			int collectionId, String flowId) {
	}

	private void index(RagDocument document, String fileName, File file, Tracking tracking) {
		// try-with-resources closes the prepared document before finally deletes the file it was
		// made from.
		try (PreparedDocument prepared = ragApiService.prepareForIndexing(fileName, file)) {
			RagSubmitOutcome outcome = ragApiService.submitForIndexing(document.getHash().trim(), tracking.username(), prepared);
			// INDEXED completes at once. PROCESSING only records the status and sends no event.
			// REJECTED and FAILED both fail, with different messages.
			switch (outcome) {
				case INDEXED -> complete(document, tracking);
				case PROCESSING -> statusManager.updateStatus(document, RagDocumentStatusEnum.PROCESSING, null,
						tracking.mainTrackingId(), tracking.trackingId(), tracking.username(),
						tracking.workspaceUserId(), tracking.collectionId(), tracking.flowId());
				case REJECTED -> fail(document, tracking, REJECTED_MESSAGE);
				case FAILED -> fail(document, tracking, INDEX_FAILED_MESSAGE);
			}
		} catch (RetrievalConversionException e) {
			log.warn("Collection document {} could not be converted for search: {}", document.getTitle(), e.getMessage());
			ragDocumentRepository.markConversionFailed(document);
			fail(document, tracking, NOT_SEARCHABLE_MESSAGE);
		} catch (Exception e) {
			log.error("Could not index collection document {}: {}", document.getTitle(), e.getMessage(), e);
			fail(document, tracking, INDEX_FAILED_MESSAGE);
		} finally {
			// A file that cannot be deleted is only logged, so the status already recorded stands.
			try {
				Files.deleteIfExists(file.toPath());
			} catch (IOException e) {
				log.debug("Could not delete assembled file {}", file);
			}
		}
	}

	private void complete(RagDocument document, Tracking tracking) {
		// The status is stored first. The notification follows with the same ids and the trimmed
		// hash.
		statusManager.updateStatus(document, RagDocumentStatusEnum.COMPLETED, null, tracking.mainTrackingId(),
				tracking.trackingId(), tracking.username(), tracking.workspaceUserId(), tracking.collectionId(),
				tracking.flowId());
		// The event goes to the tracking's one user, or to the upload flow when a flow id is set.
		notificationService.notifyRagDocumentIndexingCompleted(NotificationRecipients.forSingleUser(tracking.username()),
				new IndexFile((long) document.getId(), trimmed(document.getHash()), document.getTitle(), null), tracking.flowId());
	}

	private void fail(RagDocument document, Tracking tracking, String message) {
		statusManager.updateStatus(document, RagDocumentStatusEnum.FAILED, message, tracking.mainTrackingId(),
				tracking.trackingId(), tracking.username(), tracking.workspaceUserId(), tracking.collectionId(),
				tracking.flowId());
		// The failure message travels in the IndexFile so the client can show why the document
		// failed.
		notificationService.notifyRagDocumentIndexingFailed(NotificationRecipients.forSingleUser(tracking.username()),
				new IndexFile((long) document.getId(), trimmed(document.getHash()), document.getTitle(), message), tracking.flowId());
	}

	/**
	 * Trims the hash the same way submission does, and passes a null hash through as null.
	 */
	private static String trimmed(String hash) {
		return hash == null ? null : hash.trim();
	}
}
