/*
 * What a saved comment tells the notifier: the comment, where it sits (container, item and the
 * item's label), who wrote it and the user names it mentions.
 */
package com.calvitra.comment.notification;

import com.calvitra.comment.domain.CommentContainer;
import com.calvitra.comment.dto.ItemRef;

import java.util.Set;

public record CommentRecipients(long commentId, CommentContainer container, ItemRef itemRef, String itemLabel,
                                String actorUserName, Set<String> mentionedUserNames) {
}
