/*
 * The comment just created, and the label of the item it was added to.
 */
package com.calvitra.comment.dto;

public record CreatedCommentResponse(String itemLabel, Comment comment) {
}
