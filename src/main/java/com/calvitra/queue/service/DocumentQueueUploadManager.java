/*
 * Takes the chunks of queued client uploads (from the web client and the MCP tools). The first
 * chunk tells the user the upload is under way; each chunk is stored by FileUploaderService, which
 * starts processing once the file is complete. A chunk that cannot be stored fails its upload and
 * its queue row, and the user is told to upload again.
 */
package com.calvitra.queue.service;

import com.calvitra.queue.domain.IndexFile;
import com.calvitra.queue.domain.NotificationRecipients;
import com.calvitra.queue.domain.SaveChunkParameters;
import com.calvitra.queue.domain.enums.DocumentQueueProcessingStatusEnum;
import com.calvitra.queue.notification.DocumentQueueNotificationService;
import com.calvitra.queue.repository.DocumentQueueRepository;
import com.calvitra.queue.repository.DocumentQueueStatusRepository;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class DocumentQueueUploadManager {

    static final String UPLOAD_ERROR_MESSAGE = "The document content was not retrieved. Please upload the document again.";

    private final FileUploaderService fileUploaderService;
    private final DocumentQueueNotificationService notificationService;
    private final DocumentQueueRepository documentQueueRepository;
    private final DocumentQueueStatusRepository documentQueueStatusRepository;

    public void uploadChunk(SaveChunkParameters parameters) {
        String hash = parameters.getFileHash() == null ? null : parameters.getFileHash().trim();
        if (parameters.getChunkIndex() == 0) {
            notificationService.notifyChunkUploadInProgress(parameters.getUsername(),
                    new IndexFile(null, hash, parameters.getFileName(), null));
        }
        try {
            fileUploaderService.saveChunk(parameters);
        } catch (Exception ex) {
            handleChunkError(parameters, hash, ex);
        }
    }

    private void handleChunkError(SaveChunkParameters parameters, String hash, Exception ex) {
        String flowId = null;
        try {
            var fileUpload = fileUploaderService.handleChunkError(parameters, ex);
            if (fileUpload.getDocumentQueueId() != null) {
                var document = documentQueueRepository.findById(fileUpload.getDocumentQueueId());
                if (document.isPresent()) {
                    flowId = document.get().getFlowId();
                    documentQueueStatusRepository.createStatusForDocument(document.get(),
                            DocumentQueueProcessingStatusEnum.FAILED);
                    document.get().setProcessingStatus(DocumentQueueProcessingStatusEnum.FAILED.name());
                    documentQueueRepository.updateDocument(document.get());
                }
            }
        } catch (Exception e) {
            log.error("Error getting file upload, could not update DB statuses: {}", e.getMessage(), e);
        }
        notificationService.notifyDocumentFailed(NotificationRecipients.forSingleUser(parameters.getUsername()),
                new IndexFile(null, hash, parameters.getFileName(), UPLOAD_ERROR_MESSAGE), flowId);
    }
}
