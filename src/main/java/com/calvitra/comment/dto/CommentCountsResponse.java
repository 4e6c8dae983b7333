/*
 * Live comment counts per commented item of one container on one surface.
 */
package com.calvitra.comment.dto;

import java.util.List;

public record CommentCountsResponse(String surface, int containerId, List<CommentCountItem> items) {
}
