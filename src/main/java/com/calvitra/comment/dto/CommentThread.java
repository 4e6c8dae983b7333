/*
 * A top-level comment with its replies, oldest first.
 */
package com.calvitra.comment.dto;

import java.util.List;

public record CommentThread(Comment comment, List<Comment> replies) {
}
