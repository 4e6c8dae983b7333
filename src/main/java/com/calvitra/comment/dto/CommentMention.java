/*
 * A user mentioned in a comment: the token the body carries for them ("@" + user name), and how
 * they are shown.
 */
package com.calvitra.comment.dto;

public record CommentMention(String userName, String token, String displayName, boolean active) {

    public static String tokenFor(String userName) {
        return "@" + userName;
    }
}
