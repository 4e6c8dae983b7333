package com.calvitra.collection.domain;

/**
 * The workspace user viewing collections and whether local file sharing is allowed for them.
 */
public record CollectionViewer(int workspaceUserId, boolean localFileSharingAllowed) {}
