package com.calvitra.collection.domain;

/**
 * A workspace membership of a collection owner.
 * <ul>
 *   <li>{@code workspaceId} — the workspace.</li>
 *   <li>{@code workspaceName} — the workspace's name.</li>
 *   <li>{@code workspaceUserId} — the membership id in that workspace.</li>
 * </ul>
 */
public record OwnerMembership(int workspaceId, String workspaceName, int workspaceUserId) {}
