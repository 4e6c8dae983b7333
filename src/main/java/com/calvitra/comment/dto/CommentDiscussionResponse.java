/*
 * The discussion at one item: the item's label, how many live comments it has and its threads.
 */
package com.calvitra.comment.dto;

import java.util.List;

public record CommentDiscussionResponse(String surface, int containerId, String itemLabel, int commentCount,
                                        List<CommentThread> threads) {
}
