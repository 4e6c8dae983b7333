/*
 * Connects contract-document locking to the document table. The constructor configures the
 * inherited lock logic with this domain's two messages and its exception type. The three overrides
 * send lock writes, per-user bulk lock changes and lock-state reads to NextgenDocumentRepository.
 * The reported lock holder is read from the document's updatedBy column, so whoever last updated a
 * locked document is named as the holder.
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

@Service
public class ContractDocumentEditorLockService extends LockService<DocumentLockedException> {

    /**
     * Both are format strings with a single %s placeholder; this class does not fill it in.
     */
    private static final String DOCUMENT_LOCK_FAILURE_LOCK_EXISTS_MESSAGE = "Document is currently being edited by %s";
    private static final String DOCUMENT_UNLOCK_FAILURE_LOCK_EXISTS_MESSAGE = "Document is locked by %s and can only be unlocked by that user";

    private final NextgenDocumentRepository nextgenDocumentRepository;

    @Autowired
    public ContractDocumentEditorLockService(NextgenDocumentRepository nextgenDocumentRepository) {
        super(LockManager.builder()
                .lockFailureMessage(DOCUMENT_LOCK_FAILURE_LOCK_EXISTS_MESSAGE)
                .unlockFailureMessage(DOCUMENT_UNLOCK_FAILURE_LOCK_EXISTS_MESSAGE)
                .exceptionFactory(DocumentLockedException::new)
                .build());

        this.nextgenDocumentRepository = nextgenDocumentRepository;
    }

    @Override
    protected void performLockUpdate(int targetId, Integer entityId, boolean lock, String username, int workspaceId) {
        // entityId is ignored, so a document is identified only by targetId within workspaceId.
        nextgenDocumentRepository.updateContractDocumentLock(targetId, lock, username, workspaceId);
    }

    @Override
    public void updateAllLocksForUser(boolean lock, String username) {
        // No workspace argument is passed, so this call does not limit the change to one
        // workspace.
        nextgenDocumentRepository.updateAllContractDocumentLocks(username, lock);
    }

    @Override
    protected LockState getLockState(int targetId, Integer entityId, int workspaceId) {
        NextgenDocument document = nextgenDocumentRepository.findByIdAndWorkspace(targetId, workspaceId);
        // A null result covers both a missing id and a document in another workspace; both give a
        // 404 rather than a lock error.
        if (document == null) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Document not found: " + targetId);
        }
        
        // lockedBy comes from updatedBy, because the document row has no separate lock-owner
        // field.
        return LockState.builder()
                .isLocked(document.getLocked())
                .lockedBy(document.getUpdatedBy())
                .build();
    }
}
