/*
 * Supplies the document-editor lock behaviour to the shared LockService base. The constructor
 * configures the base with two failure-message templates and an exception factory, and the three
 * overrides connect the base's hooks to storage. Lock state is read through
 * NextgenDocumentRepository, scoped by workspace. Lock changes are written through
 * ProposalDocumentRepository, so reads and writes go through different repositories.
 */
package com.calvitra.nextgen.service.documenteditor;

import com.calvitra.documentstore.db.tables.pojos.NextgenDocument;
import com.calvitra.nextgen.dto.LockState;
import com.calvitra.nextgen.exception.DocumentLockedException;
import com.calvitra.nextgen.repository.NextgenDocumentRepository;
import com.calvitra.nextgen.repository.ProposalDocumentRepository;
import com.calvitra.nextgen.service.locking.LockManager;
import com.calvitra.nextgen.service.locking.LockService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

@Service
public class ProposalDocumentEditorLockService extends LockService<DocumentLockedException> {

    /**
     * Each template has one %s slot; both are handed to the base through LockManager together with
     * DocumentLockedException::new.
     */
    private static final String DOCUMENT_LOCK_FAILURE_LOCK_EXISTS_MESSAGE = "Document is currently being edited by %s";
    private static final String DOCUMENT_UNLOCK_FAILURE_LOCK_EXISTS_MESSAGE = "Document is locked by %s and can only be unlocked by that user";

    private final ProposalDocumentRepository proposalDocumentRepository;
    private final NextgenDocumentRepository nextgenDocumentRepository;

    @Autowired
    public ProposalDocumentEditorLockService(ProposalDocumentRepository proposalDocumentRepository,
                                             NextgenDocumentRepository nextgenDocumentRepository) {
        // The LockManager is built inside the super(...) call, before the repository fields are
        // assigned, so it can carry only the static templates and the factory.
        super(LockManager.builder()
                .lockFailureMessage(DOCUMENT_LOCK_FAILURE_LOCK_EXISTS_MESSAGE)
                .unlockFailureMessage(DOCUMENT_UNLOCK_FAILURE_LOCK_EXISTS_MESSAGE)
                .exceptionFactory(DocumentLockedException::new)
                .build());
        this.proposalDocumentRepository = proposalDocumentRepository;
        this.nextgenDocumentRepository = nextgenDocumentRepository;
    }

    @Override
    protected void performLockUpdate(int targetId, Integer entityId, boolean lock, String username, int workspaceId) {
        // The lock flag and the username are written together for the target document within the
        // given workspace.
        proposalDocumentRepository.updateProposalDocumentLock(targetId, lock, username, workspaceId);
    }

    @Override
    public void updateAllLocksForUser(boolean lock, String username) {
        // The repository call takes no workspace, so the username alone sets which proposal
        // documents get the new lock flag.
        proposalDocumentRepository.updateAllProposalDocumentLocks(username, lock);
    }

    @Override
    protected LockState getLockState(int targetId, Integer entityId, int workspaceId) {
        NextgenDocument document = nextgenDocumentRepository.findByIdAndWorkspace(targetId, workspaceId);
        // A document missing from this workspace raises a 404 rather than reporting an unlocked
        // state, so no lock state is ever built for it.
        if (document == null) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Document not found: " + targetId);
        }
        // The reported holder is the document's updatedBy value, read next to its locked flag.
        return LockState.builder()
                .isLocked(document.getLocked())
                .lockedBy(document.getUpdatedBy())
                .build();
    }

}
