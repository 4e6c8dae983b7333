/*
 * Exposes the HTTP endpoints for the document upload queue. Every handler first reads the caller's
 * username and usually the workspace id from ContextManagerService, so identity always comes from
 * that request context and never from client parameters. It then delegates to a queue, upload, SSE
 * or trigger service. Two server-sent-event endpoints return emitters: a plain progress stream,
 * and a per-flow stream with replay. The flow stream and the start-processing endpoint first check
 * flow ownership through SseFlowOwnershipService and answer 403 when it fails. Connector access
 * tokens are read from the HTTP session and handed to the services that initialise the queue or
 * trigger processing.
 */
package com.calvitra.queue.controller;

import com.calvitra.collection.service.ConnectorService;
import com.calvitra.common.ContextManagerService;
import com.calvitra.common.repository.WorkspaceUsersRepository;
import com.calvitra.docrepostarter.responses.AccessTokenResponse;
import com.calvitra.documentstore.db.enums.DocumentEntityType;
import com.calvitra.exception.GenericNoContentException;
import com.calvitra.nextgen.domain.enums.EntityTypeEnum;
import com.calvitra.notification.ServerSentEventsService;
import com.calvitra.queue.domain.DocumentCollectionResponseDTO;
import com.calvitra.queue.domain.DocumentQueueResponseDto;
import com.calvitra.queue.domain.DocumentsDTO;
import com.calvitra.queue.domain.DocumentsStatusResponseDTO;
import com.calvitra.queue.domain.FlowProcessingTriggerRequest;
import com.calvitra.queue.domain.InProgressUploadStatusDTO;
import com.calvitra.queue.domain.SaveChunkParameters;
import com.calvitra.queue.domain.enums.FileUploadProcessTypeEnum;
import com.calvitra.queue.domain.mapping.FileDTOMapper;
import com.calvitra.queue.service.DocumentQueueProcessingService;
import com.calvitra.queue.service.DocumentQueueService;
import com.calvitra.queue.service.DocumentQueueServiceManager;
import com.calvitra.queue.service.DocumentQueueUploadManager;
import com.calvitra.queue.service.FlowProcessingTriggerService;
import com.calvitra.sse.service.EnhancedSseService;
import com.calvitra.sse.service.SseFlowOwnershipService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@RestController
@RequestMapping("/document/queue")
@RequiredArgsConstructor
@Slf4j
public class DocumentQueueController {

  private final DocumentQueueProcessingService documentProcessingService;
  private final ContextManagerService contextManagerService;
  private final DocumentQueueService documentQueueService;
  private final DocumentQueueServiceManager documentQueueServiceManager;
  private final ServerSentEventsService serverSentEventsService;
  private final DocumentQueueUploadManager documentQueueUploadManager;
  private final ConnectorService connectorService;
  @Lazy
  @Autowired
  private WorkspaceUsersRepository workspaceUsersRepository;
  @Lazy
  @Autowired
  private EnhancedSseService enhancedSseService;
  @Lazy
  @Autowired
  private SseFlowOwnershipService flowOwnershipService;
  @Lazy
  @Autowired
  private FlowProcessingTriggerService flowProcessingTriggerService;

  @GetMapping("/status")
  public DocumentsStatusResponseDTO getUserProcessingStatus() {
    return documentProcessingService.getUserProcessingStatusForTheDocuments(
            contextManagerService.getContext().getUsername());
  }

  @GetMapping("/status/in-progress")
  public ResponseEntity<InProgressUploadStatusDTO> getInProgressUploadStatus() {
    String username = contextManagerService.getContext().getUsername();
    Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
    return ResponseEntity.ok(documentQueueService.getInProgressUploadStatus(username, workspaceId));
  }

  @GetMapping("/status/{id}")
  public ResponseEntity<DocumentQueueResponseDto> getDocumentQueueStatus(
          @PathVariable("id") long id) {
    // The lookup is scoped by the caller's username as well as the id. An empty result throws
    // GenericNoContentException rather than returning an empty body.
    return ResponseEntity.ok(documentQueueService.fetchDocumentQueueResponseDto(id,
                                                                                contextManagerService.getContext().getUsername())
                                     .orElseThrow(GenericNoContentException::new));
  }

  @GetMapping("/status/opportunity/{entityId}")
  public ResponseEntity<List<DocumentQueueResponseDto>> getCurrentOpportunityDownloads(
          @PathVariable Integer entityId) {
    // The entity type is fixed to OPPORTUNITY, and the workspace comes from the context, so a
    // client can only choose the entity id.
    return ResponseEntity.ok(documentQueueService.fetchCurrentOpportunityDownloadStatus(contextManagerService.getContext()
                                                                                                .getWorkspaceId(),
                                                                                        entityId,
                                                                                        DocumentEntityType.OPPORTUNITY));
  }

  @PostMapping("/initialize")
  public ResponseEntity<DocumentCollectionResponseDTO> initializeQueue(@RequestBody DocumentsDTO documents,
                                                                       HttpServletRequest servletRequest)
          throws SQLException {
    String username = contextManagerService.getContext().getUsername();
    Integer workspaceId = contextManagerService.getContext().getWorkspaceId();

    // The connector tokens come from the current HTTP session, so this endpoint depends on session
    // state. The tokens are passed to the queue manager together with the documents.
    AccessTokenResponse accessTokenResponse = connectorService.getAuthorizationTokens(
            servletRequest.getSession());

    var response = documentQueueServiceManager.initializeQueue(documents,
                                                               username,
                                                               workspaceId,
                                                               accessTokenResponse);
    return ResponseEntity.ok().body(response);
  }

  @GetMapping(path = "/progress", produces = "text/event-stream")
  public SseEmitter trackProgress(HttpServletResponse response) {
    // The content type and UTF-8 encoding are set on the raw response before the emitter is
    // returned.
    response.setContentType("text/event-stream");
    response.setCharacterEncoding("UTF-8");
    String username = contextManagerService.getContext().getUsername();
    // The emitter is created per username and is not tied to any flow id.
    SseEmitter sse = serverSentEventsService.createEmitter(username);
    try {
      // An initial named event is sent immediately. If the send fails with an IOException, the
      // emitter is completed with that error but is still returned to the client.
      sse.send(SseEmitter.event().name("sse-started-event-complete").data("Started"));
    } catch (IOException e) {
      sse.completeWithError(e);
    }

    return sse;
  }

  /**
   * Confidentiality guard for the upload stream: the flow must currently be served, and it must
   * belong to the supplied user. A rejection never reveals whether the flow exists or who owns it.
   */
  private void requireOwnUploadFlow(String flowId, String username, Integer workspaceId) {
    // The same 403 is thrown whether the flow is not being served or belongs to someone else. The
    // log line deliberately omits the flow id and username.
    if (!flowOwnershipService.mayJoin(flowId, username, workspaceId)) {
      log.warn("Rejected document queue stream: flow is not served, or belongs to another user");
      throw new org.springframework.web.server.ResponseStatusException(
              org.springframework.http.HttpStatus.FORBIDDEN);
    }
  }

  @GetMapping(path = "/stream/connect", produces = "text/event-stream")
  public SseEmitter createStreamConnection(
          @RequestParam String flowId,
          @RequestHeader(value = "Last-Event-ID", required = false) String lastEventId,
          HttpServletResponse response) throws IOException {

    response.setContentType("text/event-stream");
    response.setCharacterEncoding("UTF-8");

    String username = contextManagerService.getContext().getUsername();
    // The ownership check runs before any emitter is created, so a rejected request never opens a
    // stream.
    requireOwnUploadFlow(flowId, username, contextManagerService.getContext().getWorkspaceId());
    // The Last-Event-ID header is optional and arrives as null when absent. It is passed through
    // so the SSE service can decide what to replay for this user and flow.
    return enhancedSseService.createConnectionWithReplay(username, flowId, lastEventId);
  }

  @PostMapping("/stream/start-processing")
  public ResponseEntity<Void> startProcessing(@RequestBody FlowProcessingTriggerRequest request,
                                              HttpServletRequest servletRequest) throws SQLException {
    String username = contextManagerService.getContext().getUsername();
    Integer workspaceId = contextManagerService.getContext().getWorkspaceId();

    // Check the flow belongs to this user before anything else — without this, any
    // authenticated user who learns a flowId could trigger processing of a foreign flow.
    if (!flowOwnershipService.isProducerFor(request.getFlowId(),
                                            SseFlowOwnershipService.QUEUE_PRODUCER_FAMILIES,
                                            username,
                                            workspaceId)) {
      throw new org.springframework.web.server.ResponseStatusException(
              org.springframework.http.HttpStatus.FORBIDDEN);
    }
    // The numeric workspace-user id is looked up only after the producer check passes. It is
    // forwarded to the trigger service alongside the username and workspace.
    int workspaceUserId = workspaceUsersRepository.getWorkspaceUserId(workspaceId, username);

    // As in initializeQueue, the session's connector tokens are passed on so processing can use
    // them after this request returns.
    AccessTokenResponse accessTokenResponse = connectorService.getAuthorizationTokens(
            servletRequest.getSession());

    flowProcessingTriggerService.triggerProcessing(request.getFlowId(), username,
            workspaceId, workspaceUserId, accessTokenResponse);

    return ResponseEntity.ok().build();
  }

  @PostMapping("/cancel-uploading")
  public ResponseEntity<Void> cancelUploading(@RequestBody FlowProcessingTriggerRequest request) {
    String username = contextManagerService.getContext().getUsername();
    Integer workspaceId = contextManagerService.getContext().getWorkspaceId();

    // The username and workspace from the context are passed along with the client-supplied
    // flowId.
    documentQueueService.cancelUploadingDocumentsByFlowId(request.getFlowId(), username,
                                                          workspaceId);

    return ResponseEntity.ok().build();
  }

  /**
   * This does the same work as cancel-uploading, but flowId arrives as a request parameter instead
   * of a JSON body. The caller can therefore send a bare POST with the id in the query string or
   * form data.
   */
  @PostMapping("/cancel-uploading-beacon")
  public ResponseEntity<Void> cancelUploadingBeacon(@RequestParam("flowId") String flowId) {
    String username = contextManagerService.getContext().getUsername();
    Integer workspaceId = contextManagerService.getContext().getWorkspaceId();

    documentQueueService.cancelUploadingDocumentsByFlowId(flowId, username, workspaceId);

    return ResponseEntity.ok().build();
  }

  @PostMapping("/upload/chunk")
  public ResponseEntity<String> uploadChunk(
          @RequestParam("file") MultipartFile chunk,
          @RequestParam("fileHash") String fileHash,
          @RequestParam("fileName") String fileName,
          @RequestParam("chunkIndex") int chunkIndex,
          @RequestParam("fileUploadId") Long fileUploadId,
          @RequestParam(value = "folderId", required = false) Integer folderId,
          @RequestParam(value = "entityId", required = false) Integer entityId,
          @RequestParam(value = "entityType", required = false) EntityTypeEnum entityType) {

    String username = contextManagerService.getContext().getUsername();
    Integer workspaceId = contextManagerService.getContext().getWorkspaceId();

    // The process type is always QUEUE. isNextgen is derived from folderId: a request without a
    // folderId (for example, one carrying only entityId and entityType) gets isNextgen true, and
    // one with folderId 42 gets false.
    documentQueueUploadManager.uploadChunk(SaveChunkParameters.builder()
                                                   .fileUploadId(fileUploadId)
                                                   .chunk(FileDTOMapper.toFileDTO(chunk))
                                                   .fileName(fileName)
                                                   .chunkIndex(chunkIndex)
                                                   .folderId(folderId)
                                                   .username(username)
                                                   .fileUploadProcessType(FileUploadProcessTypeEnum.QUEUE)
                                                   .workspaceId(workspaceId)
                                                   .fileHash(fileHash)
                                                   .isNextgen(folderId == null)
                                                   .entityId(entityId)
                                                   .entityType(entityType)
                                                   .build());
    // The response body is a fixed text message and does not reflect anything returned by
    // uploadChunk.
    return ResponseEntity.ok().body("Chunk uploaded with success");
  }
}
