/*
 * First step of the database start-up sequence: checks that the database carries the version the
 * code was built for. A database without the version table is new and empty; Flyway creates the
 * whole schema (with the version row) in the next step, so the check passes.
 */
package com.calvitra.config.startup;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class VTDBMigratorStartup {

    private final DataSource dataSource;
    private final DbVersionNumberRepository dbVersionNumberRepository;

    public VTDBMigratorStartup(DataSource dataSource, DbVersionNumberRepository dbVersionNumberRepository) {
        this.dataSource = dataSource;
        this.dbVersionNumberRepository = dbVersionNumberRepository;
    }

    /**
     * True when the stored version equals expectedVersion, or when the database is still empty.
     * Database errors are thrown to the caller.
     */
    public boolean checkDbVersion(String expectedVersion) {
        if (!dbVersionNumberRepository.isVersionTablePresent()) {
            log.info("Empty database: the schema is created by the migrations");
            return true;
        }
        String dbVersion = dbVersionNumberRepository.getDbVersionNumber();
        log.info("Database version {}, expected {}", dbVersion, expectedVersion);
        return expectedVersion.equals(dbVersion);
    }
}
