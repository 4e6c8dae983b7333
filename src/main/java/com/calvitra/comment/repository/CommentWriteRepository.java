/*
 * Persists comment threads: targets that pin comments to one anchored item of a container,
 * comments and replies under a target, and the user names each comment mentions. A caller first
 * gets a target id from getOrCreateTarget, passes it to insertComment, then gives the new comment
 * id to replaceMentions. Edits and soft-deletes act on an existing comment id, which
 * findByIdAndWorkspace can first confirm lies in a given workspace. A target row fills exactly one
 * container id column, and containerColumn chooses it from the surface.
 */
package com.calvitra.comment.repository;

import static com.calvitra.documentstore.db.Tables.COMMENT;
import static com.calvitra.documentstore.db.Tables.COMMENT_MENTION;
import static com.calvitra.documentstore.db.Tables.COMMENT_TARGET;

import com.calvitra.comment.domain.CommentContainer;
import com.calvitra.comment.domain.CommentRow;

import java.util.Collection;
import java.util.Optional;

import lombok.AllArgsConstructor;

import org.jooq.DSLContext;
import org.jooq.TableField;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

/**
 * Writes the comment tables: the target get-or-create (a conflicting insert is ignored and the
 * existing target is read back), comment inserts, the edit and soft-delete of a comment, and the
 * {@link #replaceMentions mention} maintenance.
 */
@Repository
@AllArgsConstructor
public class CommentWriteRepository {

    /**
     * The single jOOQ entry point for every statement here; the class holds no other state.
     */
    private final DSLContext dslContext;

    /**
     * Get or create the target for {@code (container, anchor)}, returning its id. {@code
     * createdBy} is the actor who <em>created the target</em>. When the insert conflicts with an
     * existing target, that target's id is read back.
     */
    public long getOrCreateTarget(CommentContainer container, String anchor, String createdBy) {
        // With onConflictDoNothing, an insert that collides with an existing target writes
        // nothing, RETURNING yields no row, and fetchOne gives null. The createdBy value is stored
        // only when this insert wins, so an existing target keeps its first creator.
        Long inserted =
                dslContext
                        .insertInto(COMMENT_TARGET)
                        .set(COMMENT_TARGET.WORKSPACE_ID, container.workspaceId())
                        .set(COMMENT_TARGET.SURFACE, container.surface().name())
                        .set(COMMENT_TARGET.ANCHOR, anchor)
                        .set(containerColumn(container), container.containerId())
                        .set(COMMENT_TARGET.OWNER_TYPE, container.ownerType().name())
                        .set(COMMENT_TARGET.OWNER_ID, container.ownerId())
                        .set(COMMENT_TARGET.CREATED_BY, createdBy)
                        .onConflictDoNothing()
                        .returning(COMMENT_TARGET.ID)
                        .fetchOne(COMMENT_TARGET.ID);
        // On null the target already exists, so it is read back by the same container column,
        // surface, anchor and workspace that the insert used. For example, a second comment on the
        // same anchor of shredding report 9 gets null here and reuses the first target's id.
        return inserted != null ? inserted : findTargetId(container, anchor);
    }

    /** Insert a comment (a reply when {@code parentId} is non-null), returning its id. */
    public long insertComment(
            long targetId, Long parentId, String authorUserName, String body) {
        // A null parentId is written as null, giving a top-level comment. The new id comes back
        // through RETURNING in the same statement, and CREATED_AT is not set here.
        return dslContext
                .insertInto(COMMENT)
                .set(COMMENT.TARGET_ID, targetId)
                .set(COMMENT.PARENT_ID, parentId)
                .set(COMMENT.AUTHOR_USER_NAME, authorUserName)
                .set(COMMENT.BODY, body)
                .returning(COMMENT.ID)
                .fetchOne(COMMENT.ID);
    }

    /** Edit a comment's body, stamping {@code edited_at}. The row (and its id) is preserved. */
    public void updateBody(long commentId, String body) {
        // EDITED_AT takes the database's current time, not the application clock. The filter is by
        // id only, so no workspace check happens here, and an unknown id silently updates no row.
        dslContext
                .update(COMMENT)
                .set(COMMENT.BODY, body)
                .set(COMMENT.EDITED_AT, DSL.currentOffsetDateTime())
                .where(COMMENT.ID.eq(commentId))
                .execute();
    }

    /** Soft-delete a comment (stamp {@code deleted_at}); the row and id are preserved. */
    public void softDelete(long commentId) {
        // Body and mentions are left as they are. A second call stamps a new time, and an unknown
        // id changes nothing.
        dslContext
                .update(COMMENT)
                .set(COMMENT.DELETED_AT, DSL.currentOffsetDateTime())
                .where(COMMENT.ID.eq(commentId))
                .execute();
    }

    /**
     * Replace a comment's mention set: delete all its mention rows, then insert one row per given
     * user name.
     */
    public void replaceMentions(long commentId, Collection<String> userNames) {
        // Deleting first makes repeated calls with the same names leave the same rows. The delete
        // runs even for an empty collection, which is how all mentions are cleared.
        dslContext
                .deleteFrom(COMMENT_MENTION)
                .where(COMMENT_MENTION.COMMENT_ID.eq(commentId))
                .execute();
        // Returns before building an insert that would have no value rows.
        if (userNames.isEmpty()) {
            return;
        }
        var insert =
                dslContext.insertInto(
                        COMMENT_MENTION,
                        COMMENT_MENTION.COMMENT_ID,
                        COMMENT_MENTION.MENTIONED_USER_NAME);
        // Each name adds one VALUES tuple to a single multi-row insert, so two names become one
        // statement with two rows. Names are not deduplicated here.
        for (String userName : userNames) {
            insert = insert.values(commentId, userName);
        }
        insert.execute();
    }

    /**
     * Comment lookup confined to the given workspace via the target: a comment in another
     * workspace is indistinguishable from a missing one.
     */
    public Optional<CommentRow> findByIdAndWorkspace(long commentId, int workspaceId) {
        // The workspace id is read from the joined target, which is what confines the lookup.
        // Soft-deleted comments are still returned with deletedAt set, and a null
        // MIGRATED_FROM_NOTES maps to false.
        return dslContext
                .select(
                        COMMENT.ID,
                        COMMENT.PARENT_ID,
                        COMMENT.AUTHOR_USER_NAME,
                        COMMENT.BODY,
                        COMMENT.CREATED_AT,
                        COMMENT.EDITED_AT,
                        COMMENT.DELETED_AT,
                        COMMENT.MIGRATED_FROM_NOTES)
                .from(COMMENT)
                .join(COMMENT_TARGET)
                .on(COMMENT_TARGET.ID.eq(COMMENT.TARGET_ID))
                .where(COMMENT.ID.eq(commentId))
                .and(COMMENT_TARGET.WORKSPACE_ID.eq(workspaceId))
                .fetchOptional(
                        r ->
                                new CommentRow(
                                        r.get(COMMENT.ID),
                                        r.get(COMMENT.PARENT_ID),
                                        r.get(COMMENT.AUTHOR_USER_NAME),
                                        r.get(COMMENT.BODY),
                                        r.get(COMMENT.CREATED_AT),
                                        r.get(COMMENT.EDITED_AT),
                                        r.get(COMMENT.DELETED_AT),
                                        Boolean.TRUE.equals(r.get(COMMENT.MIGRATED_FROM_NOTES))));
    }

    /** The owning target id of a comment. */
    public Optional<Long> findTargetIdOfComment(long commentId) {
        // Matches on comment id alone, with no workspace condition; a missing comment gives an
        // empty Optional.
        return Optional.ofNullable(
                dslContext
                        .select(COMMENT.TARGET_ID)
                        .from(COMMENT)
                        .where(COMMENT.ID.eq(commentId))
                        .fetchOne(COMMENT.TARGET_ID));
    }

    /**
     * Uses the same identifying columns as the insert, so it finds the row that caused the
     * conflict; it returns null when no row matches.
     */
    private Long findTargetId(CommentContainer container, String anchor) {
        return dslContext
                .select(COMMENT_TARGET.ID)
                .from(COMMENT_TARGET)
                .where(containerColumn(container).eq(container.containerId()))
                .and(COMMENT_TARGET.SURFACE.eq(container.surface().name()))
                .and(COMMENT_TARGET.ANCHOR.eq(anchor))
                .and(COMMENT_TARGET.WORKSPACE_ID.eq(container.workspaceId()))
                .fetchOne(COMMENT_TARGET.ID);
    }

    /** The one container id column a target row sets for its surface. */
    private static TableField<?, Integer> containerColumn(CommentContainer container) {
        // The switch expression has no default, so a new surface constant fails to compile until
        // it is mapped here. The four shred surfaces share SHREDDING_REPORT_ID, and each other
        // surface has its own column.
        return switch (container.surface()) {
            case SHRED_PARAGRAPH, SHRED_SENTENCE, SHRED_CELL, SHRED_CELL_SENTENCE ->
                    COMMENT_TARGET.SHREDDING_REPORT_ID;
            case COMPARE_RESULT -> COMMENT_TARGET.AMENDMENT_REPORT_ID;
            case ACRONYM_ENTRY -> COMMENT_TARGET.ACRONYM_REPORT_ID;
            case OUTLINE_SECTION -> COMMENT_TARGET.PROPOSAL_OUTLINE_ITEM_ID;
            case MATRIX_SHRED_HIT -> COMMENT_TARGET.MATRIX_SHRED_ID;
        };
    }
}
