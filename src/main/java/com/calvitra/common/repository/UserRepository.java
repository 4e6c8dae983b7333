/*
 * Reads and updates rows of USERS, plus WORKSPACES for sign-in dates, keyed by user name, which
 * every method matches case-insensitively through equalIgnoreCase or by lowercasing both sides.
 * Each method runs its own jOOQ statements. A failure is rethrown as a SQLException with a fixed
 * message and no cause attached, and most methods log the stack trace first. Single-value getters
 * use fetchOne, so an unknown user produces a NullPointerException that becomes that SQLException.
 * The exceptions are the sign-in-time and autosave getters, which turn it into a default value.
 * Only updatePassword hashes a password here.
 */
package com.calvitra.common.repository;

import static com.calvitra.documentstore.db.tables.Users.USERS;
import static com.calvitra.documentstore.db.tables.Workspaces.WORKSPACES;
import static com.calvitra.utils.CommonUtils.getStackTrace;
import static org.jooq.impl.DSL.lower;

import com.calvitra.common.service.EncryptionService;
import com.calvitra.documentstore.db.tables.records.UsersRecord;
import com.calvitra.usermanagement.User;

import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.jooq.DSLContext;
import org.jooq.Record2;
import org.jooq.impl.DSL;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository("CommonUserRepository")
@Slf4j
public class UserRepository {

    /**
     * Message texts for the SQLExceptions thrown by doesUserExist, deleteUser, updatePassword and
     * updateUser; the other methods build their messages inline.
     */
    public static final String ERROR_DOES_USER_EXIST = "Error checking if user exists";
    public static final String ERROR_DELETING_USER = "Error Deleting user from database: ";
    public static final String ERROR_UPDATING_PASSWORD = "Error changing users password: ";
    public static final String ERROR_UPDATING_USER = "Error Updating user in DB: ";

    private final DSLContext dslContext;
    /**
     * Used only by updatePassword, to BCrypt-hash the new password before it is stored.
     */
    private final EncryptionService encryptionService;

    @Autowired
    public UserRepository(DSLContext dslContext, EncryptionService encryptionService) {
        this.dslContext = dslContext;
        this.encryptionService = encryptionService;
    }

    /**
     * Returns every user whose name matches any entry while ignoring case. For example, ["Alice",
     * "BOB"] is lowercased to ["alice", "bob"] and compared with lower(USER_NAME). Names with no
     * match are simply missing from the result, and repeated input names do not repeat rows.
     */
    public List<UsersRecord> getUsersFromUsernames(List<String> usernames) throws SQLException {
        List<UsersRecord> users = new ArrayList<>();
        // Null or empty input returns a new empty list without querying the database.
        if (CollectionUtils.isEmpty(usernames)) {
            return users;
        }
        List<String> usernamesLower = usernames.stream()
                .map(String::toLowerCase)
                .collect(Collectors.toList());
        try {
            users = dslContext
                    .selectFrom(USERS)
                    .where(lower(USERS.USER_NAME).in(usernamesLower))
                    .fetch()
                    .into(UsersRecord.class);
        } catch (Exception e) {
            log.error(getStackTrace(e));
            throw new SQLException("Error getting users from usernames");
        }
        return users;
    }

    /**
     * Returns the stored spelling of a name that matches while ignoring case. When no row matches,
     * fetchOne returns null and the resulting NullPointerException becomes the SQLException, which
     * this method throws without logging.
     */
    public String getUsernameWithCorrectCase(String username) throws SQLException {
        try {
            return dslContext
                    .select(USERS.USER_NAME)
                    .from(USERS)
                    .where(
                            USERS.USER_NAME.equalIgnoreCase(username))
                    .fetchOne()
                    .into(String.class);
        } catch (Exception e) {
            throw new SQLException("Error getting username in correct case");
        }
    }

    /**
     * fetchExists lets the database answer with an EXISTS check instead of loading the row. A null
     * username fails at toLowerCase and is reported as ERROR_DOES_USER_EXIST.
     */
    public boolean doesUserExist(String username) throws SQLException {
        try {
            return dslContext.fetchExists(
                    dslContext.selectFrom(USERS)
                            .where(USERS.USER_NAME.equalIgnoreCase(username.toLowerCase()))
            );
        } catch (Exception e) {
            log.error(getStackTrace(e));
            throw new SQLException(ERROR_DOES_USER_EXIST);
        }
    }

    /**
     * Deleting an unknown user matches no rows and finishes without error.
     */
    public void deleteUser(String userName) throws SQLException {
        try {
            dslContext.deleteFrom(USERS)
                    .where(USERS.USER_NAME.equalIgnoreCase(userName))
                    .execute();
        } catch (Exception e) {
            log.error(getStackTrace(e));
            throw new SQLException(ERROR_DELETING_USER);
        }
    }

    public void createUser(User user, boolean oneTimePassword) throws SQLException {
        try {
            // Today's date from the JVM clock and default zone, converted through java.sql.Date to
            // a LocalDate. The update methods instead use the database's current date.
            java.sql.Date sqlDate = new java.sql.Date(new java.util.Date().getTime());
            // The password is stored exactly as User.getPassword returns it; unlike
            // updatePassword, this method does no hashing.
            dslContext.insertInto(USERS, USERS.USER_NAME, USERS.USER_PASS, USERS.FIRST_NAME,
                    USERS.LAST_NAME, USERS.DATE_MODIFIED,
                    USERS.ONE_TIME_PASSWORD)
                    .values(user.getUserName(), user.getPassword(), user.getFirstName(),
                            user.getLastName(),
                            sqlDate.toLocalDate(), oneTimePassword).execute();
        } catch (Exception e) {
            log.error(getStackTrace(e));
            throw new SQLException("Error creating user");
        }
    }

    /**
     * Returns a two-element array, first name then last name. Either element is null when its
     * column is null, while an unknown user makes row null and ends in the SQLException.
     */
    public String[] getFirstAndLastName(String username) throws SQLException {
        try {
            Record2<String, String> row = dslContext
                    .select(USERS.FIRST_NAME, USERS.LAST_NAME)
                    .from(USERS)
                    .where(USERS.USER_NAME.equalIgnoreCase(username))
                    .fetchOne();
            return new String[]{row.get(USERS.FIRST_NAME), row.get(USERS.LAST_NAME)};
        } catch (Exception e) {
            log.error(getStackTrace(e));
            throw new SQLException("Error getting user first and last name");
        }
    }

    public void updatePassword(String userName, String password) throws SQLException {
        // Hashing runs before the try, so an exception from the hashing call is not wrapped as
        // ERROR_UPDATING_PASSWORD.
        password = encryptionService.encryptPasswordBCrypt(password);
        try {
            // Clearing ONE_TIME_PASSWORD means a user created with a one-time password leaves that
            // state on the first change. Both date columns take the database's current date.
            dslContext.update(USERS)
                    .set(USERS.USER_PASS, password)
                    .set(USERS.DATE_MODIFIED, DSL.currentLocalDate())
                    .set(USERS.LAST_PASSWORD_CHANGE, DSL.currentLocalDate())
                    .set(USERS.ONE_TIME_PASSWORD, false)
                    .where(USERS.USER_NAME.equalIgnoreCase(userName))
                    .execute();
        } catch (Exception e) {
            log.error(getStackTrace(e));
            throw new SQLException(ERROR_UPDATING_PASSWORD);
        }
    }

    public void updateUser(String userName, String firstName, String lastName)
            throws SQLException {
        try {
            dslContext.update(USERS)
                    .set(USERS.FIRST_NAME, firstName)
                    .set(USERS.LAST_NAME, lastName)
                    .set(USERS.DATE_MODIFIED, DSL.currentLocalDate())
                    .where(USERS.USER_NAME.equalIgnoreCase(userName))
                    .execute();
        } catch (Exception e) {
            log.error(getStackTrace(e));
            throw new SQLException(ERROR_UPDATING_USER);
        }
    }

    /**
     * A null workspaceId clears the default. An unknown user updates no row and raises no error.
     */
    public void setDefaultWorkspace(Integer workspaceId, String username)
            throws SQLException {
        try {
            dslContext.update(USERS)
                    .set(USERS.DEFAULT_WORKSPACE, workspaceId)
                    .where(USERS.USER_NAME.equalIgnoreCase(username))
                    .execute();
        } catch (Exception e) {
            log.error(getStackTrace(e));
            throw new SQLException("Error setting default workspace");
        }
    }

    /**
     * Returns null when the user exists but has no default workspace; only an unknown user becomes
     * the SQLException.
     */
    public Integer getDefaultWorkspace(String username) throws SQLException {
        try {
            return dslContext
                    .select(USERS.DEFAULT_WORKSPACE)
                    .from(USERS)
                    .where(USERS.USER_NAME.equalIgnoreCase(username))
                    .fetchOne().into(Integer.class);
        } catch (Exception e) {
            log.error(getStackTrace(e));
            throw new SQLException("Error getting default workspace");
        }
    }

    public java.util.Date getLastPasswordChange(String username) throws SQLException {
        try {
            return dslContext
                    .select(USERS.LAST_PASSWORD_CHANGE)
                    .from(USERS)
                    .where(USERS.USER_NAME.equalIgnoreCase(username))
                    .fetchOne().into(java.util.Date.class);
        } catch (Exception e) {
            log.error(getStackTrace(e));
            throw new SQLException("Error getting last password change");
        }
    }

    /**
     * Returns the stored USER_PASS text as it is, with no comparison or decoding done here.
     */
    public String getUserPassword(String username) throws SQLException {
        try {
            return dslContext
                    .select(USERS.USER_PASS)
                    .from(USERS)
                    .where(USERS.USER_NAME.equalIgnoreCase(username))
                    .fetchOne()
                    .into(String.class);
        } catch (Exception e) {
            log.error(getStackTrace(e));
            throw new SQLException("Error getting user password");
        }
    }

    /**
     * A null ONE_TIME_PASSWORD fails when unboxed to boolean. That NullPointerException falls into
     * the generic catch and becomes a SQLException, not a default value.
     */
    public boolean isOneTimePass(String username) throws SQLException {
        try {
            return dslContext
                    .select(USERS.ONE_TIME_PASSWORD)
                    .from(USERS)
                    .where(USERS.USER_NAME.equalIgnoreCase(username))
                    .fetchOne()
                    .into(Boolean.class);
        } catch (Exception e) {
            log.error(getStackTrace(e));
            throw new SQLException("Error checking if it is one time pass");
        }
    }

    /**
     * Returns epoch milliseconds, or 0 when the user is unknown or has never signed in on the web.
     * Both cases end in a NullPointerException, on the missing record or on the null date, and the
     * first catch turns it into 0.
     */
    public long getWebLastSignInTime(String username) throws SQLException {
        try {
            java.util.Date date = dslContext
                    .select(USERS.WEB_LAST_SIGN_IN)
                    .from(USERS).where(USERS.USER_NAME.equalIgnoreCase(username))
                    .fetchOne()
                    .into(java.util.Date.class);
            return date.getTime();
        } catch (NullPointerException e) {
            return 0;
        } catch (Exception e) {
            log.error(getStackTrace(e));
            throw new SQLException("Error getting web last sign in time");
        }
    }

    /**
     * The preferences column must hold JSON object text. Anything JSONObject cannot parse, and an
     * unknown user, is reported as the SQLException.
     */
    public JSONObject getUserPreferences(String username) throws SQLException {
        try {
            String userPreferencesString = dslContext
                    .select(USERS.PREFERENCES).
                    from(USERS)
                    .where(USERS.USER_NAME.equalIgnoreCase(username))
                    .fetchOne().into(String.class);
            return new JSONObject(userPreferencesString);
        } catch (Exception e) {
            log.error(getStackTrace(e));
            throw new SQLException("Error getting user prefs");
        }
    }

    /**
     * Writes one LocalDate to the user's web sign-in column and to the workspace's LAST_SIGN_IN as
     * two separate statements. An unknown user or workspace id simply updates no row on that side.
     */
    public void setUserAndWorkspaceLastSignInTime(String username, int workspaceId)
            throws SQLException {
        try {
            LocalDate now = LocalDate.now();
            dslContext.update(USERS)
                    .set(USERS.WEB_LAST_SIGN_IN, now)
                    .where(lower(USERS.USER_NAME).eq(username.toLowerCase()))
                    .execute();
            // Runs only if the user update did not throw. If it fails itself, the SQLException is
            // raised after the user's date was already written by the previous statement.
            dslContext.update(WORKSPACES)
                    .set(WORKSPACES.LAST_SIGN_IN, now)
                    .where(WORKSPACES.ID.eq(workspaceId))
                    .execute();
        } catch (Exception e) {
            log.error(getStackTrace(e));
            throw new SQLException("Error updating last sign in value");
        }
    }

    public void setWebLastSignInTime(String username) throws SQLException {
        try {
            LocalDate now = LocalDate.now();
            dslContext.update(USERS)
                    .set(USERS.WEB_LAST_SIGN_IN, now)
                    .where(lower(USERS.USER_NAME).eq(username.toLowerCase()))
                    .execute();
        } catch (Exception e) {
            log.error(getStackTrace(e));
            throw new SQLException("Error updating web last sign in value");
        }
    }

    /**
     * Handles missing users and null dates the same way as getWebLastSignInTime, returning 0, but
     * reads ADDIN_LAST_SIGN_IN.
     */
    public long getAddinLastSignInTime(String username) throws SQLException {
        try {
            java.util.Date date = dslContext
                    .select(USERS.ADDIN_LAST_SIGN_IN)
                    .from(USERS).where(USERS.USER_NAME.equalIgnoreCase(username))
                    .fetchOne()
                    .into(java.util.Date.class);
            return date.getTime();
        } catch (NullPointerException e) {
            return 0;
        } catch (Exception e) {
            log.error(getStackTrace(e));
            throw new SQLException("Error getting addin last sign in time");
        }
    }

    /**
     * Like setWebLastSignInTime, stores the JVM's current LocalDate and silently updates nothing
     * for an unknown user.
     */
    public void setAddinLastSignInTime(String username) throws SQLException {
        try {
            LocalDate now = LocalDate.now();
            dslContext.update(USERS)
                    .set(USERS.ADDIN_LAST_SIGN_IN, now)
                    .where(lower(USERS.USER_NAME).eq(username.toLowerCase()))
                    .execute();
        } catch (Exception e) {
            log.error(getStackTrace(e));
            throw new SQLException("Error updating addin last sign in value");
        }
    }

    /**
     * Gets the addin autosave preference for the user. Defaults to true if null.
     */
    public boolean isAddinAutosaveEnabled(String username) throws SQLException {
        try {
            return dslContext
                    .select(USERS.ADDIN_AUTOSAVE_ENABLED)
                    .from(USERS)
                    .where(USERS.USER_NAME.equalIgnoreCase(username))
                    .fetchOne()
                    .into(Boolean.class);

        } catch (NullPointerException e) {
            // A null column yields a null Boolean whose unboxing throws, and an unknown user
            // throws at into. Both reach this catch and return true.
            return true;
        } catch (Exception e) {
            log.error(getStackTrace(e));
            throw new SQLException("Error getting addin autosave preference");
        }
    }

    /**
     * Writing false stores an explicit opt-out; writing true gives the same read result as the
     * null default in isAddinAutosaveEnabled.
     */
    public void setAddinAutosaveEnabled(String username, boolean enabled) throws SQLException {
        try {
            dslContext.update(USERS)
                    .set(USERS.ADDIN_AUTOSAVE_ENABLED, enabled)
                    .where(lower(USERS.USER_NAME).eq(username.toLowerCase()))
                    .execute();
        } catch (Exception e) {
            log.error(getStackTrace(e));
            throw new SQLException("Error updating addin autosave preference");
        }
    }

}
