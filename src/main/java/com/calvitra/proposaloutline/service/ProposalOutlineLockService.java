/*
 * Edit lock of an outline, kept on its owner's row (proposal or misc analysis) through the
 * OutlineLockSource of the owner type. A lock expires after the configured TTL unless its holder
 * renews it with heartbeats; an expired lock can be taken by anyone. Sign-out releases the user's
 * locks, except for an owner type while one of the user's generations there is still running.
 */
package com.calvitra.proposaloutline.service;

import com.calvitra.nextgen.dto.TtlLockState;
import com.calvitra.proposaloutline.exception.ProposalOutlineLockedException;
import com.calvitra.proposaloutline.owner.OutlineLockSource;
import com.calvitra.proposaloutline.owner.OutlineOwnerType;

import java.time.OffsetDateTime;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Slf4j
public class ProposalOutlineLockService {

    private final Map<OutlineOwnerType, OutlineLockSource> sources = new EnumMap<>(OutlineOwnerType.class);
    private final long ttlMinutes;

    public ProposalOutlineLockService(List<OutlineLockSource> lockSources,
                                      @Value("${proposal.outline.lock.ttl-minutes:30}") long ttlMinutes) {
        lockSources.forEach(source -> sources.put(source.supportedType(), source));
        this.ttlMinutes = ttlMinutes;
    }

    /** Minutes a lock stays valid after it was taken or last renewed. */
    public long getConfiguredTtlMinutes() {
        return ttlMinutes;
    }

    /**
     * Takes the edit lock for the user. Succeeds when the outline is unlocked, already held by the
     * same user (renewed), or held by someone else whose lock has expired.
     *
     * @throws ProposalOutlineLockedException when another user holds a live lock
     */
    @Transactional
    public TtlLockState acquireLock(OutlineOwnerType ownerType, Integer ownerId, String username, Integer workspaceId)
            throws ProposalOutlineLockedException {
        OutlineLockSource source = sourceFor(ownerType);
        TtlLockState current = source.getLockState(ownerId, workspaceId);
        if (isHeldByOther(current, username)) {
            throw new ProposalOutlineLockedException("Outline is locked by " + current.getLockedBy());
        }
        source.acquireLockWithPessimisticLocking(ownerId, username, workspaceId);
        return source.getLockState(ownerId, workspaceId);
    }

    /**
     * Releases the user's lock. An unlocked or expired lock is released silently.
     *
     * @throws ProposalOutlineLockedException when another user holds a live lock
     */
    @Transactional
    public void releaseLock(OutlineOwnerType ownerType, Integer ownerId, String username, Integer workspaceId)
            throws ProposalOutlineLockedException {
        OutlineLockSource source = sourceFor(ownerType);
        TtlLockState current = source.getLockState(ownerId, workspaceId);
        if (isHeldByOther(current, username)) {
            throw new ProposalOutlineLockedException("Outline is locked by " + current.getLockedBy());
        }
        source.releaseLock(ownerId, workspaceId);
    }

    /**
     * Renews the user's lock.
     *
     * @throws ProposalOutlineLockedException when the user no longer holds a live lock
     */
    @Transactional
    public TtlLockState heartbeat(OutlineOwnerType ownerType, Integer ownerId, String username, Integer workspaceId)
            throws ProposalOutlineLockedException {
        OutlineLockSource source = sourceFor(ownerType);
        TtlLockState current = source.getLockState(ownerId, workspaceId);
        if (!current.isLocked() || !username.equals(current.getLockedBy()) || isExpired(current)) {
            throw new ProposalOutlineLockedException("Outline lock is no longer held by " + username);
        }
        source.refreshLockTimestamp(ownerId, username, workspaceId);
        return source.getLockState(ownerId, workspaceId);
    }

    /**
     * Refuses an edit while another user holds a live edit lock on the outline; an unlocked
     * outline, an expired lock or the user's own lock let the edit through.
     *
     * @throws ProposalOutlineLockedException when another user holds a live lock
     */
    public void requireNotLockedByOther(OutlineOwnerType ownerType, Integer ownerId, String username,
                                        Integer workspaceId) throws ProposalOutlineLockedException {
        TtlLockState current = sourceFor(ownerType).getLockState(ownerId, workspaceId);
        if (isHeldByOther(current, username)) {
            throw new ProposalOutlineLockedException("Outline is locked by " + current.getLockedBy());
        }
    }

    /**
     * Releases every outline lock of the user (sign-out). {@code lock} true is not a bulk
     * operation and does nothing.
     */
    @Transactional
    public void updateAllLocksForUser(boolean lock, String username) {
        if (lock || username == null) {
            return;
        }
        for (OutlineLockSource source : sources.values()) {
            List<Integer> generating = source.findOwnerIdsWithInProgressGeneration(username);
            if (!generating.isEmpty()) {
                log.info("Keeping {} outline locks of {}: generation in progress for {}",
                        source.supportedType(), username, generating);
                continue;
            }
            int released = source.releaseAllLocksForUser(username);
            log.debug("Released {} {} outline locks of {}", released, source.supportedType(), username);
        }
    }

    private OutlineLockSource sourceFor(OutlineOwnerType ownerType) {
        OutlineLockSource source = sources.get(ownerType);
        if (source == null) {
            throw new IllegalArgumentException("No outline lock source for owner type " + ownerType);
        }
        return source;
    }

    private boolean isHeldByOther(TtlLockState state, String username) {
        return state.isLocked() && state.getLockedBy() != null && !state.getLockedBy().equals(username)
                && !isExpired(state);
    }

    private boolean isExpired(TtlLockState state) {
        return state.getLockedAt() != null && state.getLockedAt().plusMinutes(ttlMinutes).isBefore(OffsetDateTime.now());
    }
}
