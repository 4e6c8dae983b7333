package com.calvitra;

import static com.calvitra.documentstore.db.tables.Dbversionnumber.DBVERSIONNUMBER;
import static com.calvitra.documentstore.db.tables.WorkspaceProps.WORKSPACE_PROPS;
import static com.calvitra.documentstore.db.tables.Workspaces.WORKSPACES;
import static org.assertj.core.api.Assertions.assertThat;

import com.calvitra.enums.WorkspaceProperties;

import org.junit.jupiter.api.Test;

/**
 * The whole application context starts against the test database (any bean that cannot be made
 * fails it), and the start-up sequence leaves the database ready: schema at the product's
 * version, the template workspace in place and no workspace left with a stale analysis status.
 */
class ApplicationStartTest extends IntegrationTest {

    @Test
    void contextStartsAndLeavesTheDatabaseReady() {
        assertThat(dsl.fetch(DBVERSIONNUMBER).getValues(DBVERSIONNUMBER.VERSION_NUMBER)).containsExactly("6.2.2.1");
        assertThat(dsl.fetchExists(WORKSPACES, WORKSPACES.WORKSPACE_NAME.eq("vttemplates"))).isTrue();
        assertThat(dsl.fetchExists(WORKSPACE_PROPS, WORKSPACE_PROPS.PROP_NAME.eq(WorkspaceProperties.STATUS.toString())
                .and(WORKSPACE_PROPS.PROP_VALUE.ne("COMPLETE")))).isFalse();
    }
}
