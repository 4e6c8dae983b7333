/*
 * Records who triggered a model call, and its compact constructor enforces that the shape matches
 * the source: SYSTEM carries neither workspace nor user, while every other source needs a
 * non-blank user and may omit the workspace. The user factories map an ActivitySourceType through
 * LlmCallSource.of, which rejects null, so a user call cannot be built without a captured request
 * source.
 */
package com.calvitra.llmusage;

import com.calvitra.activitylog.enums.ActivitySourceType;

/**
 * Who caused a model call.
 *
 * <p>A {@link LlmCallSource#SYSTEM} initiator has neither workspace nor user; any
 * other source requires a non-blank user.
 */
public record LlmCallInitiator(Integer workspaceId, String username, LlmCallSource source) {

    public LlmCallInitiator {
        if (source == null) {
            throw new IllegalArgumentException("source is required");
        }
        if (source == LlmCallSource.SYSTEM) {
            // Any non-null value, even a blank username, makes a SYSTEM initiator invalid.
            requireSystemShape(workspaceId, username);
        } else {
            requireUser(username);
        }
    }

    /** A user-initiated call from the given request source. */
    public static LlmCallInitiator user(Integer workspaceId, String username, ActivitySourceType requestSource) {
        return new LlmCallInitiator(workspaceId, username, LlmCallSource.of(requestSource));
    }

    /** A user call without a workspace. Still a user. */
    public static LlmCallInitiator userWithoutWorkspace(String username, ActivitySourceType requestSource) {
        return new LlmCallInitiator(null, username, LlmCallSource.of(requestSource));
    }

    /** A server-initiated call with no user. */
    public static LlmCallInitiator unauthenticatedSystem() {
        return new LlmCallInitiator(null, null, LlmCallSource.SYSTEM);
    }

    public boolean isSystem() {
        return source == LlmCallSource.SYSTEM;
    }

    /** A user-initiated call that has no workspace. */
    public boolean isUserWithoutWorkspace() {
        // A SYSTEM initiator also has a null workspace but is excluded, so this is true only for
        // user calls built with a null workspace.
        return !isSystem() && workspaceId == null;
    }

    private static void requireSystemShape(Integer workspaceId, String username) {
        if (workspaceId != null || username != null) {
            throw new IllegalArgumentException(
                    "A SYSTEM initiator has no workspace and no user");
        }
    }

    private static void requireUser(String username) {
        if (username == null || username.isBlank()) {
            throw new IllegalArgumentException("A user-initiated call needs its user");
        }
    }
}
