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
        Map<String, WorkspaceUser> byName = new LinkedHashMap<>();
        for (WorkspaceInfoRecord row : workspaceInfo) {
            if (row.getUserName() == null) {
                continue;
            }
            WorkspaceUser user = WorkspaceUser.from(row);
            user.setUserLoggedIn(Boolean.TRUE.equals(loggedInUsers.get(row.getUserName())));
            byName.putIfAbsent(row.getUserName().toLowerCase(), user);
        }
        this.users = new ArrayList<>(byName.values());
    }
}
