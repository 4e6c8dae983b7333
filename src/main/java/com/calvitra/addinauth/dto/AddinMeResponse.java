package com.calvitra.addinauth.dto;

import java.util.List;

/** The add-in caller's profile: identity, client, authorities, workspaces and settings. */
public record AddinMeResponse(String username, String clientOrigin, List<String> authorities,
                              Integer currentWorkspaceId, List<AddinWorkspaceInfo> workspaces,
                              boolean autosaveEnabled, AddinSettingsInfo settings) {
}
