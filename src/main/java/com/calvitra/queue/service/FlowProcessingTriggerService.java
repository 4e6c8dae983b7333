/*
 * Starts the SharePoint downloads of an upload flow once the client's stream is connected: every
 * row of the flow waiting for the stream (AWAITING_SSE) becomes DOWNLOADING and is fetched and
 * processed on a worker thread with the user's connector tokens, and so is every SharePoint
 * document of a collection flow waiting for it, indexed under its collection.
 */
package com.calvitra.queue.service;

import com.calvitra.collection.domain.RagDocument;
import com.calvitra.collection.domain.RagDocumentSource;
import com.calvitra.collection.domain.RagDocumentStatusEnum;
import com.calvitra.collection.domain.SharepointDocumentIndexEvent;
import com.calvitra.collection.repository.CollectionRepository;
import com.calvitra.collection.repository.RagDocumentRepository;
import com.calvitra.collection.service.RagDocumentProcessingService;
import com.calvitra.docrepostarter.responses.AccessTokenResponse;
import com.calvitra.docrepostarter.responses.Site;
import com.calvitra.documentstore.db.tables.pojos.DocumentQueue;
import com.calvitra.queue.domain.FileUploadEventSharepoint;
import com.calvitra.queue.domain.enums.DocumentQueueProcessingStatusEnum;
import com.calvitra.queue.event.FileUploadProcessingListeners;
import com.calvitra.queue.repository.DocumentQueueRepository;
import com.calvitra.queue.repository.DocumentQueueStatusRepository;
import com.calvitra.workers.AsyncJobStore;
import com.calvitra.workers.WorkerThreadPool;

import jakarta.servlet.ServletContext;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class FlowProcessingTriggerService {

    private final DocumentQueueRepository documentQueueRepository;
    private final DocumentQueueStatusRepository documentQueueStatusRepository;
    private final FileUploadProcessingListeners processingListeners;
    private final ServletContext servletContext;
    private final RagDocumentRepository ragDocumentRepository;
    private final CollectionRepository collectionRepository;
    private final RagDocumentProcessingService ragDocumentProcessingService;

    /**
     * The same accessTokenResponse is handed to every download started here. workspaceUserId is
     * used only in the log line and in the collection events.
     */
    public void triggerProcessing(String flowId, String username, Integer workspaceId, int workspaceUserId,
                                  AccessTokenResponse accessTokenResponse) {
        // The lookup is also narrowed to the workspace, so rows of the same flow in another
        // workspace are not started.
        List<DocumentQueue> waiting = documentQueueRepository.findByFlowIdAndProcessingStatus(flowId,
                DocumentQueueProcessingStatusEnum.AWAITING_SSE, workspaceId);
        log.info("Starting {} SharePoint download(s) of flow {} for user {} (workspace user {})",
                waiting.size(), flowId, username, workspaceUserId);
        // Looked up once and shared by every task of this call; it is null when the attribute is
        // not set.
        AsyncJobStore jobStore = (AsyncJobStore) servletContext.getAttribute("asyncJobStore");
        for (DocumentQueue document : waiting) {
            // Status and history row are written on the calling thread before the task is queued.
            // A repeated call for the same flow then no longer finds this row as AWAITING_SSE, so
            // the row is not started twice.
            document.setProcessingStatus(DocumentQueueProcessingStatusEnum.DOWNLOADING.name());
            documentQueueRepository.updateDocument(document);
            documentQueueStatusRepository.createStatusForDocument(document, DocumentQueueProcessingStatusEnum.DOWNLOADING);
            // The site is built from the path and host stored on the row, with an empty string as
            // its middle argument.
            Site site = new Site(document.getSharepointSitePath(), "", document.getSharepointHost());
            FileUploadEventSharepoint event = new FileUploadEventSharepoint(username, workspaceId, jobStore, document,
                    site, accessTokenResponse);
            // Runs asynchronously: this method returns before any download finishes, and failures
            // inside the listener do not reach the caller.
            WorkerThreadPool.runTask(() -> processingListeners.onSharepointProcessDocument(event));
        }
        // Rows whose source is not SharePoint are skipped and keep their AWAITING_SSE status.
        for (RagDocument document : ragDocumentRepository.findByFlowIdAndStatus(flowId, RagDocumentStatusEnum.AWAITING_SSE, workspaceId)) {
            if (document.getSource() != RagDocumentSource.SHAREPOINT) {
                continue;
            }
            // A collection whose name is not found gets an empty name rather than failing the
            // event. The flow id is carried into the event.
            SharepointDocumentIndexEvent event = new SharepointDocumentIndexEvent(username, workspaceId, workspaceUserId,
                    document, jobStore, document.getTitle(),
                    collectionRepository.getCollectionNameById(document.getCollectionId()).orElse(""), document.getCollectionId(),
                    new Site(document.getSharepointSitePath(), "", document.getSharepointHost()), accessTokenResponse, flowId);
            WorkerThreadPool.runTask(() -> ragDocumentProcessingService.processSharepointDocument(event));
        }
    }
}
