/*
 * Users with their roles and workspaces, and the licence seats: the total and those still free.
 * The rows of the workspace_info view (one per user and workspace) are merged per user; a user
 * named in loggedInUsers with true is marked as signed in.
 */
package com.calvitra.systemadmin.dto;

import com.calvitra.common.dto.WorkspaceUser;
import com.calvitra.documentstore.db.tables.records.WorkspaceInfoRecord;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class UsersResponse {

    private int totalLicenses;
    private int availableLicenses;
    private List<WorkspaceUser> users = new ArrayList<>();

    public UsersResponse(int totalLicenses, int availableLicenses, List<WorkspaceInfoRecord> workspaceInfo,
                         Map<String, Boolean> loggedInUsers) {
        this.totalLicenses = totalLicenses;
        this.availableLicenses = availableLicenses;
        Map<String, WorkspaceInfoRecord> byName = new LinkedHashMap<>();
        for (WorkspaceInfoRecord row : workspaceInfo) {
            if (row.getUserName() == null) {
                continue;
            }
            // Each row holds the roles of one workspace (the workspace names and system roles are
            // the user's all), so the roles of a user's further rows are added to the first row's.
            WorkspaceInfoRecord first = byName.putIfAbsent(row.getUserName().toLowerCase(), row);
            if (first != null) {
                first.setUserRoles(Objects.toString(first.getUserRoles(), "") + "," + Objects.toString(row.getUserRoles(), ""));
            }
        }
        for (WorkspaceInfoRecord row : byName.values()) {
            WorkspaceUser user = WorkspaceUser.from(row);
            user.setUserLoggedIn(Boolean.TRUE.equals(loggedInUsers.get(row.getUserName())));
            this.users.add(user);
        }
    }
}
