/*
 * Holds the validated input for creating a cloud user and turns it into a User through toUser.
 * Bean Validation rejects empty names or password and a missing workspace before conversion.
 * Permission flags absent from the request stay false and grant nothing. Core flags go through the
 * User constructor; the remaining flags become roles afterwards.
 */
package com.calvitra.systemadmin.dto;

import com.calvitra.enums.Roles;
import com.calvitra.usermanagement.User;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CreateCloudUserRequest {

    @NotEmpty(message = "The username cannot be empty")
    private String userName;
    @NotEmpty(message = "The firstname cannot be empty")
    private String firstName;
    @NotEmpty(message = "The lastname cannot be empty")
    private String lastName;
    @NotEmpty(message = "The password cannot be empty")
    private String password;
    @NotNull(message = "The workspace ID cannot be empty")
    private Integer workspaceId;
    private boolean licensed;
    private boolean admin;
    private boolean dictionaryAdmin;
    private boolean readabilitySettingsAdmin;
    private boolean acronymSettingsAdmin;
    private boolean discoverySettingsAdmin;
    private boolean excelOutputsAdmin;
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
     * Expects validation to have run first, since nothing here checks for null names or workspace;
     * the password is passed on exactly as received.
     */
    public User toUser() {
        // Set core fields that can use the constructor
        User user = new User(userName, firstName, lastName, licensed, admin, dictionaryAdmin,
                             readabilitySettingsAdmin, acronymSettingsAdmin, discoverySettingsAdmin,
                             excelOutputsAdmin, proposalStagesAdmin, docStyleTemplatesAdmin,
                             editCurrenciesAdmin, archiveStatusesAdmin, shreddingTemplatesAdmin,
                             customCategoriesAdmin, workspaceId, password);

        // These five flags are not among the constructor arguments, so each true one is added as a
        // role after construction; for example, styleGuidesAdmin and proposalOutlinesAdmin both
        // true add STYLE_GUIDES and EDIT_PROPOSAL_OUTLINE.
        if (editCustomFieldsAdmin) user.addRole(Roles.UserRoles.EDIT_CUSTOM_FIELDS);
        if (styleGuidesAdmin) user.addRole(Roles.UserRoles.STYLE_GUIDES);
        if (watchwordListsAdmin) user.addRole(Roles.UserRoles.WATCHWORD_LISTS);
        if (hyphenationListsAdmin) user.addRole(Roles.UserRoles.HYPHENATION_LISTS);
        if (proposalOutlinesAdmin) user.addRole(Roles.UserRoles.EDIT_PROPOSAL_OUTLINE);

        return user;
    }
    
}
