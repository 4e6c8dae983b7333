/*
 * Several new comments on items of one container, created together.
 */
package com.calvitra.comment.dto;

import java.util.List;

public record BulkCommentRequest(String surface, int containerId, List<Item> comments) {

    /** One comment of the batch: its item, body and mentions. */
    public record Item(ItemRefRequest itemRef, String body, List<String> mentions) {
    }
}
