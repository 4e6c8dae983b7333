/*
 * Builds a flat, JSON-ready view of one user from database rows by turning comma-separated role
 * and workspace strings into boolean flags and a name list. Two static factories feed the Lombok
 * builder. One reads a workspace-info row that carries roles and workspaces. The other reads a
 * plain users row that carries only identity and the last sign-in date.
 */
package com.calvitra.common.dto;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.calvitra.documentstore.db.tables.records.UsersRecord;
import com.calvitra.documentstore.db.tables.records.WorkspaceInfoRecord;
import com.calvitra.enums.Roles;
import com.calvitra.enums.Roles.SystemRoles;
import com.calvitra.enums.Roles.UserRoles;

import edu.emory.mathcs.backport.java.util.Arrays;

import java.time.LocalDate;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class WorkspaceUser {

  private String username;
  private String firstName;
  private String lastName;
  /**
   * Set by the workspace-info factory when the user role list holds the USER role name; the
   * users-row factory leaves it false.
   */
  private boolean licensed;
  private boolean userAdmin;
  private boolean readabilitySettingsAdmin;
  private boolean acronymSettingsAdmin;
  private boolean discoverySettingsAdmin;
  private boolean excelOutputsAdmin;
  private boolean dictAdmin;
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
  private boolean systemAdmin;
  /**
   * From a workspace-info row this is never null, but an empty or null name string becomes a
   * one-element list holding an empty string; the users-row factory leaves it null.
   */
  private List<String> workspaces;
  /**
   * Jackson writes and reads this as a year-month-day string instead of its default numeric array.
   */
  @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd")
  private LocalDate lastActive;
  /**
   * Neither factory sets this, so it stays false unless a setter or the builder sets it.
   */
  private boolean userLoggedIn;

  public static WorkspaceUser from(final WorkspaceInfoRecord workspaceInfoRecord) {
    // Nulls are replaced on the caller's record itself, so the caller sees empty strings
    // afterwards; without this the split calls below would throw a NullPointerException.
    if (workspaceInfoRecord.getUserRoles() == null) {
      workspaceInfoRecord.setUserRoles("");
    }
    if (workspaceInfoRecord.getSystemRoles() == null) {
      workspaceInfoRecord.setSystemRoles("");
    }
    if (workspaceInfoRecord.getUserWorkspaceNames() == null) {
      workspaceInfoRecord.setUserWorkspaceNames("");
    }
    // A limit of -1 keeps trailing empty entries, so "A,B," gives ["A","B",""]. Matching below is
    // exact and whitespace-sensitive, so "A, B" yields " B", which matches no role name.
    final List<String> userRoleList =
        Arrays.asList(workspaceInfoRecord.getUserRoles().split(",", -1));
    final List<String> systemRoleList =
        Arrays.asList(workspaceInfoRecord.getSystemRoles().split(",", -1));

    return WorkspaceUser.builder()
        .username(workspaceInfoRecord.getUserName())
        .firstName(workspaceInfoRecord.getFirstName())
        .lastName(workspaceInfoRecord.getLastName())
        .licensed(userRoleList.contains(Roles.UserRoles.USER.getRoleName()))
        .userAdmin(userRoleList.contains(UserRoles.USER_ADMIN.getRoleName()))
        .readabilitySettingsAdmin(
            userRoleList.contains(UserRoles.READABILITY_SETTINGS.getRoleName()))
        .acronymSettingsAdmin(userRoleList.contains(UserRoles.ACRONYM_SETTINGS.getRoleName()))
        .discoverySettingsAdmin(userRoleList.contains(UserRoles.DISCOVERY_SETTINGS.getRoleName()))
        .excelOutputsAdmin(userRoleList.contains(UserRoles.EXCEL_OUTPUTS.getRoleName()))
        .dictAdmin(userRoleList.contains(UserRoles.DICTIONARY.getRoleName()))
        .proposalStagesAdmin(userRoleList.contains(UserRoles.PROPOSAL_STAGES.getRoleName()))
        .docStyleTemplatesAdmin(userRoleList.contains(UserRoles.DOC_STYLE_TEMPLATES.getRoleName()))
        .editCurrenciesAdmin(userRoleList.contains(UserRoles.EDIT_CURRENCIES.getRoleName()))
        .archiveStatusesAdmin(userRoleList.contains(UserRoles.ARCHIVE_STATUSES.getRoleName()))
        .editCustomFieldsAdmin(userRoleList.contains(UserRoles.EDIT_CUSTOM_FIELDS.getRoleName()))
        .shreddingTemplatesAdmin(userRoleList.contains(UserRoles.SHREDDING_TEMPLATES.getRoleName()))
        .customCategoriesAdmin(userRoleList.contains(UserRoles.CUSTOM_CATEGORIES.getRoleName()))
        .styleGuidesAdmin(userRoleList.contains(UserRoles.STYLE_GUIDES.getRoleName()))
        .watchwordListsAdmin(userRoleList.contains(UserRoles.WATCHWORD_LISTS.getRoleName()))
        .hyphenationListsAdmin(userRoleList.contains(UserRoles.HYPHENATION_LISTS.getRoleName()))
        .proposalOutlinesAdmin(userRoleList.contains(UserRoles.EDIT_PROPOSAL_OUTLINE.getRoleName()))
        .systemAdmin(systemRoleList.contains(SystemRoles.SYSTEM_ADMIN.getRoleName()))
        .workspaces(Arrays.asList(workspaceInfoRecord.getUserWorkspaceNames().split(",", -1)))
        .lastActive(workspaceInfoRecord.getLastActive())
        .build();
  }

  /**
   * Only names and the web sign-in date are copied, so every role flag is false and workspaces is
   * null; the record is not modified.
   */
  public static WorkspaceUser from(final UsersRecord usersRecord) {
    return WorkspaceUser.builder()
        .username(usersRecord.getUserName())
        .firstName(usersRecord.getFirstName())
        .lastName(usersRecord.getLastName())
        .lastActive(usersRecord.getWebLastSignIn())
        .build();
  }
}
