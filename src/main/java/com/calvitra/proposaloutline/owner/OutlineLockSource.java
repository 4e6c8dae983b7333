/*
 * Where the outline edit lock of one owner type is kept (columns on the owner's row). The lock
 * service picks the source by supportedType.
 */
package com.calvitra.proposaloutline.owner;

import com.calvitra.nextgen.dto.TtlLockState;

import java.util.List;

public interface OutlineLockSource {

    /** The owner type whose rows this source reads and writes. */
    OutlineOwnerType supportedType();

    /** The lock state of one owner; unlocked when the owner is not in the workspace. */
    TtlLockState getLockState(Integer ownerId, Integer workspaceId);

    /** Row-locks the owner, then records the user as the lock holder. */
    void acquireLockWithPessimisticLocking(Integer ownerId, String username, Integer workspaceId);

    /** Clears the owner's lock whoever holds it. */
    void releaseLock(Integer ownerId, Integer workspaceId);

    /** Moves the lock time to now while the user still holds the lock. */
    void refreshLockTimestamp(Integer ownerId, String username, Integer workspaceId);

    /** Clears every lock the user holds; returns how many were cleared. */
    int releaseAllLocksForUser(String username);

    /** Clears every lock of this owner type. */
    void resetAllLocks();

    /** Ids of owners the user holds locked whose outline generation is in progress. */
    List<Integer> findOwnerIdsWithInProgressGeneration(String username);
}
