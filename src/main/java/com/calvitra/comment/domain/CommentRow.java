/*
 * One stored comment or reply (parentId set), including soft-deleted ones (deletedAt set).
 */
package com.calvitra.comment.domain;

import java.time.OffsetDateTime;

public record CommentRow(long id, Long parentId, String authorUserName, String body, OffsetDateTime createdAt,
                         OffsetDateTime editedAt, OffsetDateTime deletedAt, boolean migratedFromNotes) {
}
