/*
 * Sets the LOCKED flag of DICTIONARY_TYPES rows with jOOQ updates, either on the rows a given user
 * last updated or on every row.
 */
package com.calvitra.dictionary.repository;

import static com.calvitra.documentstore.db.Tables.DICTIONARY_TYPES;

import java.sql.SQLException;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

/** Lock handling of the workspace dictionary types (table DICTIONARY_TYPES). */
@Repository
@RequiredArgsConstructor
public class DictionaryTypesRepository {

    private final DSLContext dslContext;

    /**
     * Matches on UPDATED_BY alone, with no workspace filter; a username that matches no row
     * changes nothing.
     */
    public void updateAllLocksForUser(boolean lock, String username) {
        dslContext.update(DICTIONARY_TYPES)
                .set(DICTIONARY_TYPES.LOCKED, lock)
                .where(DICTIONARY_TYPES.UPDATED_BY.eq(username))
                .execute();
    }

    /** Start-up: clears every lock in every workspace. */
    public void resetAllLocks() throws SQLException {
        try {
            dslContext.update(DICTIONARY_TYPES).set(DICTIONARY_TYPES.LOCKED, false).execute();
        } catch (Exception e) {
            // Any exception, not only a database one, is rethrown as a checked SQLException with
            // the cause kept.
            throw new SQLException("There was a problem resetting all dictionary type locks", e);
        }
    }
}
