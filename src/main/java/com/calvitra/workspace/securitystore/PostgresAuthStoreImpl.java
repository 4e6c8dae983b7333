/*
 * Reads and writes each workspace's authentication settings (an SSO flag and SAML configuration
 * bytes) in the PostgreSQL table authentication_type, where a row with a null workspace_id is the
 * default for workspaces without their own row. Both public methods take a connection from
 * getDatabaseConnection, store it in the shared field con, and close it in their finally blocks.
 * Auto-commit is off, so only updateAuthType commits, after updateAuthTypeDB has chosen between
 * update and insert.
 */
package com.calvitra.workspace.securitystore;

import com.calvitra.utils.ApplicationContextUtils;
import com.calvitra.workspace.AuthenticationType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.dbutils.DbUtils;
import org.jooq.DSLContext;
import org.jooq.Record;
import org.jooq.SQLDialect;
import org.jooq.impl.DSL;

@Slf4j
public class PostgresAuthStoreImpl implements CalviTraAuthStore {
    /**
     * Shared by every method of this instance; each public method overwrites it and closes it when
     * done, so the next call normally opens a fresh connection.
     */
    Connection con = null;

    /**
     * Reuses con while it is open, otherwise opens one from the Spring bean publicDataSource; a
     * failed isClosed check is only logged. Either way auto-commit is off, so writes need an
     * explicit commit.
     */
    public Connection getDatabaseConnection() throws Exception {
        try {
            if (con != null && !con.isClosed()) {
                con.setAutoCommit(false);
                return con;
            }
        } catch (Exception e) {
            log.debug("Failed to check existing connection", e);
        }

        DataSource ds = (DataSource) ApplicationContextUtils.getApplicationContext().getBean("publicDataSource");
        Connection tmp = ds.getConnection();
        tmp.setAutoCommit(false);
        return tmp;
    }

    @Override
    public AuthenticationType getAuthType(String workspaceId) {
        try {
            try {
                con = getDatabaseConnection();
                DSLContext dslContext = DSL.using(con, SQLDialect.POSTGRES);
                Integer parsedWorkspaceId = null;
                if(workspaceId != null) {
                    // A non-numeric id throws NumberFormatException, caught below, so the method
                    // returns null.
                    parsedWorkspaceId = Integer.parseInt(workspaceId);
                }
                // Returns the workspace's own row if it exists, else the default row, because
                // PostgreSQL sorts nulls last in ascending order. With a null workspaceId,
                // "workspace_id = null" matches nothing, so only the default row can come back.
                Record row = dslContext.resultQuery("with null_entry as (select * from authentication_type" +
                        "\twhere workspace_id is null), workspace_entry as  (select * from authentication_type where workspace_id = ?)  " +
                        "select * from null_entry union select * from workspace_entry order by workspace_id asc limit 1",parsedWorkspaceId).fetchOne();
                AuthenticationType at = new AuthenticationType();
                // With no row at all, the result is non-SSO with no workspace id or SAML config.
                if (row != null) {
                    String id = row.getValue("workspace_id",String.class);
                    if(id != null){
                        at.setWorkspaceId(Integer.parseInt(id));
                    }
                    at.setIsSso(row.getValue("is_sso",boolean.class));
                    at.setSamlConfig(row.getValue("saml_config",byte[].class));
                }else {at.setIsSso(false);}
                return at;
            } catch (Exception e) {
                log.debug("Failed to retrieve authentication type", e);
            }
            return null;
        } finally {
            DbUtils.closeQuietly(con);
        }
    }

    public void updateAuthType(String workspaceId, boolean isSso, byte[] samlConfig) {
        try {
            con = getDatabaseConnection();
            updateAuthTypeDB(workspaceId, isSso, samlConfig, con);
            // Required because auto-commit is off; without it the write is lost when the
            // connection closes.
            con.commit();
        } catch (Exception ex) {
            log.debug("Failed to update authentication type", ex);
            // The transaction is rolled back and the error rethrown as unchecked; the second quiet
            // close in finally does no harm.
            DbUtils.rollbackAndCloseQuietly(con);
            System.err.println("Error updating authentication type");
            throw new RuntimeException("Failed to update authentication type", ex);
        } finally {
            DbUtils.closeQuietly(con);
        }
    }

    @Deprecated
    private void updateAuthTypeDB(String workspaceId, boolean isSso, byte[] samlConfig, Connection con) throws SQLException {
        DSLContext dslContext = DSL.using(con, SQLDialect.POSTGRES);
        Integer parsedWorkspaceId = workspaceId != null ? Integer.valueOf(workspaceId) : null;
        Record row = dslContext.resultQuery("with null_entry as (select * from authentication_type" +
                "\twhere workspace_id is null), workspace_entry as  (select * from authentication_type where workspace_id = ?)  " +
                "select * from null_entry union select * from workspace_entry order by workspace_id asc limit 1",parsedWorkspaceId).fetchOne();
        // False when only the default row matched, so a workspace with no row of its own gets an
        // insert.
        boolean hasWorkspaceRow = row != null && row.getValue("workspace_id") != null;
        PreparedStatement stmt = null;
        try {
            if (workspaceId != null) {
                String updateAuth;
                if (hasWorkspaceRow) {
                    updateAuth = "update  authentication_type set workspace_id = ?, is_sso = ?, saml_config= ?  where workspace_id = ? ";
                } else {
                    updateAuth = "insert into authentication_type (workspace_id, is_sso, saml_config) values (?,?,?) ";
                }
                stmt = con.prepareStatement(updateAuth);
                stmt.setInt(1, Integer.parseInt(workspaceId));
                stmt.setBoolean(2, isSso);
                stmt.setBytes(3, samlConfig);
                // Only the update statement has a fourth parameter, the WHERE key.
                if(hasWorkspaceRow){stmt.setInt(4, Integer.parseInt(workspaceId));}
            } else {
                String updateAuth;
                // Here the query can only have returned the default row, so any row means the
                // default exists and is updated.
                if (row != null) {
                    updateAuth = "update  authentication_type set is_sso = ?, saml_config = ?  where workspace_id is null ";
                } else {
                    updateAuth = "insert into authentication_type (is_sso, saml_config) values (?,?) ";
                }
                stmt = con.prepareStatement(updateAuth);
                stmt.setBoolean(1, isSso);
                stmt.setBytes(2, samlConfig);
            }
            stmt.executeUpdate();
        } finally {
            DbUtils.closeQuietly(stmt);
        }
    }
}
