/*
 * How many comments a bulk request created, and their ids in request order.
 */
package com.calvitra.comment.dto;

import java.util.List;

public record BulkCommentResponse(int created, List<Long> commentIds) {
}
