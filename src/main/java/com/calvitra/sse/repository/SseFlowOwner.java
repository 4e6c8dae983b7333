/*
 * Immutable pair of a username and a workspace id; workspaceId is boxed, so it may be null.
 */
package com.calvitra.sse.repository;

public record SseFlowOwner(String username, Integer workspaceId) {
}
