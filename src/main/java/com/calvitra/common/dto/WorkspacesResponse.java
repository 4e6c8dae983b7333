/*
 * The workspace administration view: workspaces, their members and the licence seats in total
 * and still available.
 */
package com.calvitra.common.dto;

import com.calvitra.usermanagement.Workspace;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class WorkspacesResponse {

    private List<? extends Workspace> workspaces;
    private List<WorkspaceUser> users;
    private int totalLicenses;
    private int availableLicenses;
}
