/*
 * Workspaces for the administration screens, with their members and the licence seats: for the
 * system admin every workspace (with counts and licence), for a user admin the current workspace.
 */
package com.calvitra.common.dto;

import com.calvitra.usermanagement.Workspace;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class WorkspacesResponse {

    private List<? extends Workspace> workspaces = new ArrayList<>();
    /** Members of the listed workspaces, with their roles in them. */
    private List<WorkspaceUser> users = new ArrayList<>();
    private int totalLicenses;
    private int availableLicenses;
}
