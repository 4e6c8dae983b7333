/*
 * Runs two scheduled loops over the document queue. The work loop claims at most one document per
 * run, and only when capacity is free and a worker is idle. The claim is made under this
 * instance's id, and the document is then loaded by the returned id and passed to the processing
 * service. The error loop asks the status manager to fail documents stuck past a threshold, then
 * notifies each document's uploader one at a time, so a notification error is logged and the rest
 * still go out.
 */
package com.calvitra.queue.service;

import com.calvitra.common.service.InstanceInfoProvider;
import com.calvitra.documentstore.db.tables.pojos.DocumentQueue;
import com.calvitra.queue.domain.IndexFile;
import com.calvitra.queue.notification.DocumentQueueNotificationService;
import com.calvitra.queue.repository.DocumentQueueRepository;
import com.calvitra.workers.WorkerThreadPool;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
@Slf4j
@AllArgsConstructor
public class DocumentQueuePollService {

    private final DocumentQueueRepository documentQueueRepository;

    private final WorkCapacityService workCapacityService;

    private final DocumentQueueProcessingService documentQueueProcessingService;

    private final InstanceInfoProvider instanceInfoProvider;

    private final DocumentQueueStatusManager statusManager;

    private final DocumentQueueNotificationService documentQueueNotificationService;

    /**
     * Passed as the first argument to failStuckDocuments, which is the threshold the javadoc below
     * describes.
     */
    private static final Integer THIRTY_MINUTES = 30;

    /**
     * Polls the document queue for new work and schedules the work if it is available.
     */
    @Scheduled(fixedDelayString = "${document.queue.poll.interval:#{5000}}")
    public void pollForWork() {
         // The delay is counted from the end of the previous run, 5000 ms unless overridden, so
         // polls never overlap within this instance.
         log.debug("Polling for work...");
         //Before polling, check if we have unreserved capacity. If we do, and there is also an idle worker, poll for work. Otherwise, skip.
           if (workCapacityService.canAcceptMoreWork() && WorkerThreadPool.hasIdleWorker()) {
            String instanceId = instanceInfoProvider.getInstanceId(); 
            // The claim is tied to this instance's id. An empty result means nothing was
            // claimable, and the method returns without loading anything.
            java.util.Optional<Long> docId = documentQueueRepository.claimNextDocument(instanceId);
            if (docId.isEmpty()) {
                log.debug("No documents available for processing. Waiting for new documents...");
                return;
            }
            // Load the claimed document and hand it off for analysis
            documentQueueRepository.findById(docId.get())
                    .ifPresent(documentQueueProcessingService::runScheduleDocumentAnalysis);
         } else {
              // This warning is also logged when capacity remains but no worker is idle.
              log.warn("Work capacity reached. Skipping polling for work...");
         }
    }
    

    /**
     * Fails documents stuck for thirty minutes and notifies their uploaders.
     */
    @Scheduled(fixedDelayString = "${document.queue.poll.errorcheck.interval:#{300000}}")
    public void pollForErrors() {
        // The error sweep runs every 300000 ms by default, counted from the end of the last sweep.
        // The same message is used for the failure status and, below, for the uploader's
        // notification.
        List<DocumentQueue> failedDocuments = statusManager.failStuckDocuments(
                THIRTY_MINUTES,
                "The document analysis failed. Please upload the document again.");
        if (failedDocuments.isEmpty()) {
            return;
        }
        log.warn("Failed {} stuck document queues", failedDocuments.size());
        failedDocuments.forEach(this::notifyUploaderOfFailure);
    }

    /**
     * Tells the document's uploader that a document they uploaded ended in a failed state.
     * Notification errors are logged but do not abort the sweep.
     */
    private void notifyUploaderOfFailure(DocumentQueue document) {
        // Each document gets its own try, so one failed notification does not stop the others. The
        // stuck document stays failed either way.
        try {
            documentQueueNotificationService.notifyDocumentFailed(
                    documentQueueProcessingService.buildNotificationRecipients(document.getUserId()),
                    new IndexFile(document.getId(), document.getHash(), document.getName(),
                            "The document analysis failed. Please upload the document again."),
                    document.getFlowId());
        } catch (Exception e) {
            log.warn("Could not notify {} that stuck document queue {} failed", document.getUserId(), document.getId(), e);
        }
    }
   

}
