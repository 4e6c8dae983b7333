/*
 * Persists and queries workspaces for system administration: listing, reading, renaming,
 * annotating, deleting and creating them. It works mostly through jOOQ on the injected DSLContext,
 * with one raw JDBC listing on the public DataSource. Workspace names are unique regardless of
 * case. A pre-check built on hasSameNameIgnoringCase enforces this first, and WorkspaceNameIndex
 * then catches races by recognising the database's unique-index violation; both cases surface as
 * ValidateException with WORKSPACE_NAME_TAKEN. Most other failures are logged and replaced by a
 * SQLException carrying a fixed message, so the driver's detail stays in the log. Creation clones
 * the current template through a stored routine and then seeds currency defaults for the new id.
 */
package com.calvitra.systemadmin.repository;

import com.calvitra.common.dto.CloudWorkspace;
import com.calvitra.currency.repository.WorkspaceCurrencyRepository;
import com.calvitra.dictionarysearch.exception.ValidateException;
import com.calvitra.documentstore.db.Routines;
import com.calvitra.documentstore.db.tables.UserRoles;
import com.calvitra.documentstore.db.tables.WorkspaceInfo;
import com.calvitra.documentstore.db.tables.WorkspaceUsers;
import com.calvitra.documentstore.db.tables.Workspaces;
import com.calvitra.documentstore.db.tables.records.WorkspaceInfoRecord;
import com.calvitra.documentstore.db.tables.records.WorkspacesRecord;
import com.calvitra.enums.Roles;
import com.calvitra.license.entity.CloudLicense;
import com.calvitra.license.entity.LicenseType;
import com.calvitra.usermanagement.UserManagementException;
import com.calvitra.usermanagement.Workspace;
import com.calvitra.utils.CommonUtils;

import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.exception.DataAccessException;
import org.jooq.impl.DSL;
import org.postgresql.PGConnection;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

import static org.jooq.impl.DSL.lower;
import static org.jooq.impl.DSL.val;

@Slf4j
@Repository("SystemAdminWorkspaceRepository")
public class WorkspaceRepository {

    public static final String ERROR_GETTING_WORKSPACES = "Error getting workspaces";
    public static final String ERROR_GETTING_WORKSPACE = "Error getting workspace";
    public static final String WORKSPACE_NAME_TAKEN = "A workspace with this name already exists.";
    public static final String ERROR_RENAMING_WORKSPACE = "Error renaming workspace";
    public static final String ERROR_DELETING_WORKSPACE = "Error deleting workspace";
    public static final String ERROR_INSERTING_DEFAULT_SETTINGS = "Error inserting default settings";

    /**
     * Used only by the JDBC listing in getWorkspaceInfo(String); every other method goes through
     * dslContext.
     */
    private final DataSource publicDataSource;
    private final DSLContext dslContext;
    private final WorkspaceCurrencyRepository workspaceCurrencyRepository;

    @Autowired
    public WorkspaceRepository(DataSource publicDataSource,
                               final DSLContext dslContext,
                               final WorkspaceCurrencyRepository workspaceCurrencyRepository) {
        this.publicDataSource = publicDataSource;
        this.dslContext = dslContext;
        this.workspaceCurrencyRepository = workspaceCurrencyRepository;
    }

    /**
     * Reads the whole info view with no filter; any failure is logged and replaced by
     * ERROR_GETTING_WORKSPACES.
     */
    public List<WorkspaceInfoRecord> getWorkspaceInfoRecords() throws SQLException {
        try {
            return dslContext.selectFrom(WorkspaceInfo.WORKSPACE_INFO)
                    .fetch()
                    .into(WorkspaceInfoRecord.class);
        }
        catch (Exception e) {
            log.error(CommonUtils.getStackTrace(e));
            throw new SQLException(ERROR_GETTING_WORKSPACES);
        }
    }

    /**
     * Filters the info view by workspace id and returns every matching row, or an empty list when
     * none match.
     */
    public List<WorkspaceInfoRecord> getWorkspaceInfo(int workspaceId) throws SQLException {
        try {
            return dslContext.selectFrom(WorkspaceInfo.WORKSPACE_INFO)
                    .where(WorkspaceInfo.WORKSPACE_INFO.WORKSPACE_ID.eq(workspaceId))
                    .fetch()
                    .into(WorkspaceInfoRecord.class);
        }
        catch (Exception e) {
            log.error(CommonUtils.getStackTrace(e));
            throw new SQLException(ERROR_GETTING_WORKSPACES);
        }
    }

    /**
     * An unknown id leaves the list empty, so get(0) throws and the catch reports
     * ERROR_GETTING_WORKSPACE, exactly as it would for a database failure.
     */
    public Workspace getWorkspace(int workspaceId) throws SQLException {
        try {
            List<Workspace> workspaces = dslContext.selectFrom(Workspaces.WORKSPACES)
                    .where(Workspaces.WORKSPACES.ID.eq(workspaceId))
                    .fetch()
                    .into(Workspace.class);
            return workspaces.get(0);
        }
        catch (Exception e) {
            log.error(CommonUtils.getStackTrace(e));
            throw new SQLException(ERROR_GETTING_WORKSPACE);
        }
    }

    /**
     * The pre-check excludes this workspace, so a change of case only, for example Sales to SALES,
     * passes; an id that matches nothing updates zero rows without error.
     */
    public void renameWorkspace(int workspaceId, String newName) throws SQLException, ValidateException {
        if (isNameTakenByAnotherWorkspace(workspaceId, newName)) {
            throw new ValidateException(WORKSPACE_NAME_TAKEN);
        }

        try {
            dslContext.update(Workspaces.WORKSPACES)
                .set(Workspaces.WORKSPACES.WORKSPACE_NAME, newName)
                .where(Workspaces.WORKSPACES.ID.eq(workspaceId))
                .execute();
        }
        catch (Exception e) {
            // A name taken between the pre-check and this update is caught here by the unique
            // index and reported as a name clash rather than as a SQL error.
            if (WorkspaceNameIndex.isViolatedBy(e)) {
                throw new ValidateException(WORKSPACE_NAME_TAKEN);
            }
            log.error(CommonUtils.getStackTrace(e));
            throw new SQLException(ERROR_RENAMING_WORKSPACE);
        }
    }

    /**
     * Excluding workspaceId keeps a workspace's own current name from counting as taken.
     */
    private boolean isNameTakenByAnotherWorkspace(int workspaceId, String name) throws SQLException {
        try {
            return dslContext.fetchExists(Workspaces.WORKSPACES,
                    hasSameNameIgnoringCase(name).and(Workspaces.WORKSPACES.ID.ne(workspaceId)));
        }
        catch (Exception e) {
            log.error(CommonUtils.getStackTrace(e));
            throw new SQLException(ERROR_RENAMING_WORKSPACE);
        }
    }

    /**
     * A null notes value clears the column; an unknown id updates nothing and raises no error.
     */
    public void updateNotes(int workspaceId, String notes) throws SQLException {
        try {
            dslContext.update(Workspaces.WORKSPACES)
                    .set(Workspaces.WORKSPACES.NOTES, notes)
                    .where(Workspaces.WORKSPACES.ID.eq(workspaceId))
                    .execute();
        }
        catch (Exception e) {
            log.error(CommonUtils.getStackTrace(e));
            throw new SQLException(ERROR_RENAMING_WORKSPACE);
        }
    }

    /**
     * Deletion is left to the database function delete_workspace, with the id bound as a
     * parameter; failures are not logged, and the message carries the id, for example Error
     * deleting workspace 42.
     */
    public void deleteWorkspace(int workspaceId) throws SQLException {
        try {
            dslContext.execute("select delete_workspace(?)",
                    workspaceId);
        }
        catch (Exception e) {
            throw new SQLException(ERROR_DELETING_WORKSPACE + " " + workspaceId);
        }
    }

    /**
     * The match ignores case, so Acme matches an existing ACME.
     */
    public boolean doesWorkspaceExist(String workspaceName) throws SQLException {
        try {
            return dslContext.fetchExists(Workspaces.WORKSPACES,
                    hasSameNameIgnoringCase(workspaceName));
        }
        catch (Exception e) {
            log.error(CommonUtils.getStackTrace(e));
            throw new SQLException(ERROR_RENAMING_WORKSPACE);
        }
    }

    /**
     * Matches the exact name vttemplates with a case-sensitive eq. No row makes fetchOne return
     * null and into throw, and two rows make fetchOne throw; both end as SQLException.
     */
    public int getDefaultWorkspaceId() throws SQLException {
        try {
            return dslContext.select(Workspaces.WORKSPACES.ID)
                    .from(Workspaces.WORKSPACES)
                    .where(Workspaces.WORKSPACES.WORKSPACE_NAME.eq("vttemplates"))
                    .fetchOne()
                    .into(Integer.class);
        }
        catch (Exception e) {
            log.error(CommonUtils.getStackTrace(e));
            throw new SQLException(ERROR_RENAMING_WORKSPACE);
        }

    }

    public void insertDefaultDocSetSettings(int dictionaryId, int workspaceId) throws SQLException {
        // Both ids are ints, so concatenation only ever inserts digits; with dictionaryId 7 the
        // stored XML holds <Dictionary Id="7"/>.
        String settings = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><DefaultSettings><DictionarySettings><Dictionary Id=\"" + dictionaryId + "\"/></DictionarySettings></DefaultSettings>";
        String query = "update workspaces set " + "default_docset_settings='" + settings + "'" + "where id=" + workspaceId;
        try {
            dslContext.execute(query);
        }
        catch (Exception e) {
            log.error(CommonUtils.getStackTrace(e));
            throw new SQLException(ERROR_INSERTING_DEFAULT_SETTINGS);
        }
    }

    /**
     * Lists every workspace with its user counts, license and selected props. With a non-empty
     * file name the query's result is written to that file as CSV with a header instead, and the
     * returned list is empty; otherwise the query just gets a terminating semicolon.
     */
    public List<Workspace> getWorkspaceInfo(String outputFileName) throws UserManagementException {
        List<Workspace> workspaces = new ArrayList<>();

        // The result columns are read by position below: 1 name, 2 joined users, 3 users holding
        // the 'user' role, 4 date_modified, 5 last_sign_in, 6 to 9 license id, seats, type and
        // expiry, 10 id, 11 notes, 12 to 14 props. Left joins keep workspaces that have no users
        // or no license, and count(u.user_name) skips nulls, so those show 0 users. A workspace
        // with two license rows appears once per license.
        String query = "SELECT w.workspace_name, count(u.user_name) AS numUsers, (select count(*) FROM ((users AS ux INNER JOIN workspace_users AS wux ON (ux.user_name = wux.user_name) INNER JOIN user_roles as ur ON (wux.id = ur.workspace_user_id))) WHERE wux.workspace_id = w.id and ur.role_id = (select role_id from roles where role_name = 'user')) as activeUsers,"
                + "w.date_modified as created_date, w.last_sign_in, "
                + "al.id, al.number_users, al.license_type, al.expiry_date, w.id, w.notes, "
                + "(select prop_value FROM workspace_props wp where wp.workspace_id = w.id and prop_name = 'anonymize_users') as anonymizeUsers, "
                + "(select prop_value FROM workspace_props wp where wp.workspace_id = w.id and prop_name = 'password_expiry_period') as passwordExpiryPeriod, "
                + "(select prop_value FROM workspace_props wp where wp.workspace_id = w.id and prop_name = 'reserved_licenses') as reservedLicenses "
                + "FROM ((workspaces AS w left outer join workspace_users as wu on (w.id = wu.workspace_id)) LEFT OUTER JOIN users as u on "
                + "wu.user_name = u.user_name) "
                + "LEFT OUTER JOIN cloud_licenses AS al on "
                + "(w.id = al.workspace_id) GROUP BY w.id, w.workspace_name, w.date_modified, w.last_sign_in, al.id, al.number_users, al.license_type, al.expiry_date, w.notes ORDER BY w.workspace_name ASC";
        // \copy is a psql command that the server rejects: COPY ... TO STDOUT sends the same CSV
        // through the driver's copy API, and it is written to the file here.
        if (outputFileName != null && !outputFileName.isEmpty()) {
            try (Connection con = publicDataSource.getConnection();
                 Writer out = Files.newBufferedWriter(Path.of(outputFileName))) {
                con.unwrap(PGConnection.class).getCopyAPI().copyOut("COPY (" + query + ") TO STDOUT DELIMITER ',' CSV HEADER", out);
                return workspaces;
            }
            catch (Exception e) {
                throw new UserManagementException("Error retrieving workspace list" + e.getMessage());
            }
        }
        else query += ";";
        // Try-with-resources closes the result set, the statement and the connection in reverse
        // order, even when the mapping throws.
        try (Connection con = publicDataSource.getConnection();
             Statement stmt = con.createStatement();
             ResultSet rs = stmt.executeQuery(query)) {

            while (rs.next()) {
                CloudWorkspace workspace = new CloudWorkspace();
                workspace.setWorkspaceName(rs.getString(1));
                workspace.setNumUsers(rs.getInt(2));
                workspace.setNumActiveUsers(rs.getInt(3));
                // A workspace counts as active as soon as one user holds the 'user' role in it.
                workspace.setActive(workspace.getNumActiveUsers() > 0);
                // Dates are stored as epoch milliseconds; SQL NULL leaves the field unset.
                if(rs.getDate(4) != null)
                    workspace.setDateModified(rs.getDate(4).getTime());
                if(rs.getDate(5) != null)
                    workspace.setLastSignInTime(rs.getDate(5).getTime());
                // A null license id means the left join found no license, so no CloudLicense is
                // attached.
                if(rs.getObject(6) != null) {
                    CloudLicense cloudLicense = new CloudLicense();
                    cloudLicense.setNumberOfUsers((short)rs.getInt(7));
                    cloudLicense.setLicenseType(LicenseType.fromLicenseTypeName(rs.getString(8)));
                    if(rs.getDate(9) != null)
                        cloudLicense.setExpiryDate(rs.getDate(9).toLocalDate());
                    workspace.setCloudLicense(cloudLicense);
                }
                workspace.setWorkspaceId(rs.getInt(10));
                workspace.setWorkspaceNotes(rs.getString(11));
                // A missing prop comes back as SQL NULL, which getBoolean reads as false and
                // getInt reads as 0.
                workspace.setAnonymizeUsers(rs.getBoolean(12));
                workspace.setPasswordExpiryPeriod(rs.getString(13));
                workspace.setReservedLicenses(rs.getInt(14));

                workspaces.add(workspace);
            }
            return workspaces;
        }
        catch (Exception e) {
            // Any failure becomes a UserManagementException whose message is the fixed text
            // followed directly by the cause's message.
            throw new UserManagementException("Error retrieving workspace list" + e.getMessage());
        }
    }

    /**
     * Returns the workspaces where the user holds the user or user-admin role. Names are compared
     * lowercased on both sides, so Bob matches bob; a null username throws inside the try and
     * becomes SQLException.
     */
    public List<WorkspacesRecord> getUserWorkspaces(String username) throws SQLException {
        try {
            return dslContext.selectFrom(Workspaces.WORKSPACES)
                    .where(Workspaces.WORKSPACES.ID.in
                            (dslContext.select(WorkspaceUsers.WORKSPACE_USERS.WORKSPACE_ID)
                                    .from(WorkspaceUsers.WORKSPACE_USERS.join(UserRoles.USER_ROLES)
                                            .on(UserRoles.USER_ROLES.WORKSPACE_USER_ID.eq(WorkspaceUsers.WORKSPACE_USERS.ID)))
                                    .join(com.calvitra.documentstore.db.tables.Roles.ROLES)
                                    .on(com.calvitra.documentstore.db.tables.Roles.ROLES.ROLE_ID.eq(UserRoles.USER_ROLES.ROLE_ID))
                                    .where(DSL.lower(WorkspaceUsers.WORKSPACE_USERS.USER_NAME).eq(username.toLowerCase()))
                                    .and(com.calvitra.documentstore.db.tables.Roles.ROLES.ROLE_NAME.in(Roles.UserRoles.USER.getRoleName(), Roles.UserRoles.USER_ADMIN.getRoleName()))))
                    .fetch()
                    .into(WorkspacesRecord.class);
        }
        catch (Exception e) {
            log.error(CommonUtils.getStackTrace(e));
            throw new SQLException(ERROR_GETTING_WORKSPACES);
        }
    }

    /**
     * The name pre-check sits outside any try, so its DataAccessException reaches the caller
     * unwrapped; currency defaults are seeded only after the clone yields a non-zero id.
     */
    public int cloneWorkspaceFromCurrentTemplate(String workspaceName) throws ValidateException {
        if (dslContext.fetchExists(Workspaces.WORKSPACES, hasSameNameIgnoringCase(workspaceName))) {
            throw new ValidateException(WORKSPACE_NAME_TAKEN);
        }

        int workspaceId = cloneUnlessNameTaken(workspaceName);
        // An id of 0 from the routine is treated like a name clash.
        if (workspaceId == 0) {
            throw new ValidateException(WORKSPACE_NAME_TAKEN);
        }
        workspaceCurrencyRepository.seedDefaults(workspaceId);
        return workspaceId;
    }

    // The existence check above can miss a name taken concurrently;
    // a violation of the name index is then reported as a ValidateException.
    private int cloneUnlessNameTaken(String workspaceName) throws ValidateException {
        try {
            return Routines.cloneWorkspaceFromCurrentTemplate(dslContext.configuration(), workspaceName);
        }
        catch (DataAccessException e) {
            if (WorkspaceNameIndex.isViolatedBy(e)) {
                throw new ValidateException(WORKSPACE_NAME_TAKEN);
            }
            // Any other database error is rethrown unchanged.
            throw e;
        }
    }

    // Workspace names are compared case-insensitively, matching the database's unique index.
    private static Condition hasSameNameIgnoringCase(String workspaceName) {
        // val binds the name as a parameter, and lower is applied to both sides.
        return lower(Workspaces.WORKSPACES.WORKSPACE_NAME).eq(lower(val(workspaceName)));
    }

    /**
     * There is no catch here, so database errors reach callers as jOOQ exceptions rather than
     * SQLException.
     */
    public List<WorkspacesRecord> findAll() {
        return dslContext.selectFrom(Workspaces.WORKSPACES)
                .fetch()
                .into(WorkspacesRecord.class);
    }
}
