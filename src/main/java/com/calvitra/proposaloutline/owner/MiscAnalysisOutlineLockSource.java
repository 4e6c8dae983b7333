/*
 * Stores the outline edit lock of a misc analysis as three columns on its misc_analysis row: a
 * locked flag, the holder's username and the time it was taken or last refreshed. Every per-owner
 * query filters on both id and workspace id, so an id from another workspace reads as unlocked and
 * writes touch no row. Acquire row-locks before writing, refresh only extends a lock the same user
 * still holds, and the bulk methods clear locks by user or everywhere.
 */
package com.calvitra.proposaloutline.owner;

import static com.calvitra.documentstore.db.Tables.MISC_ANALYSIS;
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
 * Reads and writes the outline lock state stored on {@code misc_analysis} rows.
 */
@Component
@RequiredArgsConstructor
@Slf4j
public class MiscAnalysisOutlineLockSource implements OutlineLockSource
{
    private final DSLContext dslContext;

    @Override
    public OutlineOwnerType supportedType()
    {
        return OutlineOwnerType.MISC_ANALYSIS;
    }

    @Override
    public TtlLockState getLockState(final Integer ownerId, final Integer workspaceId)
    {
        // A missing row, or one outside the given workspace, makes fetchOne return null.
        final var record = dslContext.select(MISC_ANALYSIS.OUTLINE_LOCKED, MISC_ANALYSIS.OUTLINE_LOCKED_BY, MISC_ANALYSIS.OUTLINE_LOCKED_AT)
            .from(MISC_ANALYSIS)
            .where(MISC_ANALYSIS.ID.eq(ownerId))
            .and(MISC_ANALYSIS.WORKSPACE_ID.eq(workspaceId))
            .fetchOne();

        if (record == null)
        {
            return TtlLockState.builder().locked(false).build();
        }

        // Boolean.TRUE.equals reads a null flag as unlocked; holder and time are passed on as
        // stored, possibly null.
        return TtlLockState.builder()
            .locked(Boolean.TRUE.equals(record.get(MISC_ANALYSIS.OUTLINE_LOCKED)))
            .lockedBy(record.get(MISC_ANALYSIS.OUTLINE_LOCKED_BY))
            .lockedAt(record.get(MISC_ANALYSIS.OUTLINE_LOCKED_AT))
            .build();
    }

    @Override
    public void acquireLockWithPessimisticLocking(final Integer ownerId, final String username, final Integer workspaceId)
    {
        // FOR UPDATE makes a concurrent acquire on the same row wait until the surrounding
        // transaction ends; outside a transaction the row lock ends at once. The fetched record is
        // not used.
        dslContext.selectFrom(MISC_ANALYSIS)
            .where(MISC_ANALYSIS.ID.eq(ownerId)).and(MISC_ANALYSIS.WORKSPACE_ID.eq(workspaceId))
            .forUpdate()
            .fetchOne();

        // Overwrites holder and time without checking who holds the lock now; rows is 0 when id
        // and workspace match nothing, and no error is raised.
        final int rows = dslContext.update(MISC_ANALYSIS)
            .set(MISC_ANALYSIS.OUTLINE_LOCKED, true)
            .set(MISC_ANALYSIS.OUTLINE_LOCKED_BY, username)
            .set(MISC_ANALYSIS.OUTLINE_LOCKED_AT, OffsetDateTime.now())
            .where(MISC_ANALYSIS.ID.eq(ownerId)).and(MISC_ANALYSIS.WORKSPACE_ID.eq(workspaceId))
            .execute();
        log.info("Acquired MISC_ANALYSIS outline lock id={} user={} rows={}", ownerId, username, rows);
    }

    @Override
    public void releaseLock(final Integer ownerId, final Integer workspaceId)
    {
        // Clears the lock whoever holds it, with no username check.
        dslContext.update(MISC_ANALYSIS)
            .set(MISC_ANALYSIS.OUTLINE_LOCKED, false)
            .setNull(MISC_ANALYSIS.OUTLINE_LOCKED_BY)
            .setNull(MISC_ANALYSIS.OUTLINE_LOCKED_AT)
            .where(MISC_ANALYSIS.ID.eq(ownerId)).and(MISC_ANALYSIS.WORKSPACE_ID.eq(workspaceId))
            .execute();
    }

    @Override
    public void refreshLockTimestamp(final Integer ownerId, final String username, final Integer workspaceId)
    {
        // Matches only while the lock is still set and held by this user, so a refresh after a
        // release or takeover changes no row and returns silently.
        dslContext.update(MISC_ANALYSIS)
            .set(MISC_ANALYSIS.OUTLINE_LOCKED_AT, OffsetDateTime.now())
            .where(MISC_ANALYSIS.ID.eq(ownerId))
            .and(MISC_ANALYSIS.WORKSPACE_ID.eq(workspaceId))
            .and(MISC_ANALYSIS.OUTLINE_LOCKED.eq(true))
            .and(MISC_ANALYSIS.OUTLINE_LOCKED_BY.eq(username))
            .execute();
    }

    @Override
    public int releaseAllLocksForUser(final String username)
    {
        return dslContext.update(MISC_ANALYSIS)
            .set(MISC_ANALYSIS.OUTLINE_LOCKED, false)
            .setNull(MISC_ANALYSIS.OUTLINE_LOCKED_BY)
            .setNull(MISC_ANALYSIS.OUTLINE_LOCKED_AT)
            .where(MISC_ANALYSIS.OUTLINE_LOCKED_BY.eq(username))
            .and(MISC_ANALYSIS.OUTLINE_LOCKED.eq(true))
            .execute();
    }

    @Override
    public void resetAllLocks()
    {
        // Not scoped by workspace or user: every locked misc_analysis row is cleared.
        dslContext.update(MISC_ANALYSIS)
            .set(MISC_ANALYSIS.OUTLINE_LOCKED, false)
            .setNull(MISC_ANALYSIS.OUTLINE_LOCKED_BY)
            .setNull(MISC_ANALYSIS.OUTLINE_LOCKED_AT)
            .where(MISC_ANALYSIS.OUTLINE_LOCKED.eq(true))
            .execute();
    }

    @Override
    public List<Integer> findOwnerIdsWithInProgressGeneration(final String username)
    {
        // The join keeps outline rows whose owner type is MISC_ANALYSIS and whose owner id is this
        // row's id; an owner with several in-progress outline rows appears once per row.
        return dslContext.select(MISC_ANALYSIS.ID)
            .from(MISC_ANALYSIS)
            .join(PROPOSAL_OUTLINE)
                .on(PROPOSAL_OUTLINE.OWNER_TYPE.eq(OutlineOwnerType.MISC_ANALYSIS.name()))
                    .and(PROPOSAL_OUTLINE.OWNER_ID.eq(MISC_ANALYSIS.ID))
            .where(MISC_ANALYSIS.OUTLINE_LOCKED_BY.eq(username))
            .and(MISC_ANALYSIS.OUTLINE_LOCKED.eq(true))
            .and(PROPOSAL_OUTLINE.PROCESSING_STATUS.eq(ProcessingStatus.IN_PROGRESS.toDbString()))
            .fetchInto(Integer.class);
    }
}
