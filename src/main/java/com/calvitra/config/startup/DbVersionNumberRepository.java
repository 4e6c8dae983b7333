/*
 * Reads the database version stored in the single-row table dbversionnumber, which the start-up
 * version check in DatabaseConfig compares with the version the code expects.
 */
package com.calvitra.config.startup;

import static com.calvitra.documentstore.db.tables.Dbversionnumber.DBVERSIONNUMBER;

import org.jooq.DSLContext;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

@Repository("dbStartupDbVersionNumberRepository")
public class DbVersionNumberRepository {

    private final DSLContext dslContext;

    public DbVersionNumberRepository(DSLContext dslContext) {
        this.dslContext = dslContext;
    }

    /** False on a new, empty database, where Flyway has not yet created the table. */
    public boolean isVersionTablePresent() {
        return dslContext.fetchValue(DSL.field("to_regclass('public.dbversionnumber') is not null", Boolean.class));
    }

    /** The stored version, or null when the table holds no row. */
    public String getDbVersionNumber() {
        return dslContext.select(DBVERSIONNUMBER.VERSION_NUMBER)
                .from(DBVERSIONNUMBER)
                .fetchAny(DBVERSIONNUMBER.VERSION_NUMBER);
    }
}
