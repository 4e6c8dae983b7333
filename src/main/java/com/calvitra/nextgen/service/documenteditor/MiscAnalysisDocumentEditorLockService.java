/*
 * Plugs MISC_ANALYSIS documents into the generic LockService. The base class, built through
 * LockManager with two message templates and DocumentLockedException as its exception type, runs
 * the locking flow. This subclass supplies only the storage reads and writes, all through
 * NextgenDocumentRepository. The lock state comes from the document row's locked flag, and the
 * holder is read from updatedBy.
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

/** A {@link LockService} for MISC_ANALYSIS document entities. */
@Service
public class MiscAnalysisDocumentEditorLockService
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
  public MiscAnalysisDocumentEditorLockService(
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
    // entityId is not used; the document id and the workspace alone pick the row to update.
    nextgenDocumentRepository.updateMiscAnalysisDocumentLock(targetId, lock, username, workspaceId);
  }

  @Override
  public void updateAllLocksForUser(boolean lock, String username) {
    // Sets every MISC_ANALYSIS document lock for this username in one repository call. No
    // workspace is passed.
    nextgenDocumentRepository.updateAllMiscAnalysisDocumentLocks(username, lock);
  }

  @Override
  protected LockState getLockState(int targetId, Integer entityId, int workspaceId) {
    NextgenDocument document =
        nextgenDocumentRepository.findByIdAndWorkspace(targetId, workspaceId);
    // A document that is missing, or that belongs to another workspace, becomes an HTTP 404 and
    // not a DocumentLockedException.
    if (document == null) {
      throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Document not found: " + targetId);
    }
    // lockedBy is taken from updatedBy, so it names whoever last updated the row.
    return LockState.builder()
        .isLocked(document.getLocked())
        .lockedBy(document.getUpdatedBy())
        .build();
  }
}
