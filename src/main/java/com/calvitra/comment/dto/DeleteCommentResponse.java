/*
 * The comment that was deleted.
 */
package com.calvitra.comment.dto;

public record DeleteCommentResponse(long commentId, boolean deleted) {
}
