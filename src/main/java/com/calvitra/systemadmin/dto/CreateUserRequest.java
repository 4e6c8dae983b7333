/*
 * Holds the input for creating a user without a workspace and turns it into a User through toUser.
 * Only the three name fields are validated. toUser starts from an empty User, copies the names and
 * password, then maps each true permission flag to exactly one role. Absent flags deserialize as
 * false, so they add nothing.
 */
package com.calvitra.systemadmin.dto;

import com.calvitra.enums.Roles;
import com.calvitra.usermanagement.User;

import jakarta.validation.constraints.NotEmpty;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CreateUserRequest {

    @NotEmpty(message = "The username cannot be empty")
    private String userName;
    @NotEmpty(message = "The firstname cannot be empty")
    private String firstName;
    @NotEmpty(message = "The lastname cannot be empty")
    private String lastName;
    /**
     * Not validated, so a request without a password passes validation and toUser copies a null
     * password.
     */
    private String password;
    private boolean systemAdmin;
    private boolean licensed;
    private boolean dictionariesAdmin;
    private boolean readabilitySettingsAdmin;
    private boolean acronymSettingsAdmin;
    private boolean discoverySettingsAdmin;
    private boolean excelOutputsAdmin;
    private boolean userAdmin;
    private boolean proposalStagesAdmin;
    private boolean docStyleTemplatesAdmin;
    private boolean editCurrenciesAdmin;
    private boolean archiveStatusesAdmin;
    private boolean editCustomFieldsAdmin;
    private boolean shreddingTemplatesAdmin;
    private boolean customCategoriesAdmin;
    private boolean styleGuidesAdmin;
    private boolean watchwordListsAdmin;
    private boolean hyphenationListsAdmin;
    private boolean proposalOutlinesAdmin;

    /**
     * Uses the no-arg constructor and setters, so, unlike the cloud request, no workspace is set
     * here.
     */
    public User toUser() {
        User user = new User();
        user.setUserName(userName);
        user.setFirstName(firstName);
        user.setLastName(lastName);
        user.setPassword(password);

        // Each true flag adds one role and each false flag is skipped, so the order only affects
        // the order of addRole calls. For example, licensed and userAdmin true with all else false
        // adds USER then USER_ADMIN. With every flag false, this method adds no roles at all.
        if (licensed) user.addRole(Roles.UserRoles.USER);
        if (dictionariesAdmin) user.addRole(Roles.UserRoles.DICTIONARY);
        if (readabilitySettingsAdmin) user.addRole(Roles.UserRoles.READABILITY_SETTINGS);
        if (acronymSettingsAdmin) user.addRole(Roles.UserRoles.ACRONYM_SETTINGS);
        if (discoverySettingsAdmin) user.addRole(Roles.UserRoles.DISCOVERY_SETTINGS);
        if (excelOutputsAdmin) user.addRole(Roles.UserRoles.EXCEL_OUTPUTS);
        if (userAdmin) user.addRole(Roles.UserRoles.USER_ADMIN);
        if (proposalStagesAdmin) user.addRole(Roles.UserRoles.PROPOSAL_STAGES);
        if (docStyleTemplatesAdmin) user.addRole(Roles.UserRoles.DOC_STYLE_TEMPLATES);
        if (editCurrenciesAdmin) user.addRole(Roles.UserRoles.EDIT_CURRENCIES);
        if (archiveStatusesAdmin) user.addRole(Roles.UserRoles.ARCHIVE_STATUSES);
        if (editCustomFieldsAdmin) user.addRole(Roles.UserRoles.EDIT_CUSTOM_FIELDS);
        if (shreddingTemplatesAdmin) user.addRole(Roles.UserRoles.SHREDDING_TEMPLATES);
        if (customCategoriesAdmin) user.addRole(Roles.UserRoles.CUSTOM_CATEGORIES);
        if (styleGuidesAdmin) user.addRole(Roles.UserRoles.STYLE_GUIDES);
        if (watchwordListsAdmin) user.addRole(Roles.UserRoles.WATCHWORD_LISTS);
        if (hyphenationListsAdmin) user.addRole(Roles.UserRoles.HYPHENATION_LISTS);
        if (proposalOutlinesAdmin) user.addRole(Roles.UserRoles.EDIT_PROPOSAL_OUTLINE);

        return user;
    }

}
