package com.calvitra.addinauth.dto;

/** A workspace the signed-in user can open in the add-in. */
public record AddinWorkspaceInfo(int workspaceId, String workspaceName, boolean active, AddinBannerInfo banner) {
}
