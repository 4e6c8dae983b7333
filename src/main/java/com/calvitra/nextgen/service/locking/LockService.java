/*
 * Shared lock logic for reports and documents that one user reviews or edits at a time. A lock
 * may be taken when the item is free or already held by the same user, and released only by its
 * holder. Subclasses say how a lock is written and read; the LockManager gives the messages and
 * the exception raised when another user holds the lock.
 */
package com.calvitra.nextgen.service.locking;

import com.calvitra.nextgen.dto.LockState;
import com.calvitra.nextgen.exception.LockedException;

import java.sql.SQLException;

public abstract class LockService<E extends LockedException> {

    private final LockManager<? extends LockedException> lockManager;

    protected LockService(LockManager<? extends LockedException> lockManager) {
        this.lockManager = lockManager;
    }

    protected abstract void performLockUpdate(int targetId, Integer entityId, boolean lock, String username,
                                              int workspaceId) throws SQLException;

    public abstract void updateAllLocksForUser(boolean lock, String username);

    protected abstract LockState getLockState(int targetId, Integer entityId, int workspaceId) throws SQLException;

    /**
     * Takes (lock true) or releases (lock false) the lock for the user. Either fails with the
     * domain's exception when another user holds the lock; releasing an unlocked item is allowed.
     */
    @SuppressWarnings("unchecked")
    public void updateLock(int targetId, Integer entityId, boolean lock, String username, int workspaceId)
            throws E, SQLException {
        LockState state = getLockState(targetId, entityId, workspaceId);
        if (isEntityLockedByAnotherUser(state.getIsLocked(), state.getLockedBy(), username)) {
            throw (E) (lock ? lockManager.lockFailure(state.getLockedBy())
                    : lockManager.unlockFailure(state.getLockedBy()));
        }
        performLockUpdate(targetId, entityId, lock, username, workspaceId);
    }

    /**
     * True when the item is locked and the recorded holder is someone other than the user.
     */
    public boolean isEntityLockedByAnotherUser(Boolean locked, String lockedBy, String username) {
        return Boolean.TRUE.equals(locked) && lockedBy != null && !lockedBy.equals(username);
    }
}
