/*
 * Reads the comment tables: the target of an item, the live (not deleted) comment counts per
 * anchor of a container or of a whole outline, a target's comments in order with their mentions,
 * and which user names are active (licensed) members of a workspace.
 */
package com.calvitra.comment.repository;

import static com.calvitra.documentstore.db.Tables.COMMENT;
import static com.calvitra.documentstore.db.Tables.COMMENT_MENTION;
import static com.calvitra.documentstore.db.Tables.COMMENT_TARGET;
import static com.calvitra.documentstore.db.Tables.PROPOSAL_OUTLINE_ITEM;
import static com.calvitra.documentstore.db.Tables.ROLES;
import static com.calvitra.documentstore.db.Tables.USER_ROLES;
import static com.calvitra.documentstore.db.Tables.WORKSPACE_USERS;

import com.calvitra.comment.domain.CommentContainer;
import com.calvitra.comment.domain.CommentRow;
import com.calvitra.comment.enums.CommentSurface;
import com.calvitra.enums.Roles;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.jooq.TableField;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Repository;

/**
 * jOOQ repository; each container query filters on the surface's id column, the surface name and
 * the workspace, so a container id from another workspace or surface matches nothing.
 */
@Repository
@RequiredArgsConstructor
public class CommentReadRepository {

    private final DSLContext dslContext;

    /**
     * Empty when the item has never had a target row. The surface name check matters because one
     * id column serves all four shred surfaces.
     */
    public Optional<Long> findTargetId(CommentContainer container, String anchor) {
        return dslContext.select(COMMENT_TARGET.ID)
                .from(COMMENT_TARGET)
                .where(containerColumn(container.surface()).eq(container.containerId()))
                .and(COMMENT_TARGET.SURFACE.eq(container.surface().name()))
                .and(COMMENT_TARGET.ANCHOR.eq(anchor))
                .and(COMMENT_TARGET.WORKSPACE_ID.eq(container.workspaceId()))
                .fetchOptional(COMMENT_TARGET.ID);
    }

    /** Every target of the container, keyed by anchor. */
    public Map<String, Long> findTargetIdsByAnchor(CommentContainer container) {
        // Rows arrive sorted by anchor, and the LinkedHashMap keeps that order for callers; if two
        // rows share an anchor, the later id overwrites the earlier one.
        Map<String, Long> targets = new LinkedHashMap<>();
        dslContext.select(COMMENT_TARGET.ANCHOR, COMMENT_TARGET.ID)
                .from(COMMENT_TARGET)
                .where(containerColumn(container.surface()).eq(container.containerId()))
                .and(COMMENT_TARGET.SURFACE.eq(container.surface().name()))
                .and(COMMENT_TARGET.WORKSPACE_ID.eq(container.workspaceId()))
                .orderBy(COMMENT_TARGET.ANCHOR)
                .fetch()
                .forEach(row -> targets.put(row.value1(), row.value2()));
        return targets;
    }

    /** Live comment count per anchor of the container, anchors without live comments left out. */
    public Map<String, Integer> countLiveCommentsByAnchor(CommentContainer container) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        // The inner join drops targets that have no comment rows, and the deleted-at filter drops
        // deleted comments before counting, so an anchor whose comments are all deleted is absent
        // rather than zero.
        dslContext.select(COMMENT_TARGET.ANCHOR, DSL.count())
                .from(COMMENT_TARGET)
                .join(COMMENT).on(COMMENT.TARGET_ID.eq(COMMENT_TARGET.ID))
                .where(containerColumn(container.surface()).eq(container.containerId()))
                .and(COMMENT_TARGET.SURFACE.eq(container.surface().name()))
                .and(COMMENT_TARGET.WORKSPACE_ID.eq(container.workspaceId()))
                .and(COMMENT.DELETED_AT.isNull())
                .groupBy(COMMENT_TARGET.ANCHOR)
                .orderBy(COMMENT_TARGET.ANCHOR)
                .fetch()
                .forEach(row -> counts.put(row.value1(), row.value2()));
        return counts;
    }

    /** Live comment count per section anchor over every item of the outline. */
    public Map<String, Integer> countLiveCommentsByOutline(int outlineId, int workspaceId) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        // Scoped by outline, not container: the join through PROPOSAL_OUTLINE_ITEM takes every
        // item of the outline, and because grouping is by anchor alone, rows from different items
        // with the same anchor add into one count.
        dslContext.select(COMMENT_TARGET.ANCHOR, DSL.count())
                .from(COMMENT_TARGET)
                .join(COMMENT).on(COMMENT.TARGET_ID.eq(COMMENT_TARGET.ID))
                .join(PROPOSAL_OUTLINE_ITEM).on(PROPOSAL_OUTLINE_ITEM.ID.eq(COMMENT_TARGET.PROPOSAL_OUTLINE_ITEM_ID))
                .where(PROPOSAL_OUTLINE_ITEM.PROPOSAL_OUTLINE_ID.eq(outlineId))
                .and(COMMENT_TARGET.SURFACE.eq(CommentSurface.OUTLINE_SECTION.name()))
                .and(COMMENT_TARGET.WORKSPACE_ID.eq(workspaceId))
                .and(COMMENT.DELETED_AT.isNull())
                .groupBy(COMMENT_TARGET.ANCHOR)
                .orderBy(COMMENT_TARGET.ANCHOR)
                .fetch()
                .forEach(row -> counts.put(row.value1(), row.value2()));
        return counts;
    }

    /** The target's comments and replies, deleted ones included, oldest first. */
    public List<CommentRow> findComments(long targetId) {
        // Deleted rows are kept so that CommentThreadAssembler can show a deleted top-level
        // comment as a placeholder while it has live replies. ID breaks ties between comments
        // created at the same instant, giving a stable order, and a null migrated flag reads as
        // false.
        return dslContext.select(COMMENT.ID, COMMENT.PARENT_ID, COMMENT.AUTHOR_USER_NAME, COMMENT.BODY,
                        COMMENT.CREATED_AT, COMMENT.EDITED_AT, COMMENT.DELETED_AT, COMMENT.MIGRATED_FROM_NOTES)
                .from(COMMENT)
                .where(COMMENT.TARGET_ID.eq(targetId))
                .orderBy(COMMENT.CREATED_AT, COMMENT.ID)
                .fetch(r -> new CommentRow(
                        r.get(COMMENT.ID),
                        r.get(COMMENT.PARENT_ID),
                        r.get(COMMENT.AUTHOR_USER_NAME),
                        r.get(COMMENT.BODY),
                        r.get(COMMENT.CREATED_AT),
                        r.get(COMMENT.EDITED_AT),
                        r.get(COMMENT.DELETED_AT),
                        Boolean.TRUE.equals(r.get(COMMENT.MIGRATED_FROM_NOTES))));
    }

    /** Mentioned user names per comment id; comments without mentions are absent. */
    public Map<Long, List<String>> findMentionedUserNames(Collection<Long> commentIds) {
        // Returning early avoids a query with an empty IN list; the export service passes an empty
        // list for a target with no rows.
        if (commentIds.isEmpty()) {
            return Map.of();
        }
        // Ordering by comment id and then by name leaves each comment's list sorted by user name;
        // fetchGroups gathers the names under their comment id.
        return dslContext.select(COMMENT_MENTION.COMMENT_ID, COMMENT_MENTION.MENTIONED_USER_NAME)
                .from(COMMENT_MENTION)
                .where(COMMENT_MENTION.COMMENT_ID.in(commentIds))
                .orderBy(COMMENT_MENTION.COMMENT_ID, COMMENT_MENTION.MENTIONED_USER_NAME)
                .fetchGroups(COMMENT_MENTION.COMMENT_ID, COMMENT_MENTION.MENTIONED_USER_NAME);
    }

    /**
     * The given user names (matched ignoring case) that belong to licensed members of the
     * workspace, spelled as stored.
     */
    public Set<String> findActiveMemberUserNames(Collection<String> userNames, int workspaceId) {
        // An empty input short-circuits without a query.
        if (userNames.isEmpty()) {
            return Set.of();
        }
        // Nulls are dropped and names are lowered with Locale.ROOT, so matching does not depend on
        // the server's default locale; the stored spelling is returned, not the lowered one.
        Set<String> lowered = userNames.stream()
                .filter(name -> name != null)
                .map(name -> name.toLowerCase(Locale.ROOT))
                .collect(Collectors.toSet());
        // A member counts as active only through a role row whose name is the USER role.
        // selectDistinct keeps one name even when several joined rows match, and the result comes
        // back as a mutable HashSet.
        return new HashSet<>(dslContext.selectDistinct(WORKSPACE_USERS.USER_NAME)
                .from(WORKSPACE_USERS)
                .join(USER_ROLES).on(USER_ROLES.WORKSPACE_USER_ID.eq(WORKSPACE_USERS.ID))
                .join(ROLES).on(ROLES.ROLE_ID.eq(USER_ROLES.ROLE_ID))
                .where(WORKSPACE_USERS.WORKSPACE_ID.eq(workspaceId))
                .and(ROLES.ROLE_NAME.eq(Roles.UserRoles.USER.getRoleName()))
                .and(DSL.lower(WORKSPACE_USERS.USER_NAME).in(lowered))
                .fetch(WORKSPACE_USERS.USER_NAME));
    }

    /**
     * Maps each surface to the COMMENT_TARGET column that holds its container id. As a switch
     * expression with no default, it stops compiling when a CommentSurface constant has no case.
     */
    private static TableField<?, Integer> containerColumn(CommentSurface surface) {
        return switch (surface) {
            case SHRED_PARAGRAPH, SHRED_SENTENCE, SHRED_CELL, SHRED_CELL_SENTENCE -> COMMENT_TARGET.SHREDDING_REPORT_ID;
            case COMPARE_RESULT -> COMMENT_TARGET.AMENDMENT_REPORT_ID;
            case ACRONYM_ENTRY -> COMMENT_TARGET.ACRONYM_REPORT_ID;
            case OUTLINE_SECTION -> COMMENT_TARGET.PROPOSAL_OUTLINE_ITEM_ID;
            case MATRIX_SHRED_HIT -> COMMENT_TARGET.MATRIX_SHRED_ID;
        };
    }
}
