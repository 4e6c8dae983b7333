/*
 * The schema template: the workspace named vttemplates, whose properties and settings lists the
 * database function clone_workspace_from_current_template copies into every new workspace, with
 * the system archive statuses.
 */
package com.calvitra.config.startup;

import static com.calvitra.documentstore.db.tables.Workspaces.WORKSPACES;

import com.calvitra.archivestatus.repository.ArchiveStatusSeeder;

import java.time.LocalDate;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

@Repository("dbStartupSchemaRepository")
public class SchemaRepository {

    public static final String TEMPLATE_WORKSPACE_NAME = "vttemplates";

    private final DSLContext dslContext;
    private final ArchiveStatusSeeder archiveStatusSeeder;

    public SchemaRepository(DSLContext dslContext, ArchiveStatusSeeder archiveStatusSeeder) {
        this.dslContext = dslContext;
        this.archiveStatusSeeder = archiveStatusSeeder;
    }

    public boolean templateWorkspaceExists() {
        return dslContext.fetchExists(WORKSPACES, WORKSPACES.WORKSPACE_NAME.eq(TEMPLATE_WORKSPACE_NAME));
    }

    public void createTemplateWorkspace() {
        dslContext.insertInto(WORKSPACES)
                .set(WORKSPACES.WORKSPACE_NAME, TEMPLATE_WORKSPACE_NAME)
                .set(WORKSPACES.NOTES, "Template for new workspaces")
                .set(WORKSPACES.ACTIVE, false)
                .set(WORKSPACES.DATE_MODIFIED, LocalDate.now())
                .execute();
    }

    /** Gives the template the system archive statuses it lacks (existing ones are kept). */
    public void seedTemplateArchiveStatuses() {
        archiveStatusSeeder.seedSystemStatuses(dslContext.select(WORKSPACES.ID).from(WORKSPACES)
                .where(WORKSPACES.WORKSPACE_NAME.eq(TEMPLATE_WORKSPACE_NAME)).fetchSingle(WORKSPACES.ID));
    }
}
