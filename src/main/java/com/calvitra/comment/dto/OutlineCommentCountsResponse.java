/*
 * Live comment counts per section of one outline, and their total.
 */
package com.calvitra.comment.dto;

import java.util.List;

public record OutlineCommentCountsResponse(String surface, int outlineId, int totalComments,
                                           List<CommentCountItem> items) {
}
