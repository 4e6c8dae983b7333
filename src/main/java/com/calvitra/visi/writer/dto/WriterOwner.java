package com.calvitra.visi.writer.dto;

/**
 * Owner of a writer conversation: the workspace, the workspace user, and the
 * username.
 */
public record WriterOwner(int workspaceId, int workspaceUserId, String username) {}
