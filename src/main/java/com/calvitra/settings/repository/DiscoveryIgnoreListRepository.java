/*
 * Lock handling of the discovery ignore lists (table DISCOVERY_IGNORE).
 */
package com.calvitra.settings.repository;

import static com.calvitra.documentstore.db.Tables.DISCOVERY_IGNORE;

import java.sql.SQLException;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

/**
 * Writes the lock columns of the DISCOVERY_IGNORE rows in bulk: one method acts on the rows a
 * given user holds, the other clears every row at start-up. Both log the failure message at info
 * level and rethrow it as an SQLException with a fixed message, without the original cause.
 */
@Slf4j
@Repository
@RequiredArgsConstructor
public class DiscoveryIgnoreListRepository {

    private final DSLContext dslContext;

    /** With lock false, releases every discovery ignore list the user holds. */
    public void updateAllLocksForUser(boolean lock, String username) throws SQLException {
        try {
            // Rows are matched on LOCKED_BY, so with lock false LOCKED and LOCKED_BY are both
            // cleared and the user's lists are released. With lock true the rows already held keep
            // the same owner and get LOCKED true. Rows held by nobody are never touched.
            dslContext.update(DISCOVERY_IGNORE)
                    .set(DISCOVERY_IGNORE.LOCKED, lock)
                    .set(DISCOVERY_IGNORE.LOCKED_BY, lock ? username : null)
                    .where(DISCOVERY_IGNORE.LOCKED_BY.eq(username))
                    .execute();
        } catch (Exception e) {
            log.info(e.getMessage());
            throw new SQLException("There was a problem updating the discovery ignore list locks of " + username);
        }
    }

    /** Clears every lock in every workspace (start-up). */
    public void resetAllLocks() throws SQLException {
        try {
            // Clears LOCKED and LOCKED_BY on every row, including rows already unlocked.
            dslContext.update(DISCOVERY_IGNORE)
                    .set(DISCOVERY_IGNORE.LOCKED, false)
                    .set(DISCOVERY_IGNORE.LOCKED_BY, (String) null)
                    .execute();
        } catch (Exception e) {
            log.info(e.getMessage());
            throw new SQLException("There was a problem resetting all discovery ignore list locks");
        }
    }
}
