/*
 * One resolved commentable item: its container, the item reference it was resolved from, the
 * stable anchor string the comments are stored under, and the label shown for the item.
 */
package com.calvitra.comment.domain;

import com.calvitra.comment.dto.ItemRef;

public record CommentTarget(CommentContainer container, ItemRef itemRef, String anchor, String itemLabel) {
}
