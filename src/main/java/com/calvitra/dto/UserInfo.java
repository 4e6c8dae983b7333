/*
 * What the web app shows about the signed-in user: names, mode flags, roles in the current
 * workspace, the workspaces the user can switch to and the banner of the current workspace.
 */
package com.calvitra.dto;

import com.calvitra.usermanagement.Workspace;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UserInfo {

    private String username;
    private String firstName;
    private String lastName;
    private boolean cloudMode;
    private boolean govMode;
    /** "SAML" or "UsernamePassword". */
    private String authType;
    /** Comma-separated role names held in the current workspace and system-wide. */
    private String roles;
    private Integer workspaceId;
    private String workspaceName;
    private String workspaceStatus;
    private String userHash;
    private boolean licensed;
    private List<Workspace> workspaces;
    private BannerProperties bannerProperties;
    private Long addinLastLoginAt;
    private boolean isLoggedIn;
}
