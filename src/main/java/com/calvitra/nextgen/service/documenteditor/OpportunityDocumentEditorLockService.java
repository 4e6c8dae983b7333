/*
 * Plugs OPPORTUNITY documents into the generic LockService. It matches the MISC_ANALYSIS lock
 * service in messages, exception type and lock-state reading, and differs only in calling the
 * repository's opportunity lock methods. LockManager, configured in the constructor, drives the
 * locking flow, and this class supplies persistence and the current state read from the document
 * row.
 */
package com.calvitra.nextgen.service.documenteditor;

import com.calvitra.documentstore.db.tables.pojos.NextgenDocument;
import com.calvitra.nextgen.dto.LockState;
import com.calvitra.nextgen.exception.DocumentLockedException;
import com.calvitra.nextgen.repository.NextgenDocumentRepository;
import com.calvitra.nextgen.service.locking.LockManager;
import com.calvitra.nextgen.service.locking.LockService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

/** A {@link LockService} for OPPORTUNITY document entities. */
@Service
public class OpportunityDocumentEditorLockService
    extends LockService<DocumentLockedException> {

  /**
   * A template with one %s placeholder, handed to LockManager as the message for a failed lock.
   */
  private static final String DOCUMENT_LOCK_FAILURE_LOCK_EXISTS_MESSAGE =
      "Document is currently being edited by %s";
  private static final String DOCUMENT_UNLOCK_FAILURE_LOCK_EXISTS_MESSAGE =
      "Document is locked by %s and can only be unlocked by that user";

  private final NextgenDocumentRepository nextgenDocumentRepository;

  @Autowired
  public OpportunityDocumentEditorLockService(
      NextgenDocumentRepository nextgenDocumentRepository) {
    super(
        LockManager.builder()
            .lockFailureMessage(DOCUMENT_LOCK_FAILURE_LOCK_EXISTS_MESSAGE)
            .unlockFailureMessage(DOCUMENT_UNLOCK_FAILURE_LOCK_EXISTS_MESSAGE)
            .exceptionFactory(DocumentLockedException::new)
            .build());
    this.nextgenDocumentRepository = nextgenDocumentRepository;
  }

  @Override
  protected void performLockUpdate(
      int targetId, Integer entityId, boolean lock, String username, int workspaceId) {
    // entityId is not used; the document id and the workspace alone select which row's lock
    // changes.
    nextgenDocumentRepository.updateOpportunityDocumentLock(targetId, lock, username, workspaceId);
  }

  @Override
  public void updateAllLocksForUser(boolean lock, String username) {
    // Changes every OPPORTUNITY document lock for this username in one call, with no workspace
    // argument.
    nextgenDocumentRepository.updateAllOpportunityDocumentLocks(username, lock);
  }

  @Override
  protected LockState getLockState(int targetId, Integer entityId, int workspaceId) {
    NextgenDocument document =
        nextgenDocumentRepository.findByIdAndWorkspace(targetId, workspaceId);
    // A document not found in this workspace is reported as an HTTP 404 instead of a lock
    // conflict.
    if (document == null) {
      throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Document not found: " + targetId);
    }
    // The holder is read from updatedBy, which names the row's last updater.
    return LockState.builder()
        .isLocked(document.getLocked())
        .lockedBy(document.getUpdatedBy())
        .build();
  }
}
