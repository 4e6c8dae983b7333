/*
 * Reads and writes per-workspace-user role assignments in the user_roles table, which links a
 * workspace user id to role ids from the roles table. Assignment goes through a chain of
 * setUserRolesForWorkspaceUserId overloads. Each shorter form fills the newer flags with false,
 * and the chain ends in the 18-flag form. That form turns the flags into a quoted list of role
 * names and inserts one row per matching roles entry. Reads join user_roles to roles and map the
 * names back to UserRoles values. Every database failure is logged with its stack trace and
 * rethrown as an SQLException with a fixed message, so callers never receive the original cause.
 */
package com.calvitra.repository;

import com.calvitra.enums.Roles.UserRoles;
import com.calvitra.security.LicensedRolePolicy;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.jooq.DSLContext;
import org.jooq.Record1;
import org.jooq.Result;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

import static com.calvitra.documentstore.db.tables.Roles.ROLES;
import static com.calvitra.documentstore.db.tables.UserRoles.USER_ROLES;
import static com.calvitra.documentstore.db.tables.WorkspaceUsers.WORKSPACE_USERS;
import static com.calvitra.utils.CommonUtils.getStackTrace;

@Repository
@Slf4j
public class UserRolesRepository {
    /**
     * Message shared by the insert in the 18-flag setter and by the read in
     * getUserRolesForWorkspaceUserId.
     */
    private static final String ERROR_SETTING_ROLE = "Error setting new roles for user in workspace";
    private final DSLContext dslContext;

    @Autowired
    public UserRolesRepository(DSLContext dslContext) {
        this.dslContext = dslContext;
    }

    /**
     * Deletes every role row of one workspace user; an id with no rows deletes nothing and does
     * not fail.
     */
    public void deleteRolesForUserInWorkspace(int workspaceUserId) throws SQLException {
        try {
            dslContext
                    .deleteFrom(USER_ROLES)
                    .where(USER_ROLES.WORKSPACE_USER_ID.eq(workspaceUserId))
                    .execute();

        } catch (Exception e) {
            log.error(getStackTrace(e));

            throw new SQLException("Error deleting user roles in workspace");
        }
    }

    /**
     * Removes the user's roles in every workspace at once: the subquery collects all workspace
     * user ids whose user name equals username, and rows for any of them are deleted. A name with
     * no workspace users matches nothing.
     */
    public void removeAllRolesForUser(String username) throws SQLException {

        try {

            dslContext
            .deleteFrom(USER_ROLES)
                    .where(USER_ROLES.WORKSPACE_USER_ID.in(
                            dslContext.select(WORKSPACE_USERS.ID)
                                    .from(WORKSPACE_USERS)
                                    .where(WORKSPACE_USERS.USER_NAME.eq(username))
                                    ))
                    .execute();

        } catch (Exception e) {
            log.error(getStackTrace(e));

            throw new SQLException("Error deleting user roles in workspace");
        }

    }

    /**
     * The overloads are positional and differ only in arity, so a flag's meaning depends on its
     * position. This 10-flag form forwards to the 13-flag form with archive statuses, custom
     * fields and shredding templates all false.
     */
    public void setUserRolesForWorkspaceUserId(
            int workspaceUserId,
            boolean isUserAdmin,
            boolean isActive,
            boolean isReadabilitySettings,
            boolean isAcronymSettings,
            boolean isDiscoverySettings,
            boolean isExcelOutputs,
            boolean isDictionaries,
            boolean isProposalStages,
            boolean isDocStyleTemplates,
            boolean isEditCurrencies
    ) throws SQLException {

        setUserRolesForWorkspaceUserId(workspaceUserId, isUserAdmin, isActive, isReadabilitySettings, isAcronymSettings, isDiscoverySettings, isExcelOutputs, isDictionaries, isProposalStages, isDocStyleTemplates, isEditCurrencies, false, false, false);
    }

    /**
     * An 11-flag form that forwards to the 13-flag form with edit custom fields and shredding
     * templates false.
     */
    public void setUserRolesForWorkspaceUserId(
            int workspaceUserId,
            boolean isUserAdmin,
            boolean isActive,
            boolean isReadabilitySettings,
            boolean isAcronymSettings,
            boolean isDiscoverySettings,
            boolean isExcelOutputs,
            boolean isDictionaries,
            boolean isProposalStages,
            boolean isDocStyleTemplates,
            boolean isEditCurrencies,
            boolean isArchiveStatuses
    ) throws SQLException {

        setUserRolesForWorkspaceUserId(workspaceUserId, isUserAdmin, isActive, isReadabilitySettings, isAcronymSettings, isDiscoverySettings, isExcelOutputs, isDictionaries, isProposalStages, isDocStyleTemplates, isEditCurrencies, isArchiveStatuses, false, false);
    }

    /**
     * Here shredding templates is the 12th flag, while in the 13-flag form below it is the 13th
     * and edit custom fields comes 12th. This form forwards to the full form with custom fields
     * and the five newest flags false.
     */
    public void setUserRolesForWorkspaceUserId(
            int workspaceUserId,
            boolean isUserAdmin,
            boolean isActive,
            boolean isReadabilitySettings,
            boolean isAcronymSettings,
            boolean isDiscoverySettings,
            boolean isExcelOutputs,
            boolean isDictionaries,
            boolean isProposalStages,
            boolean isDocStyleTemplates,
            boolean isEditCurrencies,
            boolean isArchiveStatuses,
            boolean isShreddingTemplates
    ) throws SQLException {

        setUserRolesForWorkspaceUserId(workspaceUserId, isUserAdmin, isActive, isReadabilitySettings, isAcronymSettings, isDiscoverySettings, isExcelOutputs, isDictionaries, isProposalStages, isDocStyleTemplates, isEditCurrencies, isArchiveStatuses, false, isShreddingTemplates, false, false, false, false, false);
    }

    /**
     * A 13-flag form that forwards to the full form with custom categories, style guides,
     * watchword lists, hyphenation lists and proposal outlines false.
     */
    public void setUserRolesForWorkspaceUserId(
            int workspaceUserId,
            boolean isUserAdmin,
            boolean isActive,
            boolean isReadabilitySettings,
            boolean isAcronymSettings,
            boolean isDiscoverySettings,
            boolean isExcelOutputs,
            boolean isDictionaries,
            boolean isProposalStages,
            boolean isDocStyleTemplates,
            boolean isEditCurrencies,
            boolean isArchiveStatuses,
            boolean isEditCustomFields,
            boolean isShreddingTemplates
    ) throws SQLException {

        setUserRolesForWorkspaceUserId(workspaceUserId, isUserAdmin, isActive, isReadabilitySettings, isAcronymSettings, isDiscoverySettings, isExcelOutputs, isDictionaries, isProposalStages, isDocStyleTemplates, isEditCurrencies, isArchiveStatuses, isEditCustomFields, isShreddingTemplates, false, false, false, false, false);
    }

    public void setUserRolesForWorkspaceUserId(
            int workspaceUserId,
            boolean isUserAdmin,
            boolean isActive,
            boolean isReadabilitySettings,
            boolean isAcronymSettings,
            boolean isDiscoverySettings,
            boolean isExcelOutputs,
            boolean isDictionaries,
            boolean isProposalStages,
            boolean isDocStyleTemplates,
            boolean isEditCurrencies,
            boolean isArchiveStatuses,
            boolean isEditCustomFields,
            boolean isShreddingTemplates,
            boolean isCustomCategories,
            boolean isStyleGuides,
            boolean isWatchwordLists,
            boolean isHyphenationLists,
            boolean isProposalOutlines
    ) throws SQLException {

        try {

            // The inactive case is decided inside formatRolesForQuery, not here.
            String newRoles = formatRolesForQuery(
                    isUserAdmin, isActive, isReadabilitySettings, isAcronymSettings, isDiscoverySettings,
                    isExcelOutputs, isDictionaries, isProposalStages, isDocStyleTemplates, isEditCurrencies,
                    isArchiveStatuses, isEditCustomFields, isShreddingTemplates, isCustomCategories,
                    isStyleGuides, isWatchwordLists, isHyphenationLists, isProposalOutlines);

            // One INSERT ... SELECT adds a row for each roles entry whose name is in the list, so
            // a name with no roles row is skipped without error. Only the workspace user id is a
            // bind parameter; the role list is part of the SQL text. Nothing is deleted first, so
            // rows already stored for this workspace user stay.
            String sql = "insert into user_roles (WORKSPACE_USER_ID, role_id) " +
                    "select ?, r.role_id  from roles r where role_name in (" + newRoles + ")";

            // The single ? placeholder is bound to workspaceUserId.
            dslContext.execute(sql, workspaceUserId);

        } catch (Exception e) {

            log.error(getStackTrace(e));

            throw new SQLException(ERROR_SETTING_ROLE);
        }

    }

    public List<UserRoles> getUserRolesForWorkspaceUserId(int workspaceUserId) throws SQLException {

        try {

            // This is an inner join, so a user_roles row whose role_id has no roles entry is left
            // out.
            Result<Record1<String>> userRoles = dslContext
                    .select(ROLES.ROLE_NAME)
                    .from(USER_ROLES
                            .join(ROLES)
                            .on(ROLES.ROLE_ID.eq(USER_ROLES.ROLE_ID))
                    )
                    .where(USER_ROLES.WORKSPACE_USER_ID.eq(workspaceUserId))
                    .fetch();

            // Names that findRoleByName maps to null are dropped. toList() gives an unmodifiable
            // list, which is empty when the user has no roles.
            return userRoles.stream()
                    .map(rec -> UserRoles.findRoleByName(rec.getValue(ROLES.ROLE_NAME)))
                    .filter(Objects::nonNull)
                    .toList();

        } catch (Exception e) {

            log.error(getStackTrace(e));

            throw new SQLException(ERROR_SETTING_ROLE);
        }
    }

    public List<UserRoles> getEffectiveUserRolesForWorkspaceUserId(int workspaceUserId) throws SQLException {
        // The same stored roles are passed through LicensedRolePolicy.effectiveRoles, and a
        // failure in the read surfaces as its SQLException.
        return LicensedRolePolicy.effectiveRoles(getUserRolesForWorkspaceUserId(workspaceUserId));
    }

    /**
     * Turns the flags into a comma-separated list of single-quoted role names for the IN clause.
     * The order follows the if-blocks below and has no effect on the insert. For example, isActive
     * and isDictionaries true with the rest false gives the quoted string form of UserRoles.USER,
     * a comma, then the quoted string form of UserRoles.DICTIONARY.
     */
    private String formatRolesForQuery(
            boolean isUserAdmin,
            boolean isActive,
            boolean isReadabilitySettings,
            boolean isAcronymSettings,
            boolean isDiscoverySettings,
            boolean isExcelOutputs,
            boolean isDictionaries,
            boolean isProposalStages,
            boolean isDocStyleTemplates,
            boolean isEditCurrencies,
            boolean isArchiveStatuses,
            boolean isEditCustomFields,
            boolean isShreddingTemplates,
            boolean isCustomCategories,
            boolean isStyleGuides,
            boolean isWatchwordLists,
            boolean isHyphenationLists,
            boolean isProposalOutlines
    ) {

        // An inactive user gets no USER role and no feature roles, whatever the other flags say;
        // only USER_ADMIN survives. Without the admin flag, a quoted empty literal is returned so
        // the IN clause still has one entry and stays valid SQL.
        if (!isActive) {
            return isUserAdmin ? "'" + UserRoles.USER_ADMIN + "'" : "''";
        } else if (!isUserAdmin &&
                !isActive &&
                !isReadabilitySettings &&
                !isAcronymSettings &&
                !isDiscoverySettings &&
                !isExcelOutputs &&
                !isDictionaries &&
                !isProposalStages &&
                !isDocStyleTemplates &&
                !isEditCurrencies &&
                !isArchiveStatuses &&
                !isEditCustomFields &&
                !isShreddingTemplates &&
                !isCustomCategories &&
                !isStyleGuides &&
                !isWatchwordLists &&
                !isHyphenationLists &&
                !isProposalOutlines) {
            return "''";
        }

        List<String> roles = new ArrayList<>();
        // Being active is what grants the base USER role.
        if (isActive)
            roles.add("'" + UserRoles.USER + "'");

        if (isUserAdmin)
            roles.add("'" + UserRoles.USER_ADMIN + "'");

        if (isReadabilitySettings)
            roles.add("'" + UserRoles.READABILITY_SETTINGS + "'");

        if (isAcronymSettings)
            roles.add("'" + UserRoles.ACRONYM_SETTINGS + "'");

        if (isDiscoverySettings)
            roles.add("'" + UserRoles.DISCOVERY_SETTINGS + "'");

        if (isExcelOutputs)
            roles.add("'" + UserRoles.EXCEL_OUTPUTS + "'");

        if (isDictionaries)
            roles.add("'" + UserRoles.DICTIONARY + "'");

        if (isProposalStages)
            roles.add("'" + UserRoles.PROPOSAL_STAGES + "'");

        if (isDocStyleTemplates)
            roles.add("'" + UserRoles.DOC_STYLE_TEMPLATES + "'");

        if (isEditCurrencies)
            roles.add("'" + UserRoles.EDIT_CURRENCIES + "'");

        if (isArchiveStatuses)
            roles.add("'" + UserRoles.ARCHIVE_STATUSES + "'");

        if (isEditCustomFields)
            roles.add("'" + UserRoles.EDIT_CUSTOM_FIELDS + "'");

        if (isShreddingTemplates)
            roles.add("'" + UserRoles.SHREDDING_TEMPLATES + "'");

        if (isCustomCategories)
            roles.add("'" + UserRoles.CUSTOM_CATEGORIES + "'");

        if (isStyleGuides)
            roles.add("'" + UserRoles.STYLE_GUIDES + "'");

        if (isWatchwordLists)
            roles.add("'" + UserRoles.WATCHWORD_LISTS + "'");

        if (isHyphenationLists)
            roles.add("'" + UserRoles.HYPHENATION_LISTS + "'");

        // The flag and enum names differ here, as they do for dictionaries above: proposal
        // outlines maps to EDIT_PROPOSAL_OUTLINE.
        if (isProposalOutlines)
            roles.add("'" + UserRoles.EDIT_PROPOSAL_OUTLINE + "'");

        // This is reached only with isActive true, so the result always holds at least USER's
        // entry and is never empty.
        return String.join(",", roles);
    }

}
