/*
 * Reads and writes per-workspace settings in the workspace_props table (workspace_id, prop_name,
 * prop_value). The default of a setting for the whole installation (used for new workspaces)
 * lives in system_props under the same name. The workspace banner is one property holding JSON.
 */
package com.calvitra.repository;

import com.calvitra.dto.BannerProperties;
import com.calvitra.enums.WorkspaceProperties;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.SQLException;

import lombok.extern.slf4j.Slf4j;

import org.jooq.DSLContext;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;

import static com.calvitra.documentstore.db.tables.SystemProps.SYSTEM_PROPS;
import static com.calvitra.documentstore.db.tables.WorkspaceProps.WORKSPACE_PROPS;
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

    /** The installation-wide default of the setting, or null when none is stored. */
    public String getDefaultPropertyValue(WorkspaceProperties property) {
        return dslContext.select(SYSTEM_PROPS.PROP_VALUE)
                .from(SYSTEM_PROPS)
                .where(SYSTEM_PROPS.PROP_NAME.eq(property.toString()))
                .fetchOne(SYSTEM_PROPS.PROP_VALUE);
    }

    public void setDefaultPropertyValue(WorkspaceProperties property, String value) throws SQLException {
        try {
            int updated = dslContext.update(SYSTEM_PROPS)
                    .set(SYSTEM_PROPS.PROP_VALUE, value)
                    .where(SYSTEM_PROPS.PROP_NAME.eq(property.toString()))
                    .execute();
            if (updated == 0) {
                dslContext.insertInto(SYSTEM_PROPS, SYSTEM_PROPS.PROP_NAME, SYSTEM_PROPS.PROP_VALUE)
                        .values(property.toString(), value)
                        .execute();
            }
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
