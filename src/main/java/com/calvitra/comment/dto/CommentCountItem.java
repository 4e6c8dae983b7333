/*
 * How many live comments one item has, with the item reference that opens its discussion.
 */
package com.calvitra.comment.dto;

public record CommentCountItem(ItemRefRequest itemRef, int count) {
}
