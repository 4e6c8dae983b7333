/*
 * Keeps the outline edit lock of a proposal in the OUTLINE_LOCKED, OUTLINE_LOCKED_BY and
 * OUTLINE_LOCKED_AT fields of its proposal row, as the PROPOSAL owner type's lock source. Lookups
 * and single-owner writes filter on proposal id plus workspace id, so a mismatched workspace looks
 * unlocked and updates nothing. Acquire row-locks then writes, refresh bumps the time only for the
 * current holder, and the bulk methods clear by user or across the whole table.
 */
package com.calvitra.proposaloutline.owner;

import static com.calvitra.documentstore.db.Tables.PROPOSAL;
import static com.calvitra.documentstore.db.Tables.PROPOSAL_OUTLINE;

import com.calvitra.nextgen.dto.TtlLockState;
import com.calvitra.proposaloutline.dto.ProcessingStatus;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jooq.DSLContext;
import org.springframework.stereotype.Component;

/**
 * Reads and writes the outline lock state stored on {@code proposal} rows.
 */
@Component
@RequiredArgsConstructor
@Slf4j
public class ProposalOutlineLockSource implements OutlineLockSource
{
    private final DSLContext dslContext;

    @Override
    public OutlineOwnerType supportedType()
    {
        return OutlineOwnerType.PROPOSAL;
    }

    @Override
    public TtlLockState getLockState(final Integer ownerId, final Integer workspaceId)
    {
        final var record = dslContext.select(PROPOSAL.OUTLINE_LOCKED, PROPOSAL.OUTLINE_LOCKED_BY, PROPOSAL.OUTLINE_LOCKED_AT)
            .from(PROPOSAL)
            .where(PROPOSAL.ID.eq(ownerId))
            .and(PROPOSAL.WORKSPACE_ID.eq(workspaceId))
            .fetchOne();

        // Null here means no proposal with this id in this workspace, reported as unlocked.
        if (record == null)
        {
            return TtlLockState.builder().locked(false).build();
        }

        // A null flag in the row reads as unlocked through Boolean.TRUE.equals.
        return TtlLockState.builder()
            .locked(Boolean.TRUE.equals(record.get(PROPOSAL.OUTLINE_LOCKED)))
            .lockedBy(record.get(PROPOSAL.OUTLINE_LOCKED_BY))
            .lockedAt(record.get(PROPOSAL.OUTLINE_LOCKED_AT))
            .build();
    }

    @Override
    public void acquireLockWithPessimisticLocking(final Integer ownerId, final String username, final Integer workspaceId)
    {
        // The FOR UPDATE row lock makes competing acquires for the same proposal wait within the
        // caller's transaction; the result is discarded.
        dslContext.selectFrom(PROPOSAL)
            .where(PROPOSAL.ID.eq(ownerId)).and(PROPOSAL.WORKSPACE_ID.eq(workspaceId))
            .forUpdate()
            .fetchOne();

        // Any previous holder is replaced; the time comes from OffsetDateTime.now() on this JVM.
        // rows counts matched proposals and is only logged.
        final int rows = dslContext.update(PROPOSAL)
            .set(PROPOSAL.OUTLINE_LOCKED, true)
            .set(PROPOSAL.OUTLINE_LOCKED_BY, username)
            .set(PROPOSAL.OUTLINE_LOCKED_AT, OffsetDateTime.now())
            .where(PROPOSAL.ID.eq(ownerId)).and(PROPOSAL.WORKSPACE_ID.eq(workspaceId))
            .execute();
        log.info("Acquired PROPOSAL outline lock id={} user={} rows={}", ownerId, username, rows);
    }

    @Override
    public void releaseLock(final Integer ownerId, final Integer workspaceId)
    {
        // No holder check: any caller can clear the lock on this proposal.
        dslContext.update(PROPOSAL)
            .set(PROPOSAL.OUTLINE_LOCKED, false)
            .setNull(PROPOSAL.OUTLINE_LOCKED_BY)
            .setNull(PROPOSAL.OUTLINE_LOCKED_AT)
            .where(PROPOSAL.ID.eq(ownerId)).and(PROPOSAL.WORKSPACE_ID.eq(workspaceId))
            .execute();
    }

    @Override
    public void refreshLockTimestamp(final Integer ownerId, final String username, final Integer workspaceId)
    {
        // Both the locked flag and the username must still match, so once the lock is released or
        // taken by someone else this changes nothing.
        dslContext.update(PROPOSAL)
            .set(PROPOSAL.OUTLINE_LOCKED_AT, OffsetDateTime.now())
            .where(PROPOSAL.ID.eq(ownerId))
            .and(PROPOSAL.WORKSPACE_ID.eq(workspaceId))
            .and(PROPOSAL.OUTLINE_LOCKED.eq(true))
            .and(PROPOSAL.OUTLINE_LOCKED_BY.eq(username))
            .execute();
    }

    @Override
    public int releaseAllLocksForUser(final String username)
    {
        // Returns how many proposals this user held locked, across all workspaces.
        return dslContext.update(PROPOSAL)
            .set(PROPOSAL.OUTLINE_LOCKED, false)
            .setNull(PROPOSAL.OUTLINE_LOCKED_BY)
            .setNull(PROPOSAL.OUTLINE_LOCKED_AT)
            .where(PROPOSAL.OUTLINE_LOCKED_BY.eq(username))
            .and(PROPOSAL.OUTLINE_LOCKED.eq(true))
            .execute();
    }

    @Override
    public void resetAllLocks()
    {
        // Clears every locked proposal regardless of workspace or holder.
        dslContext.update(PROPOSAL)
            .set(PROPOSAL.OUTLINE_LOCKED, false)
            .setNull(PROPOSAL.OUTLINE_LOCKED_BY)
            .setNull(PROPOSAL.OUTLINE_LOCKED_AT)
            .where(PROPOSAL.OUTLINE_LOCKED.eq(true))
            .execute();
    }

    @Override
    public List<Integer> findOwnerIdsWithInProgressGeneration(final String username)
    {
        // Rows join only when the outline's owner type is PROPOSAL and its owner id equals the
        // proposal id; duplicates appear if one proposal has several matching in-progress outline
        // rows.
        return dslContext.select(PROPOSAL.ID)
            .from(PROPOSAL)
            .join(PROPOSAL_OUTLINE)
                .on(PROPOSAL_OUTLINE.OWNER_TYPE.eq(OutlineOwnerType.PROPOSAL.name()))
                    .and(PROPOSAL_OUTLINE.OWNER_ID.eq(PROPOSAL.ID))
            .where(PROPOSAL.OUTLINE_LOCKED_BY.eq(username))
            .and(PROPOSAL.OUTLINE_LOCKED.eq(true))
            .and(PROPOSAL_OUTLINE.PROCESSING_STATUS.eq(ProcessingStatus.IN_PROGRESS.toDbString()))
            .fetchInto(Integer.class);
    }
}
