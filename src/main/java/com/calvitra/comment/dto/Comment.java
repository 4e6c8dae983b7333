/*
 * One comment or reply as the client shows it. A deleted comment keeps its place in the thread
 * but carries no author, body or mentions. mine tells the caller they wrote it (and so may edit
 * or delete it).
 */
package com.calvitra.comment.dto;

import com.calvitra.comment.domain.CommentUser;

import java.time.OffsetDateTime;
import java.util.List;

public record Comment(
        long id,
        Long parentId,
        CommentUser author,
        String body,
        OffsetDateTime createdAt,
        OffsetDateTime editedAt,
        boolean deleted,
        boolean mine,
        boolean migratedFromNotes,
        List<CommentMention> mentions) {

    public boolean isDeleted() {
        return deleted;
    }
}
