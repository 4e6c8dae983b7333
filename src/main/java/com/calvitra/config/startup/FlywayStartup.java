/*
 * Second step of the database start-up sequence: applies the Flyway migrations in
 * classpath:db/migration to the public schema. The history is kept in schema_version. An empty
 * database gets the whole schema; a database made before the migrations existed (tables but no
 * history) is baselined at version 2, the schema the first two migrations create.
 */
package com.calvitra.config.startup;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.Flyway;
import org.flywaydb.core.api.output.MigrateResult;

@Slf4j
public class FlywayStartup {

    private final DataSource dataSource;

    public FlywayStartup(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /** True when every migration applied; false (logged) when one failed. */
    public boolean migrateFlyway() {
        try {
            MigrateResult result = Flyway.configure()
                    .dataSource(dataSource)
                    .schemas("public")
                    .table("schema_version")
                    .locations("classpath:db/migration")
                    .baselineOnMigrate(true)
                    .baselineVersion("2")
                    .load()
                    .migrate();
            log.info("Flyway applied {} migration(s), schema version {}", result.migrationsExecuted, result.targetSchemaVersion);
            return result.success;
        }
        catch (Exception e) {
            log.error("Flyway migration failed", e);
            return false;
        }
    }
}
