/*
 * Reads and writes per-workspace settings in the workspace_props table (workspace_id, prop_name,
 * prop_value). A setting for the whole installation is written to every workspace; the template
 * workspace's value (copied into new workspaces) is its default. The workspace banner is one
 * property holding JSON.
 */
package com.calvitra.repository;

import com.calvitra.config.startup.SchemaRepository;
import com.calvitra.dto.BannerProperties;
import com.calvitra.enums.WorkspaceProperties;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.SQLException;

import lombok.extern.slf4j.Slf4j;

import org.jooq.DSLContext;
import org.jooq.impl.DSL;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;

import static com.calvitra.documentstore.db.tables.WorkspaceProps.WORKSPACE_PROPS;
import static com.calvitra.documentstore.db.tables.Workspaces.WORKSPACES;
import static com.calvitra.utils.CommonUtils.getStackTrace;

@Slf4j
@Repository("commonWorkspacePropertiesRepository")
@Qualifier("commonWorkspacePropertiesRepository")
public class WorkspacePropertiesRepository {

    private static final ObjectMapper JSON = new ObjectMapper();

    private final DSLContext dslContext;

    public WorkspacePropertiesRepository(DSLContext dslContext) {
        this.dslContext = dslContext;
    }

    /** The workspace's value, or null when it is not set. */
    public String getPropertyValue(int workspaceId, WorkspaceProperties property) throws SQLException {
        try {
            return readValue(workspaceId, property);
        } catch (Exception e) {
            log.error(getStackTrace(e));
            throw new SQLException("Error reading workspace property " + property);
        }
    }

    public void setPropertyValue(int workspaceId, WorkspaceProperties property, String value) throws SQLException {
        try {
            writeValue(workspaceId, property, value);
        } catch (Exception e) {
            log.error(getStackTrace(e));
            throw new SQLException("Error setting workspace property " + property);
        }
    }

    /** The installation-wide value of the setting: the template workspace's, or null when none is stored. */
    public String getDefaultPropertyValue(WorkspaceProperties property) {
        return dslContext.select(WORKSPACE_PROPS.PROP_VALUE)
                .from(WORKSPACE_PROPS)
                .join(WORKSPACES).on(WORKSPACES.ID.eq(WORKSPACE_PROPS.WORKSPACE_ID))
                .where(WORKSPACES.WORKSPACE_NAME.eq(SchemaRepository.TEMPLATE_WORKSPACE_NAME))
                .and(WORKSPACE_PROPS.PROP_NAME.eq(property.toString()))
                .fetchOne(WORKSPACE_PROPS.PROP_VALUE);
    }

    /** Sets the setting for the whole installation: in every workspace, the template (new workspaces) included. */
    public void setDefaultPropertyValue(WorkspaceProperties property, String value) throws SQLException {
        try {
            dslContext.insertInto(WORKSPACE_PROPS, WORKSPACE_PROPS.WORKSPACE_ID, WORKSPACE_PROPS.PROP_NAME, WORKSPACE_PROPS.PROP_VALUE)
                    .select(dslContext.select(WORKSPACES.ID, DSL.val(property.toString()), DSL.val(value)).from(WORKSPACES))
                    .onConflict(WORKSPACE_PROPS.WORKSPACE_ID, WORKSPACE_PROPS.PROP_NAME)
                    .doUpdate().set(WORKSPACE_PROPS.PROP_VALUE, value)
                    .execute();
        } catch (Exception e) {
            log.error(getStackTrace(e));
            throw new SQLException("Error setting default property " + property);
        }
    }

    /** The workspace's banner; a workspace without one gets a disabled, empty banner. */
    public BannerProperties getBannerProperties(Integer workspaceId) {
        String json = workspaceId == null ? null : readValue(workspaceId, WorkspaceProperties.BANNER_PROPERTIES);
        if (json == null || json.isBlank()) {
            return BannerProperties.builder().enabled(false).build();
        }
        try {
            return JSON.readValue(json, BannerProperties.class);
        } catch (JsonProcessingException e) {
            log.warn("Unreadable banner properties of workspace {}: {}", workspaceId, e.getMessage());
            return BannerProperties.builder().enabled(false).build();
        }
    }

    public void setBannerProperties(int workspaceId, BannerProperties bannerProperties) {
        try {
            writeValue(workspaceId, WorkspaceProperties.BANNER_PROPERTIES, JSON.writeValueAsString(bannerProperties));
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Banner properties cannot be stored", e);
        }
    }

    private String readValue(int workspaceId, WorkspaceProperties property) {
        return dslContext.select(WORKSPACE_PROPS.PROP_VALUE)
                .from(WORKSPACE_PROPS)
                .where(WORKSPACE_PROPS.WORKSPACE_ID.eq(workspaceId))
                .and(WORKSPACE_PROPS.PROP_NAME.eq(property.toString()))
                .fetchOne(WORKSPACE_PROPS.PROP_VALUE);
    }

    /** Updates the row, or inserts it when the workspace has none for this property yet. */
    private void writeValue(int workspaceId, WorkspaceProperties property, String value) {
        int updated = dslContext.update(WORKSPACE_PROPS)
                .set(WORKSPACE_PROPS.PROP_VALUE, value)
                .where(WORKSPACE_PROPS.WORKSPACE_ID.eq(workspaceId))
                .and(WORKSPACE_PROPS.PROP_NAME.eq(property.toString()))
                .execute();
        if (updated == 0) {
            dslContext.insertInto(WORKSPACE_PROPS, WORKSPACE_PROPS.WORKSPACE_ID, WORKSPACE_PROPS.PROP_NAME, WORKSPACE_PROPS.PROP_VALUE)
                    .values(workspaceId, property.toString(), value)
                    .execute();
        }
    }
}
