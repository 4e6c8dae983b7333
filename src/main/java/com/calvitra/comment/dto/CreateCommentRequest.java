/*
 * A new comment (or, with parentId, a reply) on one item: the surface, container and item
 * reference, the body, and the user names it mentions.
 */
package com.calvitra.comment.dto;

import java.util.List;

public record CreateCommentRequest(String surface, int containerId, ItemRefRequest itemRef, Long parentId,
                                   String body, List<String> mentions) {
}
