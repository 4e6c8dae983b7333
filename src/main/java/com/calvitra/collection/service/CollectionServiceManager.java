/*
 * Runs the two entry points that create a collection or rebuild an existing one from a request.
 * Each one checks the files first, then claims an SSE flow id for the user and workspace, then
 * creates or updates the collection and its documents. It then creates upload records for local
 * files, starts status tracking and leaves the documents that must wait for the SSE flow marked
 * AWAITING_SSE under that flow id. The response lists which files the client must upload locally
 * and which will be processed, plus the flow id the client follows.
 */
package com.calvitra.collection.service;

import com.calvitra.collection.domain.Collection;
import com.calvitra.collection.domain.CollectionRequest;
import com.calvitra.collection.domain.CollectionResponse;
import com.calvitra.collection.domain.RagDocument;
import com.calvitra.collection.domain.RagDocumentSource;
import com.calvitra.collection.domain.RagDocumentStatusEnum;
import com.calvitra.collection.domain.RequestContext;
import com.calvitra.collection.event.RagProcessingListeners;
import com.calvitra.collection.exception.MissingCollectionFilesException;
import com.calvitra.collection.notification.CollectionNotificationService;
import com.calvitra.collection.repository.CollectionRepository;
import com.calvitra.collection.repository.RagDocumentRepository;
import com.calvitra.documentstore.db.tables.pojos.FileUpload;
import com.calvitra.queue.domain.FileUploadDTO;
import com.calvitra.queue.domain.enums.FileSourceEnum;
import com.calvitra.rag.exception.RagApiGetEndpointException;
import com.calvitra.rag.exception.RagApiGetKeyException;
import com.calvitra.sse.service.SseFlowOwnershipService;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class CollectionServiceManager {
  private final CollectionService collectionService;
  private final RagFileUploaderService ragFileUploaderService;
  private final RagDocumentProcessingService ragDocumentProcessingService;
  private final CollectionNotificationService collectionNotificationService;
  private final CollectionRepository collectionRepository;
  private final RagProcessingListeners ragProcessingListeners;
  private final RagDocumentRepository ragDocumentRepository;
  private final SseFlowOwnershipService flowOwnershipService;
  @Autowired
  @Lazy
  private SharepointContentAccessService contentAccessService;
  @Autowired
  @Lazy
  private CollectionFileTypeValidator collectionFileTypeValidator;

  /**
   * Every check runs before the flow is claimed or anything is persisted, so a request that fails
   * validation leaves no collection behind.
   */
  public CollectionResponse initializeCollection(CollectionRequest collectionRequest, RequestContext context) {
    requireFilesPresent(collectionRequest);
    collectionFileTypeValidator.requireSupported(collectionRequest.getFiles());
    contentAccessService.requireUploadsAllowed(context.getWorkspaceId(), collectionRequest.getFiles());

    // For username u the id is "collection-upload-u-" followed by a random UUID, so every call
    // mints a new flow.
    String flowId = "collection-upload-" + context.getUsername() + "-" + UUID.randomUUID();
    flowOwnershipService.claimMinted(flowId, context.getUsername(), context.getWorkspaceId());

    collectionService.validateCollectionName(collectionRequest.getName(), context.getWorkspaceUserId(), null);

    Collection collection = collectionService.createRagCollection(collectionRequest,
        context.getUsername(), context.getWorkspaceId(), context.getWorkspaceUserId());
    collection.setUsername(context.getUsername());

    // Upload records are created only after the collection exists, because they are tied to its
    // documents, and their ids are then written back onto the collection.
    List<FileUpload> localUploadFiles = ragFileUploaderService.createFileUploadCollection(
        collectionRequest.getFiles(), context.getUsername(), collection.getDocuments());

    collectionService.assignFileUploadIdsToCollection(collection, localUploadFiles);

    // SharePoint documents are split off here, and only they are deferred to the SSE flow below,
    // while local documents follow the upload path.
    List<RagDocument> sharepointDocuments = getSharepointFiles(collection.getDocuments());

    // The timeout task and status tracking cover every document of the new collection, not just
    // the local ones.
    ragFileUploaderService.createTimeoutTask(collection.getDocuments(), localUploadFiles, context.getUsername());
    ragDocumentProcessingService.trackDocumentsStatus(collectionRequest.getName(), context.getUsername(),
        collection.getDocuments());
    collectionNotificationService.notifyCollectionIndexingStarted(context.getUsername(), collectionRequest.getName());

    // SharePoint documents wait for the SSE flow before being processed
    if (!sharepointDocuments.isEmpty()) {
      List<Integer> sharepointDocIds = sharepointDocuments.stream().map(RagDocument::getId).toList();
      ragDocumentRepository.updateFlowIdAndStatus(sharepointDocIds, flowId, RagDocumentStatusEnum.AWAITING_SSE);
    }

    // Local files are reported by upload file name and SharePoint files by document title.
    return CollectionResponse.builder()
        .collection(collection)
        .filesToBeUploadedFromLocal(localUploadFiles.stream().map(FileUpload::getFileName).toList())
        .filesToBeProcessed(sharepointDocuments.stream().map(RagDocument::getTitle).toList())
        .flowId(flowId)
        .build();
  }

  /**
   * Rebuilds an existing collection, keeping files that already have a rag document id and adding
   * those that do not.
   */
  public CollectionResponse reinitializeCollection(CollectionRequest collectionRequest, RequestContext context)
      throws RagApiGetEndpointException, RagApiGetKeyException, IOException, SQLException {
    requireFilesPresent(collectionRequest);

    // Only new files, those without a rag document id, are checked for a supported type, while the
    // upload permission check below covers every file in the request.
    collectionFileTypeValidator.requireSupported(collectionRequest.getFiles().stream()
        .filter(f -> f.getRagDocumentId() == null).toList());
    contentAccessService.requireUploadsAllowed(context.getWorkspaceId(), collectionRequest.getFiles());

    // A flow id supplied by the client is reused and claimed against the collection flow families,
    // so a client can attach this work to a flow it already follows. Otherwise a new id is minted
    // in the same format as on create.
    String flowId = collectionRequest.getFlowId() != null
        ? collectionRequest.getFlowId()
        : "collection-upload-" + context.getUsername() + "-" + UUID.randomUUID();
    flowOwnershipService.claimSupplied(flowId, SseFlowOwnershipService.COLLECTION_FAMILIES,
        context.getUsername(), context.getWorkspaceId());

    Collection collection = collectionService.prepareCollectionForReindexing(collectionRequest, context);
    // With files {existing id 7, new LOCAL, new SHAREPOINT}, newFiles holds the two new ones and
    // newLocalFiles only the LOCAL one.
    List<FileUploadDTO> newFiles = collectionRequest.getFiles().stream()
        .filter(f -> f.getRagDocumentId() == null)
        .toList();
    List<FileUploadDTO> newLocalFiles = collectionRequest.getFiles().stream()
        .filter(f -> f.getRagDocumentId() == null && f.getFileSourceEnum() == FileSourceEnum.LOCAL)
        .toList();

    List<RagDocument> documentsToBeReindexed = collectionService.determineDocumentsToBeReindexed(collection, context);
    List<RagDocument> newDocuments = collectionService.addNewDocumentsToCollection(collection, newFiles);
    List<RagDocument> newSharepointDocuments = getSharepointFiles(newDocuments);
    List<RagDocument> sharepointDocsToBeReindexed = getSharepointFiles(documentsToBeReindexed);
    // The SharePoint documents to index come from both the new documents and the reindexed ones.
    List<RagDocument> allSharepointDocsToIndex = Stream.of(newSharepointDocuments, sharepointDocsToBeReindexed)
        .flatMap(java.util.Collection::stream).toList();
    List<RagDocument> allDocumentsToProcess = Stream.of(documentsToBeReindexed, newDocuments)
        .flatMap(java.util.Collection::stream).toList();

    // The collection is marked in progress only when at least one reindexed or new document
    // exists, so a request that changes nothing leaves its status alone.
    if (!allDocumentsToProcess.isEmpty()) {
      collectionRepository.updateInProgressStatus(collection.getId());
    }

    ragDocumentProcessingService.trackDocumentsStatus(collectionRequest.getName(), context.getUsername(),
        allDocumentsToProcess);
    // New local documents go through the upload path here rather than being deferred, which is why
    // they are left out of deferredDocIds.
    prepareForNewLocalFiles(newLocalFiles, newDocuments, context, collection);

    // Reindexed local documents and all SharePoint documents wait for the SSE flow
    List<Integer> deferredDocIds = Stream.of(getLocalFiles(documentsToBeReindexed), allSharepointDocsToIndex)
        .flatMap(java.util.Collection::stream).map(RagDocument::getId).toList();

    // Skipped when nothing is deferred, so the repository is never called with an empty id list.
    if (!deferredDocIds.isEmpty()) {
      ragDocumentRepository.updateFlowIdAndStatus(deferredDocIds, flowId, RagDocumentStatusEnum.AWAITING_SSE);
    }

    // filesToBeProcessed holds the titles of every reindexed document, local or SharePoint, plus
    // the new SharePoint documents. New local files appear only in filesToBeUploadedFromLocal, by
    // upload file name.
    return CollectionResponse.builder()
        .collection(collection)
        .filesToBeUploadedFromLocal(newLocalFiles.stream().map(FileUploadDTO::getFileName).toList())
        .filesToBeProcessed(Stream.of(documentsToBeReindexed, newSharepointDocuments)
            .flatMap(java.util.Collection::stream)
            .toList().stream().map(RagDocument::getTitle).toList())
        .flowId(flowId)
        .build();
  }

  /**
   * Only a null file list is rejected; an empty list passes and leads to a collection with nothing
   * to process.
   */
  private void requireFilesPresent(CollectionRequest collectionRequest) {
    if (collectionRequest.getFiles() == null) {
      throw new MissingCollectionFilesException();
    }
  }

  /**
   * All three steps are skipped when there are no new local files. Note that newDocuments can
   * include new SharePoint documents as well, and it is passed as a whole.
   */
  private void prepareForNewLocalFiles(
      List<FileUploadDTO> newFiles, List<RagDocument> newDocuments,
      RequestContext context, Collection collection) {
    if (!newFiles.isEmpty()) {
      List<FileUpload> persistedUploads = ragFileUploaderService.createFileUploadCollection(
          newFiles, context.getUsername(), newDocuments);
      ragFileUploaderService.createTimeoutTask(newDocuments, persistedUploads, context.getUsername());
      collectionService.assignFileUploadIdsToCollection(collection, persistedUploads);
    }
  }

  /**
   * Matches on the document's stored source, not on the request's FileSourceEnum.
   */
  private List<RagDocument> getLocalFiles(List<RagDocument> list) {
    return list.stream().filter(doc -> doc.getSource() == RagDocumentSource.LOCAL).toList();
  }

  private List<RagDocument> getSharepointFiles(List<RagDocument> list) {
    return list.stream().filter(doc -> doc.getSource() == RagDocumentSource.SHAREPOINT).toList();
  }
}
