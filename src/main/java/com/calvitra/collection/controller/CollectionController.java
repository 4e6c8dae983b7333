/*
 * Exposes the /rag endpoints that create and reindex collections, take chunked file uploads,
 * discard failed uploads, list, lock, unlock and delete collections, and download documents. Most
 * endpoints take the username and workspace id from ContextManagerService and turn them into a
 * workspace user id through WorkspaceUsersRepository. Before writing or locking, an endpoint
 * passes that identity as a CollectionActor to CollectionEditAccessService. Collection creation,
 * reindexing and downloads instead build a RequestContext from the servlet request and leave all
 * checks to the services.
 */
package com.calvitra.collection.controller;

import com.calvitra.collection.domain.CollectionActor;
import com.calvitra.collection.domain.CollectionRequest;
import com.calvitra.collection.domain.CollectionResponse;
import com.calvitra.collection.domain.CollectionsResponse;
import com.calvitra.collection.domain.FailedUploadsRequest;
import com.calvitra.collection.domain.RequestContext;
import com.calvitra.collection.service.CollectionEditAccessService;
import com.calvitra.collection.service.CollectionService;
import com.calvitra.collection.service.CollectionServiceManager;
import com.calvitra.collection.service.RagFileUploaderService;
import com.calvitra.collection.service.RequestContextService;
import com.calvitra.common.ContextManagerService;
import com.calvitra.common.repository.WorkspaceUsersRepository;
import com.calvitra.queue.domain.SaveChunkParameters;
import com.calvitra.queue.domain.enums.FileUploadProcessTypeEnum;
import com.calvitra.queue.domain.mapping.FileDTOMapper;
import com.calvitra.rag.exception.RagApiGetEndpointException;
import com.calvitra.rag.exception.RagApiGetKeyException;
import com.calvitra.sse.service.SseFlowOwnershipService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.sql.SQLException;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.server.ResponseStatusException;

@RestController
@RequiredArgsConstructor
@RequestMapping("/rag")
public class CollectionController {

    private final ContextManagerService contextManagerService;
    private final CollectionServiceManager collectionServiceManager;
    private final WorkspaceUsersRepository workspaceUsersRepository;
    private final RagFileUploaderService ragFileUploaderService;
    private final CollectionService collectionService;
    private final RequestContextService requestContextService;
    private final SseFlowOwnershipService flowOwnershipService;

    /**
     * Injected by Spring as a lazy proxy, so the real bean is only looked up on the first call; it
     * is not final, so it is not part of the Lombok-generated constructor.
     */
    @Autowired
    @Lazy
    private CollectionEditAccessService editAccess;

    @PostMapping("/collection")
    public ResponseEntity<CollectionResponse> initializeCollection(HttpServletRequest httpServletRequest,
                                                                   @RequestBody CollectionRequest request) throws SQLException {
        // Identity for creation comes from the RequestContext built from the servlet request, not
        // from ContextManagerService as in the upload endpoints.
        RequestContext requestContext =  requestContextService.buildRequestContext(httpServletRequest);
        CollectionResponse response = collectionServiceManager.initializeCollection(request, requestContext);
        return ResponseEntity.ok(response);
    }

    @PostMapping("/collection/reindex")
    public ResponseEntity<CollectionResponse> reinitializeCollection(HttpServletRequest httpServletRequest,
                                                                   @RequestBody CollectionRequest request) throws SQLException,
                                                                                                       RagApiGetEndpointException,
                                                                                                       RagApiGetKeyException,
                                                                                                       IOException {
        RequestContext requestContext =  requestContextService.buildRequestContext(httpServletRequest);
        CollectionResponse response = collectionServiceManager.reinitializeCollection(request, requestContext);
        return ResponseEntity.ok(response);
    }

    @PostMapping("/upload/chunk")
    public ResponseEntity<String> uploadChunk(@RequestParam("file") MultipartFile chunk,
                                             @RequestParam("fileHash") String fileHash,
                                             @RequestParam("fileName") String fileName,
                                             @RequestParam("chunkIndex") int chunkIndex,
                                             @RequestParam("ragDocumentId") int ragDocumentId,
                                             @RequestParam("collectionName") String collectionName,
                                             @RequestParam("collectionId") int collectionId,
                                             @RequestParam("fileUploadId") Long fileUploadId,
                                             @RequestParam(value = "flowId", required = false) String flowId) throws SQLException {
        // Username and workspace id both come from the same context and together identify the
        // producer and the actor below.
        String username = contextManagerService.getContext().getUsername();
        Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
        // A caller may only write chunks to a flow for which they are the producer.
        if (flowId != null && !flowOwnershipService.isProducerFor(
                flowId, SseFlowOwnershipService.COLLECTION_FAMILIES, username, workspaceId)) {
            throw new ResponseStatusException(HttpStatus.FORBIDDEN);
        }
        // Resolved before the edit check because the CollectionActor needs the workspace user id
        // as well as the workspace and username.
        int workspaceUserId = workspaceUsersRepository.getWorkspaceUserId(workspaceId, username);
        // Authorize the collection/document write before saving the chunk.
        editAccess.requireUploadTarget(collectionId, ragDocumentId,
                new CollectionActor(workspaceUserId, workspaceId, username));

        // Every request parameter goes into the save parameters unchanged, with the QUEUE process
        // type and the resolved workspace user id added.
        ragFileUploaderService.saveChunk(SaveChunkParameters.builder()
                .chunk(FileDTOMapper.toFileDTO(chunk))
                .fileName(fileName)
                .chunkIndex(chunkIndex)
                .username(username)
                .fileUploadProcessType(FileUploadProcessTypeEnum.QUEUE)
                .workspaceUserId(workspaceUserId)
                .fileHash(fileHash)
                .ragDocumentId(ragDocumentId)
                .collectionId(collectionId)
                .collectionName(collectionName)
                .fileUploadId(fileUploadId)
                .flowId(flowId)
                .build());
        // The response body is plain text, not JSON.
        return ResponseEntity.ok().body("Chunk uploaded with success");
    }

    @PostMapping("/collection/discard-failed-uploads")
    public ResponseEntity<Void> discardFailedUploads(@RequestBody FailedUploadsRequest request) throws SQLException {
        // The actor is resolved once and reused for every document id in the request.
        CollectionActor actor = currentActor();
        // Same gate as the chunk write, so the cleanup endpoint cannot be used to delete
        // documents the caller has no authority over.
        request.ragDocumentIds()
                .forEach(ragDocumentId -> editAccess.requireUploadTarget(request.collectionId(), ragDocumentId, actor));
        ragFileUploaderService.discardUnfinishedUploads(request.ragDocumentIds());
        return ResponseEntity.noContent().build();
    }

    @GetMapping("/collection")
    public CollectionsResponse getCollections() throws SQLException {
        // Listing runs no edit-access check; the service receives the resolved workspace user id,
        // workspace id and username.
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        String username = contextManagerService.getContext().getUsername();
        int workspaceUserId = workspaceUsersRepository.getWorkspaceUserId(workspaceId, username);
        return collectionService.getCollectionsForUser(workspaceUserId, workspaceId, username);
    }

    /**
     * Locking is mapped to GET and returns 200 with an empty body once editAccess accepts the
     * current actor.
     */
    @GetMapping("/collection/lock")
    public ResponseEntity<Void> lockCollection(@RequestParam int id) throws SQLException{
        editAccess.lock(id, currentActor());
        return ResponseEntity.ok().build();
    }

    @GetMapping("/collection/unlock")
    public ResponseEntity<Void> unlockCollection(@RequestParam int id) throws SQLException{
        editAccess.unlock(id, currentActor());
        return ResponseEntity.ok().build();
    }

    /**
     * Performs the same context lookup and workspace-user resolution as the other endpoints, for
     * every call.
     */
    private CollectionActor currentActor() throws SQLException {
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        String username = contextManagerService.getContext().getUsername();
        return new CollectionActor(
                workspaceUsersRepository.getWorkspaceUserId(workspaceId, username), workspaceId, username);
    }

    @DeleteMapping("/collection")
    public ResponseEntity<Boolean> deleteCollection(@RequestParam int collectionId) throws SQLException {
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        String username = contextManagerService.getContext().getUsername();
        int workspaceUserId = workspaceUsersRepository.getWorkspaceUserId(workspaceId, username);
        // The Boolean from the service becomes the response body unchanged; the service receives
        // both the workspace and the workspace user id.
        return ResponseEntity.ok(collectionService.deleteCollection(collectionId, workspaceId, workspaceUserId, username));
    }

    @GetMapping("/document/{id}/download")
    public ResponseEntity<Void> downloadDocument(@PathVariable("id") Integer id,
                                                 HttpServletRequest request,
                                                 HttpServletResponse response) throws IOException, SQLException {
        RequestContext requestContext = requestContextService.buildRequestContext(request);
        // The service writes the document through the servlet response it is given; the entity
        // returned afterwards carries no body.
        collectionService.downloadDocument(id, requestContext, request, response);
        return ResponseEntity.ok().build();
    }
}
