/*
 * Base of the workspace settings services whose items are edited under a lock (stages, requirement
 * types): decides whether a lock change may be written for the current user.
 */
package com.calvitra.settings.service;

import com.calvitra.common.ContextManagerService;
import com.calvitra.exception.LockingException;

public abstract class SettingsService {

    static final String LOCKED_BY_ANOTHER_USER = "You can not edit this list as %s is currently editing it";

    protected final ContextManagerService contextManagerService;

    protected SettingsService(ContextManagerService contextManagerService) {
        this.contextManagerService = contextManagerService;
    }

    /**
     * Whether an item's lock may be set to {@code lock} by the current user. An item locked by
     * another user can be neither locked nor unlocked, which fails with that user's name. Otherwise
     * the change is allowed when it changes something: locking an unlocked item, unlocking an item
     * the user holds, or locking again to refresh the user's own lock.
     */
    protected boolean canUpdateLock(boolean locked, boolean lock, String owner) throws LockingException {
        String username = contextManagerService.getContext().getUsername();
        if (locked && owner != null && !owner.equals(username)) {
            throw new LockingException(String.format(LOCKED_BY_ANOTHER_USER, owner));
        }
        return lock || locked;
    }
}
