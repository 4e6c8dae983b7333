/*
 * The database start-up sequence of config/DatabaseConfig (version check, Flyway, template,
 * status resets) run on a new, empty database, and the version check on a database carrying
 * another version. The database is a scratch one next to the test database the build names.
 */
package com.calvitra.config.startup;

import static org.assertj.core.api.Assertions.assertThat;

import com.calvitra.archivestatus.repository.ArchiveStatusSeeder;
import com.calvitra.documentstore.db.Public;
import com.calvitra.documentstore.db.Routines;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.SQLDialect;
import org.jooq.Table;
import org.jooq.impl.DSL;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.postgresql.ds.PGSimpleDataSource;

/**
 * Stands apart from the shared integration base. It builds its own scratch database once in
 * startOnEmptyDatabase and runs the start-up steps on it. All tests share that database, so a test
 * that changes it must undo the change, as the version test does in its finally block.
 */
class DatabaseStartupTest {

    /**
     * The version checkDbVersion is asked to confirm. The mismatch test also writes it back into
     * dbversionnumber.
     */
    private static final String EXPECTED_VERSION = "6.2.2.1";

    private static PGSimpleDataSource dataSource;
    private static DSLContext dsl;

    @BeforeAll
    static void startOnEmptyDatabase() throws Exception {
        Properties settings = new Properties();
        // Host, port and credentials come from the application.properties on the test classpath,
        // so this test reaches the same server as the other tests.
        try (InputStream in = DatabaseStartupTest.class.getResourceAsStream("/application.properties")) {
            settings.load(in);
        }
        String host = settings.getProperty("vtdocs.database.host");
        String port = settings.getProperty("vtdocs.database.port");
        String user = settings.getProperty("vtdocs.database.username");
        String password = settings.getProperty("vtdocs.database.password");
        // A system property overrides the configured database name, and "_startup" is appended to
        // it; for example, "docs_test" becomes "docs_test_startup".
        String database = System.getProperty("vtdocs.database.name", settings.getProperty("vtdocs.database.name")) + "_startup";
        // The drop and create run on the postgres maintenance database, because PostgreSQL cannot
        // drop the database a connection is using. FORCE ends any connections left from an earlier
        // run so the drop can go ahead.
        try (Connection admin = DriverManager.getConnection("jdbc:postgresql://" + host + ":" + port + "/postgres", user, password);
             Statement st = admin.createStatement()) {
            st.execute("DROP DATABASE IF EXISTS " + database + " WITH (FORCE)");
            st.execute("CREATE DATABASE " + database);
        }
        // One data source for the new database, shared by the startup steps, the jOOQ context and
        // every test.
        dataSource = new PGSimpleDataSource();
        dataSource.setServerNames(new String[] { host });
        dataSource.setPortNumbers(new int[] { Integer.parseInt(port) });
        dataSource.setDatabaseName(database);
        dataSource.setUser(user);
        dataSource.setPassword(password);
        dsl = DSL.using(dataSource, SQLDialect.POSTGRES);

        // the steps in DatabaseConfig's order
        assertThat(new VTDBMigratorStartup(dataSource, new DbVersionNumberRepository(dsl)).checkDbVersion(EXPECTED_VERSION)).isTrue();
        // Flyway migrates the database after the version check and before the template script,
        // keeping the order of the start-up configuration.
        assertThat(new FlywayStartup(dataSource).migrateFlyway()).isTrue();
        assertThat(new VTDBTemplateStartup(dataSource, new SchemaRepository(dsl, new ArchiveStatusSeeder(dsl))).migrateTemplateScript()).isTrue();
        // The status resets and the dictionary unlock run against a new database; here they only
        // need to finish without an exception.
        new WorkspacePropertiesRepository(dsl).resetAllStatusWorkspaceProperties();
        new FolderRepository(dsl).resetAllDocumentStatuses();
        new DocumentRepository(dsl).resetAllDocumentStatuses();
        new DictionaryRepository(dsl).unlockAllDictionaries();
    }

    @Test
    void emptyDatabaseGetsEveryTableAndColumnOfTheModel() {
        // Maps the tables that actually exist in the public schema by name, read from the live
        // database's metadata.
        Map<String, Table<?>> live = dsl.meta().getSchemas("public").get(0).getTables().stream()
                .collect(Collectors.toMap(Table::getName, Function.identity()));
        for (Table<?> table : Public.PUBLIC.getTables()) {
            if (table.getName().equals("pgp_armor_headers")) {
                continue; // pgcrypto's table-valued function
            }
            assertThat(live).as("table %s", table.getName()).containsKey(table.getName());
            // containsAll allows the live table to have extra columns; only every column of the
            // generated model must exist.
            Set<String> liveColumns = Arrays.stream(live.get(table.getName()).fields()).map(Field::getName).collect(Collectors.toSet());
            assertThat(liveColumns).as("columns of %s", table.getName())
                    .containsAll(Arrays.stream(table.fields()).map(Field::getName).toList());
        }
        // After the full start-up, the version check still succeeds and a template workspace
        // exists.
        assertThat(new VTDBMigratorStartup(dataSource, new DbVersionNumberRepository(dsl)).checkDbVersion(EXPECTED_VERSION)).isTrue();
        assertThat(new SchemaRepository(dsl, new ArchiveStatusSeeder(dsl)).templateWorkspaceExists()).isTrue();
    }

    @Test
    void workspaceIsClonedFromTheTemplateAndDeleted() {
        // Calls the database function that clones the current template into a new workspace named
        // "Acme" and returns its id.
        int id = Routines.cloneWorkspaceFromCurrentTemplate(dsl.configuration(), "Acme");
        assertThat(dsl.fetchValue("select workspace_name from workspaces where id = ?", id)).isEqualTo("Acme");
        // the template's system archive statuses come with it
        assertThat(dsl.fetchExists(dsl.selectOne().from("proposal_archive_statuses").where("workspace_id = ? and is_system", id))).isTrue();
        // delete_workspace is called as plain SQL; afterwards no workspaces row with that id is
        // left in the shared database.
        dsl.execute("select delete_workspace(?)", id);
        assertThat(dsl.fetchExists(dsl.selectOne().from("workspaces").where("id = ?", id))).isFalse();
    }

    @Test
    void anotherVersionNumberIsReportedAsMismatch() {
        // Writes another version, then restores EXPECTED_VERSION in the finally block, so tests
        // that run later still pass the version check.
        dsl.execute("update dbversionnumber set version_number = ?", "6.2.2.0");
        try {
            assertThat(new VTDBMigratorStartup(dataSource, new DbVersionNumberRepository(dsl)).checkDbVersion(EXPECTED_VERSION)).isFalse();
        } finally {
            dsl.execute("update dbversionnumber set version_number = ?", EXPECTED_VERSION);
        }
    }
}
