/*
 * Takes and checks Postgres advisory locks that keep org-profile saves for one profile type and
 * workspace from overlapping. The two int keys are the type's save-lock namespace and the
 * workspace id. tryLockForSave never waits, and the lock lasts until the calling transaction ends.
 * isLockedForSave only reads the lock table and takes no lock.
 */
package com.calvitra.nextgen.repository;

import com.calvitra.nextgen.domain.enums.OrganisationProfileType;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

/**
 * Transaction-scoped advisory locks for org-profile saves, keyed by the profile type's save-lock
 * namespace and the workspace id. Released automatically at commit/rollback.
 */
@Repository
@lombok.RequiredArgsConstructor
public class OrganisationProfileSaveLockRepository {

    /**
     * The try form returns false at once when another session holds the lock, instead of blocking.
     */
    private static final String TRY_LOCK_SQL = "select pg_try_advisory_xact_lock(?, ?)";

    /**
     * {@code objsubid = 2} marks the two-{@code int} advisory-lock form, the one
     * {@link #tryLockForSave} takes.
     */
    private static final String IS_LOCKED_SQL = """
            select exists(
                select 1 from pg_locks
                where locktype = 'advisory'
                  and database = (select oid from pg_database where datname = current_database())
                  and classid = ?::oid
                  and objid = ?::oid
                  and objsubid = 2
                  and granted)
            """;

    private final DSLContext dslContext;

    /** True if this transaction now holds the save lock for {@code (type, workspaceId)}. */
    public boolean tryLockForSave(OrganisationProfileType type, int workspaceId) {
        // Boolean.TRUE.equals turns a null result into false.
        return Boolean.TRUE.equals(
                dslContext.fetchValue(TRY_LOCK_SQL, type.getSaveLockNamespace(), workspaceId));
    }

    /**
     * Whether some transaction currently holds the save lock for {@code (type, workspaceId)}.
     * Reads the {@code pg_locks} catalog rather than taking any lock itself.
     */
    public boolean isLockedForSave(OrganisationProfileType type, int workspaceId) {
        // Also reports true when the calling transaction itself holds the lock, and the result can
        // be stale as soon as it returns.
        return Boolean.TRUE.equals(
                dslContext.fetchValue(IS_LOCKED_SQL, type.getSaveLockNamespace(), workspaceId));
    }
}
