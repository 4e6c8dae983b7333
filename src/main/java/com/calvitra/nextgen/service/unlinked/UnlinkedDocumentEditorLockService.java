/*
 * The LockService of unlinked (add-in) documents, which are not locked: the editor only reads their
 * locked flag through isEntityLockedByAnotherUser, and the add-in's writes pass without a lock.
 * Taking, releasing or reading a lock here is refused, and no user holds a lock to release.
 */
package com.calvitra.nextgen.service.unlinked;

import com.calvitra.nextgen.dto.LockState;
import com.calvitra.nextgen.exception.DocumentLockedException;
import com.calvitra.nextgen.service.locking.LockManager;
import com.calvitra.nextgen.service.locking.LockService;

import org.springframework.stereotype.Service;

@Service
public class UnlinkedDocumentEditorLockService extends LockService<DocumentLockedException> {

    private static final String NOT_LOCKED = "Unlinked documents are not locked";

    public UnlinkedDocumentEditorLockService() {
        super(LockManager.builder()
                .lockFailureMessage(NOT_LOCKED)
                .unlockFailureMessage(NOT_LOCKED)
                .exceptionFactory(DocumentLockedException::new)
                .build());
    }

    @Override
    protected void performLockUpdate(int targetId, Integer entityId, boolean lock, String username, int workspaceId) {
        throw new UnsupportedOperationException(NOT_LOCKED);
    }

    @Override
    public void updateAllLocksForUser(boolean lock, String username) {
        // no unlinked document is locked
    }

    @Override
    protected LockState getLockState(int targetId, Integer entityId, int workspaceId) {
        throw new UnsupportedOperationException(NOT_LOCKED);
    }
}
