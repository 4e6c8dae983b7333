/*
 * A user as comments show them: user name, display name, and whether they are still an active
 * (licensed) member of the workspace.
 */
package com.calvitra.comment.domain;

public record CommentUser(String userName, String displayName, boolean active) {
}
