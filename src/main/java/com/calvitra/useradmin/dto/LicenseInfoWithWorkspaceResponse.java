/*
 * The licence figures of the installation or cloud workspace, with the share of the current
 * workspace: its name, its licensed users, its reserved seats and the seats it can still give out.
 */
package com.calvitra.useradmin.dto;

import com.calvitra.systemadmin.dto.LicenseInfoResponse;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
public class LicenseInfoWithWorkspaceResponse {

    private LicenseInfoResponse licenseInfo;
    private String workspaceName;
    private int workspaceLicensedUsers;
    private int workspaceReservedLicenses;
    private int availableLicenses;
}
