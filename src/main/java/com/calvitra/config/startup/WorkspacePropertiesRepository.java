/*
 * Start-up reset of the workspace "status" property: a workspace left mid-reanalysis by a stopped
 * server is marked Complete again (the value systemadmin DocumentService writes when work ends).
 */
package com.calvitra.config.startup;

import static com.calvitra.documentstore.db.tables.WorkspaceProps.WORKSPACE_PROPS;

import com.calvitra.enums.WorkspaceProperties;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

@Repository("dbStartupWorkspacePropertiesRepository")
public class WorkspacePropertiesRepository {

    static final String COMPLETE = "Complete";

    private final DSLContext dslContext;

    public WorkspacePropertiesRepository(DSLContext dslContext) {
        this.dslContext = dslContext;
    }

    public void resetAllStatusWorkspaceProperties() {
        dslContext.update(WORKSPACE_PROPS)
                .set(WORKSPACE_PROPS.PROP_VALUE, COMPLETE)
                .where(WORKSPACE_PROPS.PROP_NAME.eq(WorkspaceProperties.STATUS.toString()))
                .and(WORKSPACE_PROPS.PROP_VALUE.isDistinctFrom(COMPLETE))
                .execute();
    }
}
