/*
 * Mutable user model whose permissions are stored as a list of Roles.UserRoles rather than as
 * separate flags. The longest constructor turns its boolean flags into roles, and each shorter
 * constructor delegates to it with false for the flags it lacks. Each is...Admin method, and
 * isLicensed, reports whether one role is present in the list. Roles that have no constructor flag
 * can only be granted through addRole.
 */
package com.calvitra.usermanagement;

import com.calvitra.enums.Roles;

import java.util.ArrayList;

import org.json.JSONObject;

public class User {

	private String firstName;
	private String lastName;
	private String userName;
	private int workspaceId;
	private String password;
	private ArrayList<Roles.UserRoles> roleList;
	private JSONObject preferences;
	private long lastSignInTime = 0L;
	/**
	 * Boxed, unlike lastSignInTime, so it can be null when no update time has been set.
	 */
	private Long workspaceUpdateTime;

	public Long getWorkspaceUpdateTime() {
		return workspaceUpdateTime;
	}

	public void setWorkspaceUpdateTime(Long workspaceUpdateTime) {
		this.workspaceUpdateTime = workspaceUpdateTime;
	}

	public User() {
		// Starts with an empty role list so that addRole and the role checks work without null
		// checks; the other reference fields stay null until set.
		this.roleList = new ArrayList<>();		
	}
	
	/**
	 * Roles are appended only for true flags, in the order of the if statements below, which
	 * differs from the parameter order (the dictionary flag is the sixth parameter but is checked
	 * later). Example: isLicensed=true and isAdmin=true with every other flag false gives roleList
	 * [USER_ADMIN, USER]. STYLE_GUIDES, WATCHWORD_LISTS, HYPHENATION_LISTS, EDIT_PROPOSAL_OUTLINE
	 * and EDIT_CUSTOM_FIELDS have no flag here.
	 */
	public User(String userName, String firstName, String lastName, boolean isLicensed, boolean isAdmin, boolean isDictionariesAdmin, boolean isReadabilitySettingsAdmin, 
			boolean isAcronymSettingsAdmin, boolean isDiscoverySettingsAdmin, boolean isExcelOutputsAdmin,
            boolean isProposalStagesAdmin, boolean isDocStyleTemplatesAdmin, boolean isEditCurrenciesAdmin, boolean isArchiveStatusesAdmin, boolean isShreddingTemplatesAdmin, boolean isCustomCategoriesAdmin, int workspaceId, String password) {
		this.roleList = new ArrayList<>();
		setFirstName(firstName);
		setLastName(lastName);
		setUserName(userName);
		setWorkspaceId(workspaceId);
		setPassword(password);
		if (isAdmin)
			addRole(Roles.UserRoles.USER_ADMIN);
		if (isLicensed)
			addRole(Roles.UserRoles.USER);
		if (isReadabilitySettingsAdmin)
			addRole(Roles.UserRoles.READABILITY_SETTINGS);
		if (isAcronymSettingsAdmin)
			addRole(Roles.UserRoles.ACRONYM_SETTINGS);
		if (isDiscoverySettingsAdmin)
			addRole(Roles.UserRoles.DISCOVERY_SETTINGS);
		if (isExcelOutputsAdmin)
			addRole(Roles.UserRoles.EXCEL_OUTPUTS);
		if (isEditCurrenciesAdmin)
			addRole(Roles.UserRoles.EDIT_CURRENCIES);
		if (isDictionariesAdmin)
			addRole(Roles.UserRoles.DICTIONARY);
		if (isProposalStagesAdmin)
				addRole(Roles.UserRoles.PROPOSAL_STAGES);
		if (isDocStyleTemplatesAdmin)
				addRole(Roles.UserRoles.DOC_STYLE_TEMPLATES);
		if (isArchiveStatusesAdmin)
			addRole(Roles.UserRoles.ARCHIVE_STATUSES);
		if (isShreddingTemplatesAdmin)
				addRole(Roles.UserRoles.SHREDDING_TEMPLATES);
		if (isCustomCategoriesAdmin)
			addRole(Roles.UserRoles.CUSTOM_CATEGORIES);
	}
	
	public User(String userName, String firstName, String lastName, boolean isLicensed, boolean isAdmin, boolean isDictionariesAdmin, boolean isReadabilitySettingsAdmin, 
			boolean isAcronymSettingsAdmin, boolean isDiscoverySettingsAdmin, boolean isExcelOutputsAdmin,
            boolean isProposalStagesAdmin, boolean isDocStyleTemplatesAdmin, boolean isEditCurrenciesAdmin, boolean isArchiveStatusesAdmin, boolean isShreddingTemplatesAdmin, int workspaceId, String password) {
		// The only difference from the full constructor is that the custom-categories flag is
		// always false.
		this(userName, firstName, lastName, isLicensed, isAdmin, isDictionariesAdmin, isReadabilitySettingsAdmin, 
				isAcronymSettingsAdmin, isDiscoverySettingsAdmin, isExcelOutputsAdmin,
				isProposalStagesAdmin, isDocStyleTemplatesAdmin, isEditCurrenciesAdmin, isArchiveStatusesAdmin, isShreddingTemplatesAdmin, false, workspaceId, password);
	}
	
	public User(String userName, String firstName, String lastName, boolean isLicensed, boolean isAdmin, boolean isDictionariesAdmin, boolean isReadabilitySettingsAdmin, 
			boolean isAcronymSettingsAdmin, boolean isDiscoverySettingsAdmin, boolean isExcelOutputsAdmin,
            boolean isProposalStagesAdmin, boolean isDocStyleTemplatesAdmin, int workspaceId, String password) {
		// The twelve-flag form; edit-currencies, archive-statuses and shredding-templates are all
		// passed as false, along with custom categories.
		this(userName, firstName, lastName, isLicensed, isAdmin, isDictionariesAdmin, isReadabilitySettingsAdmin, 
				isAcronymSettingsAdmin, isDiscoverySettingsAdmin, isExcelOutputsAdmin,
				isProposalStagesAdmin, isDocStyleTemplatesAdmin, false, false, false, workspaceId, password);
	}

	public User(String userName, String firstName, String lastName, boolean isLicensed, boolean isAdmin, boolean isDictionariesAdmin, boolean isReadabilitySettingsAdmin, 
			boolean isAcronymSettingsAdmin, boolean isDiscoverySettingsAdmin, boolean isExcelOutputsAdmin,
            boolean isProposalStagesAdmin, boolean isDocStyleTemplatesAdmin, boolean isEditCurrenciesAdmin, int workspaceId, String password) {
		// Adds the edit-currencies flag; archive-statuses and shredding-templates stay false.
		this(userName, firstName, lastName, isLicensed, isAdmin, isDictionariesAdmin, isReadabilitySettingsAdmin,
				isAcronymSettingsAdmin, isDiscoverySettingsAdmin, isExcelOutputsAdmin,
				isProposalStagesAdmin, isDocStyleTemplatesAdmin, isEditCurrenciesAdmin, false, false, workspaceId, password);
	}

	public User(String userName, String firstName, String lastName, boolean isLicensed, boolean isAdmin, boolean isDictionariesAdmin, boolean isReadabilitySettingsAdmin,
			boolean isAcronymSettingsAdmin, boolean isDiscoverySettingsAdmin, boolean isExcelOutputsAdmin,
            boolean isProposalStagesAdmin, boolean isDocStyleTemplatesAdmin, boolean isEditCurrenciesAdmin, boolean isArchiveStatusesAdmin,
            int workspaceId, String password) {
		// Adds archive-statuses; shredding-templates and custom-categories stay false.
		this(userName, firstName, lastName, isLicensed, isAdmin, isDictionariesAdmin, isReadabilitySettingsAdmin,
				isAcronymSettingsAdmin, isDiscoverySettingsAdmin, isExcelOutputsAdmin,
				isProposalStagesAdmin, isDocStyleTemplatesAdmin, isEditCurrenciesAdmin, isArchiveStatusesAdmin, false, workspaceId, password);
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}
	public String getFirstName() {
		return firstName;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getPassword() {
		return password;
	}
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
	public String getLastName() {
		return lastName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getUserName() {
		return userName;
	}
	public boolean isLicensed() {
		// A user counts as licensed exactly when the USER role is present, so granting a licence
		// means adding that role.
		return this.roleList.contains(Roles.UserRoles.USER);
	}
	public void setWorkspaceId(int workspaceId) {
		this.workspaceId = workspaceId;
	}
	public int getWorkspaceId() {
		return workspaceId;
	}
	
    
	public void addRole(Roles.UserRoles role) {
		// No duplicate check: adding a role that is already present stores it twice, and the role
		// checks still report true.
		this.roleList.add(role);
	}

	public void removeRole(Roles.UserRoles role) {
		// removeIf drops every copy of the role, so one call clears duplicates left by repeated
		// addRole calls.
		this.roleList.removeIf(r -> r.equals(role));
	}

	/*
	 * Special role for admin
	 */
	public boolean isAdmin() {
		return this.roleList.contains(Roles.UserRoles.USER_ADMIN);
	}

    public boolean isReadabilitySettingsAdmin() {
        return this.roleList.contains(Roles.UserRoles.READABILITY_SETTINGS);
    }

    public boolean isAcronymSettingsAdmin() {
        return this.roleList.contains(Roles.UserRoles.ACRONYM_SETTINGS);
    }

    public boolean isDiscoverySettingsAdmin() {
        return this.roleList.contains(Roles.UserRoles.DISCOVERY_SETTINGS);
    }

    public boolean isExcelOutputsAdmin() {
        return this.roleList.contains(Roles.UserRoles.EXCEL_OUTPUTS);
    }

    public boolean isDictionaryAdmin() {
		return this.roleList.contains(Roles.UserRoles.DICTIONARY);
    }

	public boolean isProposalStagesAdmin() {
		return this.roleList.contains(Roles.UserRoles.PROPOSAL_STAGES);
	}

	public boolean isDocStyleTemplatesAdmin() {
		return this.roleList.contains(Roles.UserRoles.DOC_STYLE_TEMPLATES);
	}

	public boolean isEditCurrenciesAdmin() {
		return this.roleList.contains(Roles.UserRoles.EDIT_CURRENCIES);
	}
	public boolean isArchiveStatusesAdmin() {
		return this.roleList.contains(Roles.UserRoles.ARCHIVE_STATUSES);
	}
	/**
	 * EDIT_CUSTOM_FIELDS has no constructor flag, so this returns true only after addRole.
	 */
	public boolean isEditCustomFieldsAdmin() { return this.roleList.contains(Roles.UserRoles.EDIT_CUSTOM_FIELDS); }

	public boolean isShreddingTemplatesAdmin() {	return this.roleList.contains(Roles.UserRoles.SHREDDING_TEMPLATES); }
	
	public boolean isCustomCategoriesAdmin() {
		return this.roleList.contains(Roles.UserRoles.CUSTOM_CATEGORIES);
	}

	public boolean isStyleGuidesAdmin() {
		return this.roleList.contains(Roles.UserRoles.STYLE_GUIDES);
	}

	public boolean isWatchwordListsAdmin() {
		return this.roleList.contains(Roles.UserRoles.WATCHWORD_LISTS);
	}

	public boolean isHyphenationListsAdmin() {
		return this.roleList.contains(Roles.UserRoles.HYPHENATION_LISTS);
	}

	public boolean isProposalOutlinesAdmin() {
		// Reads the EDIT_PROPOSAL_OUTLINE role; the method name and the role name differ.
		return this.roleList.contains(Roles.UserRoles.EDIT_PROPOSAL_OUTLINE);
	}

	public long getLastSignInTime() {
		return lastSignInTime;
	}

	public void setLastSignInTime(long lastSignInTime) {
		this.lastSignInTime = lastSignInTime;
	}

	public JSONObject getPreferences() {
		return preferences;
	}

	public void setPreferences(JSONObject preferences) {
		this.preferences = preferences;
	}

}
