/*
 * Third step of the database start-up sequence: makes sure the schema template (the vttemplates
 * workspace that new workspaces are cloned from) is in place after the migrations, with its system
 * archive statuses.
 */
package com.calvitra.config.startup;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class VTDBTemplateStartup {

    private final DataSource dataSource;
    private final SchemaRepository schemaRepository;

    public VTDBTemplateStartup(DataSource dataSource, SchemaRepository schemaRepository) {
        this.dataSource = dataSource;
        this.schemaRepository = schemaRepository;
    }

    /** True when the template is present (created here when missing); false (logged) on a database error. */
    public boolean migrateTemplateScript() {
        try {
            if (!schemaRepository.templateWorkspaceExists()) {
                log.info("Creating the template workspace {}", SchemaRepository.TEMPLATE_WORKSPACE_NAME);
                schemaRepository.createTemplateWorkspace();
            }
            schemaRepository.seedTemplateArchiveStatuses();
            return true;
        }
        catch (Exception e) {
            log.error("Template workspace check failed", e);
            return false;
        }
    }
}
