/*
 * Start-up release of dictionary edit locks, which a stopped server leaves set.
 */
package com.calvitra.config.startup;

import static com.calvitra.documentstore.db.tables.Dictionary.DICTIONARY;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

/**
 * A start-up repository whose one update frees every dictionary edit lock.
 */
@Repository("dbStartupDictionaryRepository")
public class DictionaryRepository {

    private final DSLContext dslContext;

    public DictionaryRepository(DSLContext dslContext) {
        this.dslContext = dslContext;
    }

    public void unlockAllDictionaries() {
        // Only rows whose LOCKED is true are matched; rows that are false or null stay untouched.
        dslContext.update(DICTIONARY)
                .set(DICTIONARY.LOCKED, false)
                .where(DICTIONARY.LOCKED.isTrue())
                .execute();
    }
}
