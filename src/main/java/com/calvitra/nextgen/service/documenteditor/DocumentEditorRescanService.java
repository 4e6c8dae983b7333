/*
 * Rescans a stored document version on a background thread and reports the outcome to the user who
 * asked for it. rescan runs its checks in order: the document must belong to the entity in the
 * caller's workspace, the version must exist under that document, and then a flow is opened for
 * the current user. It next resolves the style guide, converts the version's HTML to docx and
 * starts an asynchronous scan. Once a flow is open, every outcome goes through notifyAndCleanUp,
 * which sends a ScoringUpdate tagged with the flow id and then schedules cleanup of that flow.
 * Failures that happen before the flow opens are thrown to the caller and are never notified.
 */
package com.calvitra.nextgen.service.documenteditor;

import com.calvitra.common.ContextManagerService;
import com.calvitra.documentstore.db.enums.DocumentEntityType;
import com.calvitra.documentstore.db.tables.pojos.NextgenDocument;
import com.calvitra.nextgen.exception.DocumentNotFoundException;
import com.calvitra.nextgen.repository.NextGenDocumentVersionRepository;
import com.calvitra.nextgen.repository.NextgenDocumentRepository;
import com.calvitra.nextgen.util.DocumentEditorUtil;
import com.calvitra.queue.domain.NotificationRecipients;
import com.calvitra.queue.domain.ScoringUpdate;
import com.calvitra.queue.notification.DocumentQueueNotificationService;
import com.calvitra.sse.service.EnhancedSseService;
import com.calvitra.sse.service.SseFlowOwnershipService;
import com.calvitra.styleguide.service.EffectiveStyleGuide;
import com.calvitra.styleguide.service.StyleGuideResolver;

import java.sql.SQLException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Rescans a document version against the style guide resolved for its entity. The scan runs in
 * the background and its outcome is pushed to the requesting user, so the request itself returns
 * right away with only a flow id. A failure before the scan starts is delivered the same way.
 */
@Service
@Slf4j
@RequiredArgsConstructor
public class DocumentEditorRescanService {

  /**
   * Added to the stored document name because the scanned file is the docx converted from the
   * version's HTML.
   */
  private static final String DOCX_EXTENSION = ".docx";

  /** Reason reported when the scan could not be started at all. */
  private static final String RESCAN_ABORTED_REASON = "The rescan stopped unexpectedly";

  private final ContextManagerService contextManagerService;
  private final NextGenDocumentVersionRepository versionRepository;
  private final NextgenDocumentRepository nextgenDocumentRepository;
  private final VtApiDocumentScanService vtApiDocumentScanService;
  private final StyleGuideResolver styleGuideResolver;
  private final DocumentQueueNotificationService documentQueueNotificationService;
  private final EnhancedSseService enhancedSseService;
  private final SseFlowOwnershipService flowOwnershipService;

  /**
   * Returns the flow id before the scan finishes. A missing document or version is thrown here and
   * no flow is opened for it.
   */
  public String rescan(int entityId, DocumentEntityType entityType, int docId, int versionId)
      throws DocumentNotFoundException, SQLException {

    verifyDocumentBelongsToEntity(entityId, entityType, docId);

    NextGenDocumentVersionRepository.NextgenDocumentVersionWithScoringFlag versionWithFlag =
        versionRepository
            .getDocumentVersionByIdAndDocId(versionId, docId)
            .orElseThrow(
                () ->
                    new IllegalArgumentException(
                        "Version not found: docId=" + docId + ", versionId=" + versionId));

    // Only the document's name is used from this record, to label the scanned file.
    NextgenDocument doc = nextgenDocumentRepository.fetchNextgenDocument(docId);

    // The flow is opened before the style guide is resolved, because resolving needs the flow's
    // workspace id and a failure there must be reported under this flow.
    RescanFlow flow = openFlow();
    EffectiveStyleGuide guide;
    try {
      guide = styleGuideResolver.forDocumentEntity(entityType, entityId, flow.workspaceId());
    } catch (Exception e) {
      log.warn(
          "Rescan could not resolve the style guide for docId={}, versionId={}",
          docId,
          versionId,
          e);
      // No scan starts on this path, and markScanFailed is not called, so the version's stored
      // scan state stays as it was.
      notifyAndCleanUp(flow, failedUpdate(docId, versionId, failureReason(e)));
      return flow.id();
    }

    String html = versionWithFlag.version().getContent();
    String documentName = doc.getName() + DOCX_EXTENSION;

    // If starting the scan throws, the failed default is what the completion handler reports,
    // so the user is notified either way.
    CompletableFuture<Void> scan =
        CompletableFuture.failedFuture(new IllegalStateException(RESCAN_ABORTED_REASON));
    // startScan catches Exception itself, so only an Error can escape it. In that case the finally
    // block still attaches the handler to the default failed future, and the Error keeps
    // propagating.
    try {
      scan = startScan(versionId, html, documentName, guide, flow);
    } finally {
      // If the future is already complete, the handler runs on this thread before rescan returns.
      // Otherwise it runs on whichever thread completes the scan.
      scan.whenComplete((ignored, failure) -> {
        try {
          notifyAndCleanUp(flow, outcome(docId, versionId, failure));
        } catch (RuntimeException e) {
          log.warn(
              "Rescan could not report the outcome for docId={}, versionId={}",
              docId,
              versionId,
              e);
        }
      });
    }

    return flow.id();
  }

  /** Mints a flow id and claims it for the requesting user. */
  private RescanFlow openFlow() {
    String flowId = UUID.randomUUID().toString();
    int workspaceId = contextManagerService.getContext().getWorkspaceId();
    String username = contextManagerService.getContext().getUsername();
    // The flow is tied to this username and workspace before any update is published under its id.
    flowOwnershipService.claimMinted(flowId, username, workspaceId);
    return new RescanFlow(
        flowId, workspaceId, username, NotificationRecipients.forSingleUser(username));
  }

  /** Starts the background scan. The HTML-to-docx conversion can fail too, so it is folded into the returned future. */
  private CompletableFuture<Void> startScan(
      int versionId, String html, String documentName, EffectiveStyleGuide guide, RescanFlow flow) {
    try {
      byte[] docxBytes = DocumentEditorUtil.convertHtmlToDocxBytes(html);
      return vtApiDocumentScanService.rescanAsync(
          versionId, docxBytes, documentName, flow.workspaceId(), flow.username(), guide);
    } catch (Exception e) {
      // Turning synchronous exceptions into a failed future lets conversion errors and submission
      // errors reach the same completion handler as scan errors.
      return CompletableFuture.failedFuture(e);
    }
  }

  /**
   * On success it returns hasScoringData true with no reason. On failure the reason names the
   * underlying cause: a CompletionException wrapping an IOException is reported as "IOException:
   * ...", not "CompletionException: ...".
   */
  private ScoringUpdate outcome(int docId, int versionId, Throwable failure) {
    if (failure == null) {
      return new ScoringUpdate(docId, versionId, true, null);
    }
    Throwable cause =
        failure instanceof CompletionException && failure.getCause() != null
            ? failure.getCause()
            : failure;
    log.warn("Rescan scoring failed for docId={}, versionId={}", docId, versionId, cause);
    ScoringUpdate update = failedUpdate(docId, versionId, failureReason(cause));
    // An outcome without scoring data leaves the version marked as failed.
    if (!update.hasScoringData()) {
      markScanFailed(versionId, update.failureReason());
    }
    return update;
  }

  /** Marks the version's scan as failed with the given reason; errors are only logged. */
  private void markScanFailed(int versionId, String reason) {
    try {
      // Errors here are only logged, so the notification for this outcome is still sent.
      versionRepository.updateVtScanFailed(versionId, reason);
    } catch (Exception e) {
      log.warn("Rescan could not mark versionId={} as failed", versionId, e);
    }
  }

  /** Builds the exceptional outcome, reporting whether the version still has previously-stored scoring data. */
  private ScoringUpdate failedUpdate(int docId, int versionId, String reason) {
    // hasScoringData comes from a fresh read of the version, so it shows what is stored now, not
    // what was there when the rescan began.
    return new ScoringUpdate(docId, versionId, stillHasScoringData(docId, versionId), reason);
  }

  /**
   * A missing version and a failed read both give false, and in outcome that leads to the version
   * being marked as failed.
   */
  private boolean stillHasScoringData(int docId, int versionId) {
    try {
      return versionRepository
          .getDocumentVersionByIdAndDocId(versionId, docId)
          .map(NextGenDocumentVersionRepository.NextgenDocumentVersionWithScoringFlag
              ::hasScoringData)
          .orElse(false);
    } catch (Exception e) {
      log.warn("Could not read the scan state of docId={}, versionId={}", docId, versionId, e);
      return false;
    }
  }

  /** Delivers the outcome to the requesting user, then schedules the flow's cleanup. */
  private void notifyAndCleanUp(RescanFlow flow, ScoringUpdate update) {
    // The finally block means cleanup is scheduled even when sending throws. The exception still
    // reaches whoever called this method: rescan, or the future's completion handler.
    try {
      documentQueueNotificationService.notifyDocumentScoringUpdated(
          flow.recipients(), update, flow.id());
    } finally {
      enhancedSseService.scheduleFlowCleanup(flow.id());
    }
  }

  /** Prefixes the message with the exception's simple class name. */
  private static String failureReason(Throwable e) {
    // For example, IllegalStateException("The rescan stopped unexpectedly") gives
    // "IllegalStateException: The rescan stopped unexpectedly". An exception with a null message
    // ends in ": null".
    return e.getClass().getSimpleName() + ": " + e.getMessage();
  }

  private void verifyDocumentBelongsToEntity(
      int entityId, DocumentEntityType entityType, int docId) throws DocumentNotFoundException {
    // The document list is scoped to the caller's workspace, so a docId from another workspace or
    // another entity is reported as not found.
    int workspaceId = contextManagerService.getContext().getWorkspaceId();
    List<Integer> entityDocIds =
        nextgenDocumentRepository.findDocumentIdsByEntityIdAndType(entityId, entityType, workspaceId);
    if (!entityDocIds.contains(docId)) {
      throw new DocumentNotFoundException(
          "Document not found: docId="
              + docId
              + " for entityId="
              + entityId
              + ", entityType="
              + entityType);
    }
  }

  /** The identity of one rescan flow, valid from open to cleanup: SSE target, ownership, and notification tag. */
  private record RescanFlow(
      String id, int workspaceId, String username, NotificationRecipients recipients) {}
}
